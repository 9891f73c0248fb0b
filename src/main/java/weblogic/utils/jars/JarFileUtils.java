package weblogic.utils.jars;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import weblogic.utils.Debug;
import weblogic.utils.FileUtils;
import weblogic.utils.io.DataIO;
import weblogic.utils.io.StreamUtils;

/**
 * This class provides convenience functions for dealing
 * with Java Archives (jar files).
 *
 */
public final class JarFileUtils {
    private static final boolean debug = true;
    private static final boolean verbose = false;
    private static final String MANIFEST_FILE_NAME = "META-INF/MANIFEST.MF";

    /**
     * A private constructor to make sure programs don't try to
     * create JarFileUtils objects.
     */
    private JarFileUtils() {
    }

    /**
     * Create a Jar file, given a directory.
     *
     * @param jarFile the path to the jar file to create
     * @param sourceDirectory the path to the source directory
     * @param prefix prefix prepended to the entry names in the jarfile
     * @exception IOException if an I/O error occurs
     */
    public static void createJarFileFromDirectory(File jarFile,
        File sourceDirectory, String prefix) throws IOException {

        if (debug) {
            Debug.assertion(jarFile != null);
            Debug.assertion(sourceDirectory != null);
            Debug.assertion(sourceDirectory.isDirectory());
            
            if (jarFile.exists()) {
                Debug.assertion(!jarFile.isDirectory());
            }
        }

        // The file is opened before the jar stream so it can be closed in its own finally even if
        // the JarOutputStream constructor throws; closing it again after jos.close() has no
        // further effect.
        OutputStream outOS = new BufferedOutputStream(
            new FileOutputStream(jarFile));
        try {
            JarOutputStream jos = new JarOutputStream(outOS);
            try {
                // The prefix is prepended verbatim, so it should be empty or end with '/' to form
                // nested entry names; e.g. prefix "lib/" and file "a.class" give "lib/a.class".
                addFilesToJar(jos, prefix, sourceDirectory);
            } finally {
                jos.close();
            }
        } finally {
            outOS.close();
        }
    }    
    // Recursive helper methods used by above
    private static void addFilesToJar(JarOutputStream jos, String prefix,
        File dir) throws IOException {

        // listFiles returns null if dir cannot be read, which would end in a NullPointerException
        // here. Entry order follows the file system's listing order.
        File[] files = dir.listFiles();
        for (int n=0; n<files.length; n++) {
            File file = files[n];

            //construct the path + name including dirs from source to file
            String name = file.isDirectory() ? 
                prefix+file.getName()+'/' : prefix+file.getName();

            //ignore the META-INF manifest file
            if ( MANIFEST_FILE_NAME.equals( name ) ) continue;
                
            ZipEntry entry = new ZipEntry( name );
            entry.setTime( file.lastModified() );
            
            // Directory entries carry a trailing '/' and no data, so they are closed at once
            // before recursing with the directory name as the new prefix.
            jos.putNextEntry(entry);

            if (file.isDirectory()) {
                jos.closeEntry();                
                //recursively traverse down any subdirectories
                addFilesToJar(jos, name, file);

            } else {
                FileInputStream in = new FileInputStream(file);
                try {
                    StreamUtils.writeTo(in, jos);
                    jos.closeEntry();
                } finally {
                    in.close();
                }
            }
        }
    }    

    /**
     * Create a Jar file, given a directory.
     *
     * @param pathToJarFile the path to the jar file to create
     * @param sourceDirectory the path to the source directory
     * @exception IOException if an I/O error occurs
     */
    public static void createJarFileFromDirectory(String pathToJarFile,
        File sourceDirectory) throws IOException {
        createJarFileFromDirectory(new File(pathToJarFile), sourceDirectory);
    }

    /**
     * Create a Jar file, given a directory. Default value for
     * flag determining whether temp manifest file should be added is true.
     *
     * @param jarFile the jar file to create
     * @param sourceDirectory the source directory
     * @exception IOException if an I/O error occurs
     */
    public static void createJarFileFromDirectory(File jarFile,
        File sourceDirectory) throws IOException {

        // Passing true means a directory without META-INF/MANIFEST.MF still gets an empty default
        // manifest.
        createJarFileFromDirectory(jarFile, sourceDirectory, true);
    }
    
    /**
     * Create a Jar file, given a directory. 
     *
     * @param jarFile the jar file to create
     * @param sourceDirectory the source directory
     * @param addTempManifest add a temporary default
     * manifest file if one is not already present in the directory.
     * @exception IOException if an I/O error occurs
     */
    public static void createJarFileFromDirectory(File jarFile,
        File sourceDirectory, boolean addTempManifest) throws IOException {

        java.util.jar.Manifest manifest = null;

        File manifestFile = new File( sourceDirectory, MANIFEST_FILE_NAME );

        if ( manifestFile.exists() ) {
            FileInputStream in = new FileInputStream( manifestFile );
            try {
                manifest = new java.util.jar.Manifest( in );
            } finally {
                in.close();
            }
        } else if ( addTempManifest ) {
            //providing a manifest makes the jar stream write
            //MANIFEST_FILE_NAME as the first entry.
            manifest = new java.util.jar.Manifest();
        }

        createJarFileFromDirectory(jarFile, sourceDirectory, manifest );
    }    

    /**
     * Create a Jar file, given a directory.
     *
     * @param jarFile the jar file to create
     * @param sourceDirectory the source directory
     * @param manifest a manifest to be embedded in the jar.
     * @exception IOException if an I/O error occurs
     */
    public static void createJarFileFromDirectory(File jarFile,
        File sourceDirectory,java.util.jar.Manifest manifest) throws IOException {

        if (debug) {
            Debug.assertion(jarFile != null);
            Debug.assertion(sourceDirectory != null);
            Debug.assertion(sourceDirectory.isDirectory());
            
            if (jarFile.exists()) {
                Debug.assertion(!jarFile.isDirectory());
            }
            
        }

        OutputStream outOS = new BufferedOutputStream( 
            new FileOutputStream(jarFile));
        try {
            // With a manifest the jar stream writes META-INF/MANIFEST.MF as its first entry;
            // addFilesToJar skips that name so it is not written a second time from the directory.
            JarOutputStream jos = ( manifest != null ) ?
                new JarOutputStream(outOS,manifest) : new JarOutputStream(outOS);
            try {
                addFilesToJar(jos, "", sourceDirectory);
            } finally {
                jos.close();
            }
        } finally {
            outOS.close();
        }
    }    
    
    /**
     * Extracts the jar file read from the provided <code>InputStream</code>
     * to the specified destination directory.
     *
     * @param in       InputStream to read thru
     * @param destDir  destination directory to which to write the files to
     *
     * @exception IOException if an I/O error occurs
     */
    public static void extract(InputStream in, File destDir)
        throws IOException {

        // Create parent directory all
        // the files in the jar file will reside
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        // create the temp file by prefixing "__tmp"
        // and suffixing ".jar"
        File tmpJarFile = File.createTempFile("__tmp", 
                                ".jar", destDir);
        try {
            FileUtils.writeToFile(in, tmpJarFile);
            extract(tmpJarFile, destDir);
        }
        finally {
            tmpJarFile.delete();
        }
    }

    /**
     * Extracts the jar file to the specified destination directory.
     *
     * @param jarFile  jar file to extract
     * @param destDir  destination directory to which to write the files to
     *
     * @exception IOException if an I/O error occurs
     */
    public static void extract(File jarFile, File destDir)
        throws IOException {
        VirtualJarFile vjf = VirtualJarFactory.createVirtualJar(jarFile);
        try {
            extract(vjf, destDir);
        }
        finally {
            vjf.close();
        }
    }

    /**
     * Extracts the jar file to the specified destination directory.
     *
     * @param jarFile  jar file to extract
     * @param destDir  destination directory to which to write the files to
     *
     * @exception IOException if an I/O error occurs
     */
    public static void extract(JarFile jarFile, File destDir)
        throws IOException {
        // The virtual jar is not closed here, leaving the caller's JarFile open for the caller to
        // close.
        extract(VirtualJarFactory.createVirtualJar(jarFile), destDir);
    }
    
    /**
     * Extracts the jar file to the specified destination directory.
     *
     * @param jarFile  jar file to extract
     * @param destDir  destination directory to which to write the files to
     *
     * @exception IOException if an I/O error occurs
     */
    public static void extract(VirtualJarFile jarFile, File destDir)
        throws IOException {
            
        if (debug) {
            Debug.assertion(jarFile != null);
            Debug.assertion(destDir != null);

            if (destDir.exists()) {
                Debug.assertion(destDir.isDirectory());
            }
        }

        // Missing destination directories are created; mkdirs failure is not checked and shows up
        // later when writing entries.
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        
        // The destination is canonicalized once so every entry's canonical path can be compared by
        // string prefix; comparing a non-canonical base would reject entries under a symlinked
        // destination.
        File canonicalDestDir = destDir.getCanonicalFile();
        String destDirPath = canonicalDestDir.getPath();
        // A root destination such as "/" already ends with the separator, so it is not doubled.
        String destDirPrefix = destDirPath.endsWith(File.separator) ?
            destDirPath : destDirPath + File.separator;
        //directories whose lastModified time is set after extraction
        List lst = new ArrayList(); 
        for (java.util.Iterator e = jarFile.entries(); e.hasNext();) {

            ZipEntry ze = (ZipEntry) e.next();
            long timeInMillis = ze.getTime();
            
            try {
                // All entries in a jar are separated by "/", on NT also
                // we need to replace them with the File.separatorChar
                String tentry = ze.getName().replace('/', File.separatorChar);

                File fentry = new File(canonicalDestDir, tentry);
                String entryPath = fentry.getCanonicalPath();
                // Rejects entries such as "../x" or absolute-looking names whose canonical path
                // escapes the destination. The prefix carries a trailing separator so that "/out"
                // does not accept "/outside/x"; the equality test admits an entry that resolves to
                // the destination itself, such as "./".
                if (!entryPath.equals(destDirPath)
                    && !entryPath.startsWith(destDirPrefix)) {
                    throw new IOException("Entry " + ze.getName()
                        + " resolves to a location outside of "
                        + canonicalDestDir);
                }
                if (ze.isDirectory()) {
                    fentry.mkdirs();
                    // Directory times are applied only after every entry is written, because
                    // creating files inside a directory changes its lastModified and would
                    // overwrite a time set here.
                    lst.add(new DirLastModSetter(fentry, timeInMillis));
                } else {
                    InputStream src = jarFile.getInputStream(ze);

                    try {
                        FileUtils.writeToFile(src, fentry);
                    } finally {
                        src.close();
                    }
                    // Set after the stream is closed so the write does not change the time again.
                    fentry.setLastModified(timeInMillis);
                }
            } catch(FileNotFoundException fex) {
               // the file path may be too long;
               // create a more informative exception and throw it.
               throw new PathLengthException(fex);
            }
        }
        
        //update lastModified of all directories
        updateLastModified(lst);
    }

    /**
     * <code>DirLastModSetter</code> holds the directory and its
     * lastModified value in the zip file.
     */
    private static final class DirLastModSetter {

      private File dir;
      private long lastModified;

      DirLastModSetter(File d, long lastModified) {
         this.dir = d;
         this.lastModified = lastModified;
      }

      void updateLastModified() {
         this.dir.setLastModified(lastModified);
      }
    }

    /**
     * update the lastModified time of all the directories of the
     * extracted archive with the lastModified value from the zip file
     */
    private static final void updateLastModified(List lst) {

      // Nothing to do for an empty list; the list is cleared afterwards so its setters are not
      // applied twice.
      if (lst == null || lst.size() == 0) {
         return;
      }

      Iterator iter = lst.iterator();
      while (iter.hasNext()) {
         DirLastModSetter dt = (DirLastModSetter) iter.next();
         dt.updateLastModified();
      }

      lst.clear();

    }    

    // magic number identifying a jar/zip file
    private static final byte[] MAGIC_NUMBER = 
                                    {0x50, 0x4b, 0x03, 0x04};

    /** 
     * Check if the given file is a jar file. Does this by checking
     * if the first 4 bytes of the file are PK^C^D (0x50 0x4b 0x03 0x04)
     * which is the magic number for all zip files.
     *
     * @param file java.io.File representing the jar file
     * @return true if the given file is a jar file, otherwise false
     */
    public static boolean isJar(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // A file shorter than four bytes makes readFully throw, which is reported as "not
                // a jar". Any zip with a local file header first passes, not only jars.
                byte[] firstFour = new byte[MAGIC_NUMBER.length];
                DataIO.readFully(in, firstFour);
                for (int i=0; i<MAGIC_NUMBER.length; i++) {
                    if (firstFour[i] != MAGIC_NUMBER[i]) {
                        return false;
                    }
                }
                return true;
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            return false;
        }
    }


    /**
     * An exception that is thrown when the path length of the
     * component being extracted is way too long.
     */
    public static class PathLengthException extends FileNotFoundException {
       public PathLengthException (FileNotFoundException fnfe) {
         super(fnfe.getMessage() 
               +"::"
               +"Probably the string length of the path "
               +"of the file being extacted was too long "
               +"or failed to overwrite the file");

         // Keeps the original stack trace so the failing call site stays visible despite the new
         // message.
         super.setStackTrace(fnfe.getStackTrace());
       }
    }
    
}

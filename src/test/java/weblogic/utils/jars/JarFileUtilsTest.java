/*
 * Tests JarFileUtils: building jars from a directory tree (with a default manifest, no manifest, a
 * manifest already in the tree, a supplied Manifest, or an entry-name prefix), extracting them
 * from a file, a stream or an open JarFile, refusing entries that climb out of the destination,
 * and spotting jar files. Helpers write and read text files, list entry names, build a fixed
 * two-file tree and hand-build jars with any entry names. Each test gets a fresh TemporaryFolder,
 * so no files carry over between tests.
 */
package weblogic.utils.jars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.utils.AssertionError;
import weblogic.utils.compiler.CodeGenerator;

public class JarFileUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static void write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes());
    out.close();
  }

  private static String read(File f) throws IOException {
    return new String(CodeGenerator.getFileChars(f));
  }

  private static List names(File jar) throws IOException {
    JarFile jf = new JarFile(jar);
    List names = new ArrayList();
    for (Enumeration e = jf.entries(); e.hasMoreElements();)
      names.add(((ZipEntry) e.nextElement()).getName());
    jf.close();
    return names;
  }

  private File tree() throws IOException {
    File dir = tmp.newFolder("tree");
    write(new File(dir, "a.txt"), "alpha");
    write(new File(dir, "sub/b.txt"), "beta");
    // A fixed timestamp lets the round trip check that extract restores each file's modification
    // time.
    new File(dir, "a.txt").setLastModified(1000000000000L);
    return dir;
  }

  @Test
  public void createAndExtractRoundTrip() throws Exception {
    File dir = tree();
    File jar = new File(tmp.getRoot(), "t.jar");
    JarFileUtils.createJarFileFromDirectory(jar, dir);
    List names = names(jar);
    // Directory entries carry a trailing slash, as in "sub/".
    assertTrue(names.toString(), names.contains("a.txt") && names.contains("sub/") && names.contains("sub/b.txt"));
    // The two-argument overload must add a manifest even though the tree holds none.
    assertNotNull(new JarFile(jar).getManifest());

    File out = tmp.newFolder("out");
    JarFileUtils.extract(jar, out);
    assertEquals("alpha", read(new File(out, "a.txt")));
    assertEquals("beta", read(new File(out, "sub/b.txt")));
    assertEquals(1000000000000L, new File(out, "a.txt").lastModified());

    File fromStream = tmp.newFolder("stream");
    InputStream in = new FileInputStream(jar);
    JarFileUtils.extract(in, fromStream);
    in.close();
    assertEquals("beta", read(new File(fromStream, "sub/b.txt")));
    // Exactly three top-level names are expected, so an extra or missing item from stream
    // extraction fails here.
    assertEquals(3, fromStream.list().length);

    File fromJarFile = tmp.newFolder("jarfile");
    JarFile jf = new JarFile(jar);
    JarFileUtils.extract(jf, fromJarFile);
    jf.close();
    assertEquals("alpha", read(new File(fromJarFile, "a.txt")));
  }

  @Test
  public void manifestCasesAndPrefix() throws Exception {
    File dir = tree();
    File jar = new File(tmp.getRoot(), "m.jar");
    JarFileUtils.createJarFileFromDirectory(jar, dir, false);
    // Passing false builds the jar with no manifest at all.
    assertNull(new JarFile(jar).getManifest());

    // Once a manifest sits in the tree, the builder must take it as is rather than write a second
    // one.
    write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nMain-Class: a.Main\n\n");
    JarFileUtils.createJarFileFromDirectory(jar.getPath(), dir);
    List names = names(jar);
    // Equal first and last indexes mean the entry appears at most once; the next check shows it is
    // present and is the copy from the tree.
    assertEquals(names.indexOf("META-INF/MANIFEST.MF"), names.lastIndexOf("META-INF/MANIFEST.MF"));
    assertEquals("a.Main", new JarFile(jar).getManifest().getMainAttributes().getValue("Main-Class"));

    Manifest m = new Manifest();
    m.getMainAttributes().putValue("Manifest-Version", "1.0");
    m.getMainAttributes().putValue("Built-By", "test");
    // A supplied Manifest wins over the one now in the tree.
    JarFileUtils.createJarFileFromDirectory(jar, dir, m);
    assertEquals("test", new JarFile(jar).getManifest().getMainAttributes().getValue("Built-By"));

    // The prefix goes in front of every entry name, and no unprefixed copy remains.
    JarFileUtils.createJarFileFromDirectory(jar, dir, "lib/");
    names = names(jar);
    assertTrue(names.toString(), names.contains("lib/a.txt") && names.contains("lib/sub/b.txt"));
    assertFalse(names.contains("a.txt"));

    // A plain file as the source must raise weblogic.utils.AssertionError, not java.lang's.
    try {
      JarFileUtils.createJarFileFromDirectory(jar, new File(dir, "a.txt"));
      fail();
    } catch (AssertionError expected) {
    }
  }

  /**
   * Each name becomes one entry whose content is the name's own bytes, with no manifest or
   * directory entries; every call writes the same hand.jar, replacing the last one.
   */
  private File handMadeJar(String[] names) throws IOException {
    File jar = new File(tmp.getRoot(), "hand.jar");
    JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
    for (int i = 0; i < names.length; i++) {
      jos.putNextEntry(new ZipEntry(names[i]));
      jos.write(names[i].getBytes());
      jos.closeEntry();
    }
    jos.close();
    return jar;
  }

  @Test
  public void extractWithoutFolderEntriesAndRefusingEscapes() throws Exception {
    File out = tmp.newFolder("out");
    // The jar holds no folder entries, so extract must create the missing parent folders itself.
    JarFileUtils.extract(handMadeJar(new String[] {"x/y/z.txt"}), out);
    assertEquals("x/y/z.txt", read(new File(out, "x/y/z.txt")));

    File dest = tmp.newFolder("dest");
    // "../evil.txt" would land beside dest in the temp root; extract must throw an IOException
    // naming the entry, and the check after the catch shows nothing was written there.
    try {
      JarFileUtils.extract(handMadeJar(new String[] {"../evil.txt"}), dest);
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().indexOf("../evil.txt") != -1);
    }
    assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
  }

  @Test
  public void isJar() throws Exception {
    File text = new File(tmp.getRoot(), "t.txt");
    write(text, "just some text");
    File tiny = new File(tmp.getRoot(), "tiny");
    // A two-byte file that starts like zip data must still not count as a jar.
    write(tiny, "PK");
    assertTrue(JarFileUtils.isJar(handMadeJar(new String[] {"a"})));
    assertFalse(JarFileUtils.isJar(text));
    assertFalse(JarFileUtils.isJar(tiny));
  }
}

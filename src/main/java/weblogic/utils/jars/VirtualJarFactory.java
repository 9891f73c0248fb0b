/*
 * Wraps a java.util.jar.JarFile behind the VirtualJarFile interface. Both factory methods return a
 * private adapter that passes entry listing, entry reading and closing on to that jar.
 */
package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Makes VirtualJarFiles over real jar files.
 */
public final class VirtualJarFactory {
  private VirtualJarFactory() {
  }

  /**
   * Opens the jar file; closing the result closes it.
   */
  public static VirtualJarFile createVirtualJar(File file) throws IOException {
    return new RealJarFile(new JarFile(file));
  }

  public static VirtualJarFile createVirtualJar(JarFile jar) {
    return new RealJarFile(jar);
  }

  private static final class RealJarFile implements VirtualJarFile {
    private final JarFile jar;

    RealJarFile(JarFile jar) {
      this.jar = jar;
    }

    public Iterator entries() {
      // Copies the jar's entry enumeration into a list up front, so the returned Iterator is a
      // snapshot taken at the time of the call.
      return Collections.list(jar.entries()).iterator();
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
      return jar.getInputStream(entry);
    }

    public void close() throws IOException {
      jar.close();
    }
  }
}

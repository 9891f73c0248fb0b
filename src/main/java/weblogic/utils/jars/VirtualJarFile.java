package weblogic.utils.jars;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;

/**
 * An archive whose entries can be listed and read.
 *
 * @see VirtualJarFactory
 */
public interface VirtualJarFile {
  /**
   * An Iterator over the archive's ZipEntry objects.
   */
  Iterator entries();

  InputStream getInputStream(ZipEntry entry) throws IOException;

  void close() throws IOException;
}

package weblogic.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import weblogic.utils.io.StreamUtils;

/**
 * Helpers for files.
 */
public final class FileUtils {
  private FileUtils() {
  }

  /**
   * Deletes the files of dir that the filter accepts.
   */
  public static void remove(File dir, FileFilter filter) {
    File[] files = dir.listFiles(filter);
    if (files == null) return;
    for (int i = 0; i < files.length; i++)
      files[i].delete();
  }

  /**
   * Writes the stream to the file, creating its missing parent directories.
   * The stream is left open.
   */
  public static void writeToFile(InputStream in, File file) throws IOException {
    File parent = file.getParentFile();
    if (parent != null && !parent.exists())
      parent.mkdirs();
    OutputStream out = new FileOutputStream(file);
    try {
      StreamUtils.writeTo(in, out);
    } finally {
      out.close();
    }
  }
}

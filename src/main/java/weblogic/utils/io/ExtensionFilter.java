package weblogic.utils.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose names end in "." followed by the extension.
 */
public class ExtensionFilter implements FileFilter {
  private final String suffix;

  public ExtensionFilter(String ext) {
    this.suffix = "." + ext;
  }

  public boolean accept(File file) {
    return file.getName().endsWith(suffix);
  }
}

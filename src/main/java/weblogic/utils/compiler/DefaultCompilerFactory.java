package weblogic.utils.compiler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The factory that CodeGenerator uses when none was set: a writer on the file.
 */
public class DefaultCompilerFactory implements ICompilerFactory {
  public Writer makeWriter(File file) throws IOException {
    return new BufferedWriter(new FileWriter(file));
  }
}

package weblogic.utils.compiler;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * Makes the writer that a generated file is written through.
 *
 * @see CodeGenerator#setCompilerFactory
 */
public interface ICompilerFactory {
  Writer makeWriter(File file) throws IOException;
}

/*
 * Declares the compiler interface: setters for extra flags, a no-exit switch, the target
 * directory, source path and error capture, a getter for captured errors, and three compile
 * overloads.
 */
package weblogic.utils.compiler;

import java.io.IOException;
import java.util.List;

/**
 * Compiles Java sources.
 *
 * @see CompilerInvoker
 */
public interface ICompilerInvoker {
  void setExtraCompileFlags(String[] flags);

  void setNoExit(boolean noexit);

  void overrideTargetDirectory(String directory);

  void setSourcepath(String sourcepath);

  void setWantCompilerErrors(boolean b);

  String getCompilerErrors();

  void compile() throws IOException;

  void compile(List list) throws IOException;

  void compile(String[] args) throws IOException;
}

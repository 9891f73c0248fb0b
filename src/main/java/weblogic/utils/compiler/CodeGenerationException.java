package weblogic.utils.compiler;

/**
 * Thrown when a template cannot be turned into code.
 */
public class CodeGenerationException extends Exception {
  public CodeGenerationException(String message) {
    super(message);
  }

  public CodeGenerationException(Throwable cause) {
    super(cause);
  }

  public CodeGenerationException(String message, Throwable cause) {
    super(message, cause);
  }
}

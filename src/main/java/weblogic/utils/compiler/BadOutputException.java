package weblogic.utils.compiler;

/**
 * Thrown when outputs() yields something that is not a CodeGenerator.Output.
 */
public class BadOutputException extends CodeGenerationException {
  public BadOutputException(String message) {
    super(message);
  }
}

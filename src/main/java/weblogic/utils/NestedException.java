package weblogic.utils;

/**
 * A checked exception that may carry the exception that caused it.
 */
public class NestedException extends Exception {
  public NestedException(String message) {
    super(message);
  }

  public NestedException(String message, Throwable cause) {
    super(message, cause);
  }
}

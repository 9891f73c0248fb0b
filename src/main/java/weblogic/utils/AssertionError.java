package weblogic.utils;

/**
 * Thrown when a condition that the code relies on does not hold.
 */
public class AssertionError extends RuntimeException {
  public AssertionError(String message) {
    super(message);
  }

  public AssertionError(Throwable cause) {
    super(cause);
  }
}

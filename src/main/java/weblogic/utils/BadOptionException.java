package weblogic.utils;

/**
 * Thrown by {@link Getopt2} for a command line or an option name that it
 * cannot accept.  It is an IllegalArgumentException, so that a
 * <code>Tool</code> prints the usage text for it.
 */
public class BadOptionException extends IllegalArgumentException {
  public BadOptionException(String message) {
    super(message);
  }
}

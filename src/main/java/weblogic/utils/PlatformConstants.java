package weblogic.utils;

/**
 * Constants of the platform this JVM runs on.
 */
public interface PlatformConstants {
  /** The line separator. */
  public static final String EOL = System.getProperty("line.separator");
}

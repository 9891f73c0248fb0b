package weblogic.utils;

/**
 * The class path of this JVM.
 */
public final class Classpath {
  private Classpath() {
  }

  /**
   * Returns the value of the java.class.path system property.
   */
  public static String get() {
    return System.getProperty("java.class.path");
  }
}

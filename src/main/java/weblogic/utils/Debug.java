package weblogic.utils;

/**
 * Checks of conditions that the code relies on.
 */
public final class Debug {
  private Debug() {
  }

  /**
   * Throws an AssertionError when the condition is false.
   */
  public static void assertion(boolean condition) {
    if (!condition)
      throw new AssertionError("Assertion violated");
  }
}

package weblogic.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for stack traces.
 */
public final class StackTraceUtils {
  private StackTraceUtils() {
  }

  /**
   * Returns the stack trace of t as printStackTrace() prints it.
   */
  public static String throwable2StackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
}

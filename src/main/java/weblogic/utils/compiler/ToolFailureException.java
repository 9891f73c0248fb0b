/*
 * Checked exception for a tool failure, carrying a message and an optional cause.
 */
package weblogic.utils.compiler;

import weblogic.utils.NestedException;

public class ToolFailureException extends NestedException {
  public ToolFailureException(String message) {
    super(message);
  }

  public ToolFailureException(String message, Throwable th) {
    super(message, th);
  }
}

package weblogic.utils.compiler;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A writer that indents each line by <code>step</code> spaces for each
 * '{' still open, in place of the line's own leading white space.  A line
 * that starts with '}' stands at the level that it closes back to.  Blank
 * lines stay blank.
 */
public class IndentingWriter extends FilterWriter {
  private final int step;
  private int depth;
  private final StringBuffer line = new StringBuffer();

  public IndentingWriter(Writer out, int step) {
    super(out);
    this.step = step;
  }

  public void write(int c) throws IOException {
    if (c == '\n') {
      writeLine();
      out.write('\n');
    } else if (line.length() > 0 || (c != ' ' && c != '\t')) {
      line.append((char) c);
    }
  }

  public void write(char[] cbuf, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) write(cbuf[i]);
  }

  public void write(String str, int off, int len) throws IOException {
    for (int i = off; i < off + len; i++) write(str.charAt(i));
  }

  public void close() throws IOException {
    writeLine();
    super.close();
  }

  /**
   * Writes the pending line at its level and keeps the level its braces
   * leave open.
   */
  private void writeLine() throws IOException {
    if (line.length() == 0) return;
    int closing = 0;
    while (closing < line.length() && line.charAt(closing) == '}') closing++;
    int level = Math.max(0, depth - closing);
    for (int i = 0; i < level * step; i++) out.write(' ');
    out.write(line.toString());
    for (int i = 0; i < line.length(); i++) {
      if (line.charAt(i) == '{') depth++;
      else if (line.charAt(i) == '}') depth = Math.max(0, depth - 1);
    }
    line.setLength(0);
  }
}

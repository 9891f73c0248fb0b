package weblogic.utils;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Runs an external program and waits for it.  Its output and error output
 * go to System.out and System.err, or into the writers given to
 * {@link #setUseCharWriter}.  Both are read while the program runs, so a
 * program that writes much cannot block.
 */
public class Executable {
  private CharArrayWriter outWriter;
  private CharArrayWriter errWriter;

  /**
   * Collects the program's output and error output in these writers.
   */
  public void setUseCharWriter(CharArrayWriter out, CharArrayWriter err) {
    this.outWriter = out;
    this.errWriter = err;
  }

  /**
   * Runs the command and waits for it to end.
   *
   * @param command the program followed by its arguments
   * @return true when the program exits with status 0
   * @exception IOException when the program cannot be started
   */
  public boolean exec(String[] command) throws IOException {
    Process process = Runtime.getRuntime().exec(command);
    process.getOutputStream().close();
    Thread out = new StreamPump(process.getInputStream(),
        outWriter != null ? (Writer) outWriter : new PrintWriter(System.out));
    Thread err = new StreamPump(process.getErrorStream(),
        errWriter != null ? (Writer) errWriter : new PrintWriter(System.err));
    out.start();
    err.start();
    try {
      int status = process.waitFor();
      out.join();
      err.join();
      return status == 0;
    } catch (InterruptedException e) {
      process.destroy();
      throw new InterruptedIOException("Interrupted while waiting for " + command[0]);
    }
  }

  /**
   * Copies a stream of the program into a writer until the stream ends.
   */
  private static final class StreamPump extends Thread {
    private final InputStream in;
    private final Writer out;

    StreamPump(InputStream in, Writer out) {
      this.in = in;
      this.out = out;
      setDaemon(true);
    }

    public void run() {
      try {
        Reader reader = new InputStreamReader(in);
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
          out.write(buf, 0, n);
          out.flush();
        }
        reader.close();
      } catch (IOException e) {
        // the program ended or closed its stream: nothing more to copy
      }
    }
  }
}

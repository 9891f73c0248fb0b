package weblogic.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for streams.
 */
public final class StreamUtils {
  private StreamUtils() {
  }

  /**
   * Copies every byte of in to out.  Neither stream is closed.
   */
  public static void writeTo(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) != -1)
      out.write(buf, 0, n);
  }
}

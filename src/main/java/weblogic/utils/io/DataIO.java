package weblogic.utils.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading data.
 */
public final class DataIO {
  private DataIO() {
  }

  /**
   * Fills the array from the stream, or throws EOFException when the stream
   * ends first.
   */
  public static void readFully(InputStream in, byte[] b) throws IOException {
    int off = 0;
    while (off < b.length) {
      int n = in.read(b, off, b.length - off);
      if (n < 0) throw new EOFException();
      off += n;
    }
  }
}

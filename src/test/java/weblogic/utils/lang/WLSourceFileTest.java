/*
 * Checks that WLSourceFile writes a two-byte name index, a four-byte length and its two-byte
 * sourcefile_index, big-endian.
 */
package weblogic.utils.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class WLSourceFileTest {

  @Test
  public void writesTheAttributeAndReadsItsIndexBack() throws Exception {
    WLSourceFile attr = new WLSourceFile((short) 0x0102, 2);
    attr.sourcefile_index = 0x0A0B;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    attr.write(out);
    byte[] bytes = out.toByteArray();
    assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 2, 10, 11}, bytes);

    WLSourceFile copy = new WLSourceFile((short) 0x0102, 2);
    // read is given only the two body bytes after the six-byte header, returns the same object,
    // and rewriting it gives identical bytes.
    assertSame(copy, copy.read(new ByteArrayInputStream(bytes, 6, 2)));
    out.reset();
    copy.write(out);
    assertArrayEquals(bytes, out.toByteArray());
  }
}

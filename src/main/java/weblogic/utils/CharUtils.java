package weblogic.utils;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Helpers for characters.
 */
public final class CharUtils {
  private CharUtils() {
  }

  /**
   * Returns s with each character that the encoding cannot encode written
   * as a <code>\\uXXXX</code> escape.  A null encoding means the platform's
   * default.
   */
  public static String unicodeEscapeInvalidChars(String s, String encoding) {
    Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
    CharsetEncoder encoder = charset.newEncoder();
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (encoder.canEncode(c)) {
        sb.append(c);
      } else {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int j = hex.length(); j < 4; j++) sb.append('0');
        sb.append(hex);
      }
    }
    return sb.toString();
  }
}

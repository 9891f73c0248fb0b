package weblogic.utils.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of class-file attributes: each starts with the constant-pool
 * index of its name and its length.
 */
public abstract class WLAttribute {
  short attribute_name_index;
  int attribute_length;

  public abstract void write(OutputStream out) throws IOException;

  public abstract WLAttribute read(InputStream in) throws IOException;
}

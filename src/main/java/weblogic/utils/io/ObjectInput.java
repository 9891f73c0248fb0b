package weblogic.utils.io;

import java.io.IOException;

/**
 * An ObjectInput that is told the declared type of each object it reads.
 * The library's caller supplies the implementation.
 */
public interface ObjectInput extends java.io.ObjectInput {
  Object readObject(Class type) throws IOException, ClassNotFoundException;
}

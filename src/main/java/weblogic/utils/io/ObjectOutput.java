package weblogic.utils.io;

import java.io.IOException;

/**
 * An ObjectOutput that is told the declared type of each object it writes.
 * The library's caller supplies the implementation.
 */
public interface ObjectOutput extends java.io.ObjectOutput {
  void writeObject(Object o, Class type) throws IOException;
}

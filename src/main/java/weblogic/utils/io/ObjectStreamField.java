package weblogic.utils.io;

/**
 * A serializable field together with the offset at which Unsafe reaches it
 * in an object (-1 when it cannot).  The field's signature is not kept:
 * nothing reads it.
 */
public final class ObjectStreamField {
  private final java.io.ObjectStreamField field;
  private final int offset;

  public ObjectStreamField(java.io.ObjectStreamField field, int offset, String signature) {
    this.field = field;
    this.offset = offset;
  }

  public char getTypeCode() {
    return field.getTypeCode();
  }

  public Class getType() {
    return field.getType();
  }

  public int getFieldOffset() {
    return offset;
  }
}

/*
 * Tests weblogic's ObjectStreamClass descriptor: per-class caching in lookup, instance creation
 * that skips serializable constructors, field-by-field copying, and calls into a class's
 * writeReplace, readResolve, writeObject and readObject. Data holds every primitive type plus
 * references, a transient field and a static field over a non-serializable Base. Custom declares
 * the special methods, and NoCtor has a non-serializable parent without a no-argument constructor.
 * Out and In adapt JDK streams to the package's ObjectOutput and ObjectInput for readFields and
 * writeFields. A final test reruns main in a child JVM with the unsafe-serialization property off.
 */
package weblogic.utils.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.junit.Test;

import weblogic.utils.compiler.ToolTest;

public class ObjectStreamClassTest {

  public static class Base {
    /**
     * Set only by Base's constructor, so its value shows whether that constructor ran.
     */
    int baseValue;

    public Base() {
      baseValue = 7;
    }
  }

  public static class Data extends Base implements Serializable {
    byte b = 1;
    char c = 'c';
    double d = 2.5;
    float f = 3.5f;
    int i = 4;
    long j = 5L;
    short s = 6;
    boolean z = true;
    String str = "text";
    int[] arr = {1, 2};
    Object nothing;
    /**
     * Transient and static fields are not copied, so a copy keeps 0 for skipped.
     */
    transient int skipped = 9;
    static int shared = 10;
  }

  public static class Child extends Data {
  }

  public static class Ext implements Externalizable {
    boolean constructed;

    public Ext() {
      constructed = true;
    }

    public void writeExternal(java.io.ObjectOutput out) {
    }

    public void readExternal(java.io.ObjectInput in) {
    }
  }

  public static class Custom implements Serializable {
    int value;
    /**
     * When set, readObject throws it, letting tests see how the descriptor wraps runtime
     * exceptions.
     */
    RuntimeException failOnRead;

    private Object writeReplace() {
      return "replaced";
    }

    protected Object readResolve() {
      return "resolved";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeInt(value);
    }

    private void readObject(ObjectInputStream in) throws IOException {
      if (failOnRead != null) throw failOnRead;
      value = in.readInt();
    }
  }

  /**
   * Inherits the protected readResolve but not the private writeReplace, as
   * classMethodsAreCalledAndInherited checks.
   */
  public static class SubCustom extends Custom {
  }

  /**
   * Offers no no-argument constructor, so NoCtor has none to run during instance creation.
   */
  public static class NoCtorBase {
    public NoCtorBase(int x) {
    }
  }

  public static class NoCtor extends NoCtorBase implements Serializable {
    public NoCtor() {
      super(1);
    }
  }

  static class Out extends ObjectOutputStream implements ObjectOutput {
    Out(OutputStream out) throws IOException {
      super(out);
    }

    /**
     * Satisfies the package interface by ignoring the declared type.
     */
    public void writeObject(Object o, Class type) throws IOException {
      writeObject(o);
    }
  }

  static class In extends ObjectInputStream implements ObjectInput {
    In(InputStream in) throws IOException {
      super(in);
    }

    /**
     * Satisfies the package interface by ignoring the expected type.
     */
    public Object readObject(Class type) throws IOException, ClassNotFoundException {
      return readObject();
    }
  }

  @Test
  public void lookupCachesOneDescriptorPerClass() {
    ObjectStreamClass osc = ObjectStreamClass.lookup(Child.class);
    assertSame(osc, ObjectStreamClass.lookup(Child.class));
    // Base is not serializable and has no descriptor, so the superclass chain stops at Data.
    assertSame(ObjectStreamClass.lookup(Data.class), osc.getSuperclass());
    assertNull(osc.getSuperclass().getSuperclass());
    assertNull(ObjectStreamClass.lookup(Base.class));
    assertEquals(Child.class, osc.forClass());
    // The UID must equal the JDK's own computation for the same class.
    assertEquals(java.io.ObjectStreamClass.lookup(Child.class).getSerialVersionUID(), osc.getSerialVersionUID());
    assertFalse(osc.isArray());
    assertTrue(ObjectStreamClass.lookup(int[].class).isArray());
  }

  @Test
  public void newInstanceRunsOnlyTheFirstNonSerializableConstructor() throws Exception {
    // Only Base's constructor runs (baseValue 7), while Data's field initializers do not, so i is
    // 0 and str is null.
    Data data = (Data) ObjectStreamClass.lookup(Data.class).newInstance();
    assertEquals(7, data.baseValue);
    assertEquals(0, data.i);
    assertNull(data.str);
    // An Externalizable class is built with its public constructor.
    assertTrue(((Ext) ObjectStreamClass.lookup(Ext.class).newInstance()).constructed);
    try {
      // NoCtor's parent lacks a no-argument constructor, so creation fails.
      ObjectStreamClass.lookup(NoCtor.class).newInstance();
      fail();
    } catch (NotSerializableException expected) {
    }
  }

  @Test
  public void fieldsRoundTrip() throws Exception {
    ObjectStreamClass osc = ObjectStreamClass.lookup(Data.class);
    Data copy = (Data) osc.newInstance();
    // Writes a fresh Data field by field, then reads into a blank instance; each non-transient
    // field must come back with its value.
    osc.readFields(copy, new In(new ByteArrayInputStream(writeFields(osc, new Data()))));
    assertEquals(1, copy.b);
    assertEquals('c', copy.c);
    assertEquals(2.5, copy.d, 0);
    assertEquals(3.5f, copy.f, 0);
    assertEquals(4, copy.i);
    assertEquals(5L, copy.j);
    assertEquals(6, copy.s);
    assertTrue(copy.z);
    assertEquals("text", copy.str);
    assertArrayEquals(new int[] {1, 2}, copy.arr);
    assertNull(copy.nothing);
    assertEquals(0, copy.skipped);
  }

  private static byte[] writeFields(ObjectStreamClass osc, Object o) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Out out = new Out(bytes);
    osc.writeFields(o, out);
    out.close();
    return bytes.toByteArray();
  }

  @Test
  public void aReferenceOfTheWrongTypeIsRefused() throws Exception {
    ObjectStreamClass osc = ObjectStreamClass.lookup(Data.class);
    In in = new In(new ByteArrayInputStream(writeFields(osc, new Data()))) {
      public Object readObject(Class type) throws IOException, ClassNotFoundException {
        Object o = super.readObject(type);
        // Substitutes an Integer where a String field is expected, which readFields must reject.
        return type == String.class ? Integer.valueOf(1) : o;
      }
    };
    try {
      osc.readFields(osc.newInstance(), in);
      fail();
    } catch (ClassCastException e) {
      assertTrue(e.getMessage().startsWith("Stream corrupted: "));
    }
  }

  @Test
  public void classMethodsAreCalledAndInherited() throws Exception {
    ObjectStreamClass custom = ObjectStreamClass.lookup(Custom.class);
    ObjectStreamClass sub = ObjectStreamClass.lookup(SubCustom.class);
    assertEquals("replaced", custom.writeReplace(new Custom()));
    SubCustom subObject = new SubCustom();
    assertSame(subObject, sub.writeReplace(subObject));
    assertEquals("resolved", sub.readResolve(new SubCustom()));
    assertTrue(sub.isCustomMarshaled());
    assertFalse(sub.isExternalizable());
    Custom c = new Custom();
    c.value = 42;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    custom.writeObject(c, out);
    out.close();
    Custom back = new Custom();
    custom.readObject(back, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(42, back.value);

    ObjectStreamClass data = ObjectStreamClass.lookup(Data.class);
    Data d = new Data();
    assertSame(d, data.writeReplace(d));
    assertSame(d, data.readResolve(d));
    assertFalse(data.isCustomMarshaled());
    assertTrue(ObjectStreamClass.lookup(Ext.class).isCustomMarshaled());
    assertTrue(ObjectStreamClass.lookup(Ext.class).isExternalizable());
    // Data defines no writeObject or readObject, so calling either through its descriptor raises
    // IOException.
    try {
      data.writeObject(d, out);
      fail();
    } catch (IOException expected) {
    }
    try {
      data.readObject(d, null);
      fail();
    } catch (IOException expected) {
    }
  }

  @Test
  public void exceptionsFromReadObject() throws Exception {
    ObjectStreamClass custom = ObjectStreamClass.lookup(Custom.class);
    Custom c = new Custom();
    // A runtime exception thrown inside readObject must come back as an IOException with it as the
    // cause.
    c.failOnRead = new IllegalStateException("bad state");
    try {
      custom.readObject(c, null);
      fail();
    } catch (IOException e) {
      assertSame(c.failOnRead, e.getCause());
    }
    // A stream holding only the header has no int to read, so the EOFException passes through as
    // itself.
    ObjectInputStream empty = new ObjectInputStream(new ByteArrayInputStream(emptyStream()));
    c.failOnRead = null;
    try {
      custom.readObject(c, empty);
      fail();
    } catch (IOException e) {
      assertTrue(e instanceof java.io.EOFException);
    }
  }

  private static byte[] emptyStream() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).close();
    return bytes.toByteArray();
  }

  /**
   * Run in the child JVM; prints whether unsafe serialization is on and, if creating Data fails,
   * the exception class.
   */
  public static void main(String[] args) {
    System.out.print(ObjectStreamClass.supportsUnsafeSerialization());
    try {
      ObjectStreamClass.lookup(Data.class).newInstance();
    } catch (IOException e) {
      System.out.print(" " + e.getClass().getName());
    }
  }

  @Test
  public void thePropertyTurnsUnsafeOff() throws Exception {
    String[] out = new String[1];
    // Opens java.io to unnamed modules and turns the unsafe path off through the system property;
    // the child must print false and fail with NotSerializableException, while this JVM still
    // reports support.
    String[] flags = {"--add-opens", "java.base/java.io=ALL-UNNAMED",
        "-Dweblogic.system.useUnsafeSerialization=false"};
    assertEquals(0, ToolTest.java(flags, new String[] {getClass().getName()}, out));
    assertEquals("false java.io.NotSerializableException", out[0]);
    assertTrue(ObjectStreamClass.supportsUnsafeSerialization());
  }
}

package weblogic.utils.io;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessControlException;

import sun.misc.Unsafe;
import sun.reflect.ReflectionFactory;

import weblogic.utils.collections.WeakConcurrentHashMap;

/**
 * <p>
 * A more efficient ObjectStreamClass class.</p>
 *
 * <p>
 * Most of the accessor methods in ObjectStreamClass require Reflection
 * calls. This makes ObjectStreamClass an expensive Serialization class
 * to use. This class increases the efficiency of this cost by
 * caching Reflection calls.</p>
 *
 */
public final class ObjectStreamClass {
    /**
     * Shared empty arrays for no-arg reflective lookups and calls. These must stay declared above
     * GET_FIELD_METHOD and GET_SIGNATURE_METHOD, because static initializers run in text order and
     * those lookups read NO_ARGS_METHOD.
     */
    private static final Class[] NO_ARGS_METHOD = new Class[0];
    private static final Object[] NO_ARGS = new Object[0];
    private static final Class[] WRITE_OBJECT_ARGS =
            new Class[]{ObjectOutputStream.class};
    private static final Class[] READ_OBJECT_ARGS =
            new Class[]{ObjectInputStream.class};
    private static final String READ_RESOLVE_METHOD = "readResolve";
    private static final String WRITE_REPLACE_METHOD = "writeReplace";
    private static final String READ_OBJECT_METHOD = "readObject";
    private static final String WRITE_OBJECT_METHOD = "writeObject";
    private static final boolean DEBUG = false;

    // These are from java.io.ObjectStreamField, we need to access them reflectively
    private static final Method GET_FIELD_METHOD =
            getDeclaredMethod(java.io.ObjectStreamField.class, "getField",
                    NO_ARGS_METHOD);
    private static final Method GET_SIGNATURE_METHOD =
            getDeclaredMethod(java.io.ObjectStreamField.class, "getSignature",
                    NO_ARGS_METHOD);

    /**
     * FACTORY, UNSAFE and CACHE must be initialized before the first lookup(), since the
     * constructor reads all three. Either of the first two may be null, and that disables the
     * Unsafe-based construction and field access.
     */
    private static final ReflectionFactory FACTORY = getReflectionFactory();
    private static final Unsafe UNSAFE = getUnsafe();
    private static final WeakConcurrentHashMap CACHE = new WeakConcurrentHashMap();

    /**
     * Every field except superclass is set once in the constructor, so a cached instance can be
     * shared across threads without changes to its state.
     */
    private final Class theClass;
    private final Method readResolveMethod;
    private final Method writeReplaceMethod;
    private final Method readObjectMethod;
    private final Method writeObjectMethod;
    private final java.io.ObjectStreamClass osc;
    private final Constructor constructor;
    private final boolean customMarshaled;
    private final boolean externalizable;
    private final boolean array;
    private final ObjectStreamField[] serialFields;
    /**
     * Stays null for arrays, when the direct superclass is Object, and when the direct superclass
     * is not Serializable. That ends the chain getSuperclass() walks.
     */
    private ObjectStreamClass superclass = null;

    /**
     * Precondition: cl is non-null and Serializable. lookup() already returns null for
     * non-Serializable classes, so these throws are only reached by direct construction.
     */
    private ObjectStreamClass(final Class cl) {
        if (cl == null) {
            throw new IllegalArgumentException("Class cannot be null");
        }
        if (!Serializable.class.isAssignableFrom(cl)) {
            throw new IllegalArgumentException("Class must implement Serializable");
        }

        this.theClass = cl;
        this.osc = java.io.ObjectStreamClass.lookup(this.theClass);
        this.writeObjectMethod = getDeclaredMethod(this.theClass,
                WRITE_OBJECT_METHOD, WRITE_OBJECT_ARGS);
        this.readObjectMethod = getDeclaredMethod(this.theClass,
                READ_OBJECT_METHOD, READ_OBJECT_ARGS);
        // Must run after writeObjectMethod is assigned above, because getCustomMarshaled() reads
        // it to short-cut the superclass walk.
        this.customMarshaled = getCustomMarshaled();
        this.array = theClass.isArray();
        this.externalizable = Externalizable.class.isAssignableFrom(this.theClass);

        if (this.externalizable) {
            this.constructor = getPrivateConstructor(this.theClass);
            // Externalizable classes get no field list, so getFields() returns null for them.
            this.serialFields = null;
        }
        else {
            this.constructor = getSerializationConstructor(this.theClass);
            this.serialFields = ObjectStreamClass.getSerialFields(this.osc);
        }

        // The superclass has to be resolved before readResolve/writeReplace below, because
        // inheriting those methods reads this.superclass.
        if (!this.theClass.isArray()) {
            final Class superclass = this.theClass.getSuperclass();
            // Our hierarchy stops at java.lang.Object,
            // no sense saving it
            if ((superclass != null)
                    && (superclass.getSuperclass() != null)
                    && (Serializable.class.isAssignableFrom(superclass))) {
                // Recursive, and goes through the cache, so each ancestor descriptor is built once
                // and shared. Building C where C extends B extends A also builds B and A.
                this.superclass = lookup(superclass);
            }
        }

        // Simple optimization, if the readResolveMethod was not defined,
        // look it up from the base class
        final Method declaredReadResolve = getDeclaredMethod(this.theClass, READ_RESOLVE_METHOD, NO_ARGS_METHOD);
        // One level up is enough, because the superclass already copied any method inherited from
        // its own parent. If A declares readResolve(), B takes A's and C takes B's, unless A's is
        // private, as a private method is not inherited. The chain breaks at the first
        // non-Serializable ancestor.
        if (declaredReadResolve == null && this.superclass != null) {
            this.readResolveMethod = getInheritedMethod(this.superclass.readResolveMethod);
        }
        else {
            this.readResolveMethod = declaredReadResolve;
        }

        // Simple optimization, if the writeReplaceMethod was not defined,
        // look it up from the base class
        final Method declaredWriteReplace = getDeclaredMethod(this.theClass, WRITE_REPLACE_METHOD, NO_ARGS_METHOD);
        if (declaredWriteReplace == null && this.superclass != null) {
            this.writeReplaceMethod = getInheritedMethod(this.superclass.writeReplaceMethod);
        }
        else {
            this.writeReplaceMethod = declaredWriteReplace;
        }
    }

    /**
     * <p>
     * Identifies whether this VM supports Serialization by using Unsafe.</p>
     *
     * @return true if supported
     */
    public static boolean supportsUnsafeSerialization() {
        // UNSAFE is null when the system property disables it or reflective access to Unsafe
        // fails.
        return ObjectStreamClass.UNSAFE != null;
    }

    /**
     * @return the underlying class
     */
    public Class forClass() {
        return this.theClass;
    }

    /**
     * @return the real {@link java.io.ObjectStreamClass} this object wraps
     */
    public java.io.ObjectStreamClass getObjectStreamClass() {
        return this.osc;
    }

    /**
     * <p>
     * Gets the next super-class in the hierarchy of supported Serialization
     * classes. This call will never return a class unsupported by this
     * one (it will return null in this case).</p>
     *
     * @return next supported super-class
     */
    public ObjectStreamClass getSuperclass() {
        return this.superclass;
    }

    /**
     * <p>
     * Constructs a new instance of the object using the most efficient
     * means possible.</p>
     *
     * @return the new instance
     * @exception java.io.IOException if an IO error occurs
     */
    public Object newInstance() throws IOException {
        try {
            // For Serializable classes this constructor only exists when Unsafe and the reflection
            // factory were both available. Without them, construction falls through to the
            // NotSerializableException below.
            if (this.constructor != null) {
                return this.constructor.newInstance(NO_ARGS);
            }
            else if (this.externalizable) {
                // Externalizable fallback when no declared no-arg constructor could be obtained.
                // Class.newInstance() then needs an accessible no-arg constructor.
                return this.theClass.newInstance();
            }
            else {
                throw new NotSerializableException("Externalizables must " +
                        "have a public no-arg constructor, Serializables " +
                        "must have a public or protected no-arg constructor" +
                        " in a non-Serializable base-class");
            }
        }
        catch (IllegalAccessException e) {
            throw (IOException) new NotSerializableException("Failed to " +
                    "construct " + this.forClass().getName()).initCause(e);
        }
        catch (InvocationTargetException e) {
            // An IOException thrown by the constructor is rethrown as-is so the caller sees the
            // original. Any other throwable, including unchecked ones, becomes the cause of a
            // NotSerializableException.
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            throw (IOException) new NotSerializableException("Failed to " +
                    "construct " + this.forClass().getName()).initCause(e.getTargetException());
        }
        catch (java.lang.InstantiationException e) {
            throw (IOException) new NotSerializableException("Failed to " +
                    "construct " + this.forClass().getName()).initCause(e);
        }
    }

    /**
     * @return true if the associated class has a writeReplace() method
     */
    public boolean hasWriteReplace() {
        return this.writeReplaceMethod != null;
    }

    /**
     * <p>
     * Calls the writeReplace() method on the object to get the class'
     * exerted opinion as to what is to be REALLY serialized in place of
     * this.</p>
     *
     * @param o object to have writeReplace() called on
     * @return replacement object
     * @exception java.io.IOException if an IO error occurs
     */
    public Object writeReplace(final Object o) throws IOException {
        // A class without writeReplace() maps an object to itself, so callers may call this
        // unconditionally.
        if (this.writeReplaceMethod == null) {
            return o;
        }

        try {
            return this.writeReplaceMethod.invoke(o, NO_ARGS);
        }
        catch (IllegalAccessException e) {
            throw (IOException) new IOException("Failed to invoke " +
                    "writeReplace() on " + this.forClass().getName()).initCause(e);
        }
        catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            throw (IOException) new IOException("Failed to invoke " +
                    "writeReplace() on " + this.forClass().getName()).initCause(e.getTargetException());
        }
    }

    /**
     * <p>
     * Calls the readResolve() method on the object to get the class'
     * exerted opinion as to what is to be the final object.</p>
     *
     * @param o object to have readResolve() called on
     * @return final object
     * @exception java.io.IOException if an IO error occurs
     */
    public Object readResolve(final Object o) throws IOException {
        if (this.readResolveMethod == null) {
            return o;
        }

        try {
            return this.readResolveMethod.invoke(o, NO_ARGS);
        }
        catch (IllegalAccessException e) {
            throw (IOException) new IOException("Failed to invoke " +
                    "readResolve() on " + this.forClass().getName()).initCause(e);
        }
        catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            throw (IOException) new IOException("Failed to invoke " +
                    "readResolve() on " + this.forClass().getName()).initCause(e.getTargetException());
        }
    }

    /**
     * @return true if the associated class has a writeObject() method
     */
    public boolean hasWriteObject() {
        return this.writeObjectMethod != null;
    }

    /**
     * <p>
     * Calls the writeObject() method on the object to have the class'
     * exerted control over how it should be written out to the stream.</p>
     *
     * @param o Object to be written out
     * @param oos ObjectOutputStream in which to write the object to
     * @exception java.io.IOException if an IO error occurs
     */
    public void writeObject(final Object o, final ObjectOutputStream oos)
            throws IOException {
        // Unlike writeReplace()/readResolve(), a missing method is an error here, so callers check
        // hasWriteObject() first. The same rule applies to readObject().
        if (this.writeObjectMethod == null) {
            throw new IOException("No writeObject method for: " + o);
        }

        try {
            this.writeObjectMethod.invoke(o, oos);
        }
        catch (IllegalAccessException e) {
            throw (IOException) new IOException("Failed to invoke " +
                    "writeObject() on " + this.forClass().getName()).initCause(e);
        }
        catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            throw (IOException) new IOException("Failed to invoke " +
                    "writeObject() on " + this.forClass().getName()).initCause(e.getTargetException());
        }
    }

    /**
     * @return true if the associated class has a readObject() method
     */
    public boolean hasReadObject() {
        return this.readObjectMethod != null;
    }

    /**
     * <p>
     * Calls the readObject() method on the object to have the class'
     * exerted control over how it should be read in from the stream.</p>
     *
     * @param o Object that the fields should be read in to
     * @param ois ObjectInputStream from which the fields are to be read
     * @exception java.lang.ClassNotFoundException if class cannot be found
     * @exception java.io.IOException if an IO error occurs
     */
    public void readObject(final Object o, final ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        if (this.readObjectMethod == null) {
            throw new IOException("No readObject() method for: " + o);
        }

        try {
            this.readObjectMethod.invoke(o, ois);
        }
        catch (IllegalAccessException e) {
            throw (IOException) new IOException("Failed to invoke " +
                    "readObject() on " + this.forClass().getName()).initCause(e);
        }
        catch (InvocationTargetException e) {
            // ClassNotFoundException is tested first and passed through unchanged. Only throwables
            // that are neither it nor an IOException get wrapped.
            if (e.getTargetException() instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) e.getTargetException();
            }
            if (e.getTargetException() instanceof IOException) {
                throw (IOException) e.getTargetException();
            }
            throw (IOException) new IOException("Failed to invoke " +
                    "readObject() on " + this.forClass().getName()).initCause(e.getTargetException());
        }
    }

    /**
     * <p>
     * Tests to see if the associated class can be custom marshaled.</p>
     *
     * <p>
     * This would be whenever the class or a base class provides a
     * writeObject() method, or if the class is Externalizable.</p>
     *
     * @return true if class can be custom marshaled
     */
    public boolean isCustomMarshaled() {
        return this.customMarshaled;
    }

    /**
     * @return true if the associated class is an array
     */
    public boolean isArray() {
        return this.array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        try {
            // Equality and hashCode both follow the wrapped java.io descriptor, so two wrappers
            // built for the same class by racing lookups compare equal. A non-ObjectStreamClass
            // argument lands in the ClassCastException and yields false.
            return ((ObjectStreamClass) o).osc.equals(this.osc);
        }
        catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return this.osc.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return this.osc.toString();
    }

    /**
     * @return the serialVersionUID of the class
     */
    public long getSerialVersionUID() {
        return this.osc.getSerialVersionUID();
    }

    /**
     * @return fields of this class that should be serialized
     */
    public ObjectStreamField[] getFields() {
        return this.serialFields;
    }

    /**
     * <p>
     * Writes the fields of this object to be serialized to the passed
     * ObjectOutput stream.</p>
     *
     * @param o Object to read fields out of
     * @param oo ObjectOutput in to write the fields to
     * @exception java.io.IOException if an IO error occurs or a field has a bad typecode
     */
    public void writeFields(final Object o, final ObjectOutput oo) throws IOException {
        for (int i = 0; i < this.serialFields.length; i++) {
            final ObjectStreamField osf = this.serialFields[i];

            switch (osf.getTypeCode()) {
                case 'B':
                    oo.writeByte(ObjectStreamClass.UNSAFE
                            .getByte(o, osf.getFieldOffset()));
                    break;

                case 'C':
                    oo.writeChar(ObjectStreamClass.UNSAFE
                            .getChar(o, osf.getFieldOffset()));
                    break;

                case 'D':
                    oo.writeDouble(ObjectStreamClass.UNSAFE
                            .getDouble(o, osf.getFieldOffset()));
                    break;

                case 'F':
                    oo.writeFloat(ObjectStreamClass.UNSAFE
                            .getFloat(o, osf.getFieldOffset()));
                    break;

                case 'I':
                    oo.writeInt(ObjectStreamClass.UNSAFE
                            .getInt(o, osf.getFieldOffset()));
                    break;

                case 'J':
                    oo.writeLong(ObjectStreamClass.UNSAFE
                            .getLong(o, osf.getFieldOffset()));
                    break;

                // Arrays and object references share one path. The declared field type goes with
                // the value, and readFields() reads back with the same type.
                case '[':
                case 'L':
                    oo.writeObject(ObjectStreamClass.UNSAFE
                            .getObject(o, osf.getFieldOffset()), osf.getType());
                    break;

                case 'S':
                    oo.writeShort(ObjectStreamClass.UNSAFE
                            .getShort(o, osf.getFieldOffset()));
                    break;

                case 'Z':
                    oo.writeBoolean(ObjectStreamClass.UNSAFE
                            .getBoolean(o, osf.getFieldOffset()));
                    break;

                default:
                    throw new IOException("Bad typecode: " + osf.getTypeCode());
            }
        }
    }

    /**
     * <p>
     * Reads the fields of this object to be serialized in to the passed
     * Object instance.</p>
     *
     * @param o Object to write the fields in to
     * @param oi ObjectInput to read fields from
     * @exception java.io.IOException if an IO error occurs or a field has a bad typecode
     */
    public void readFields(final Object o, final ObjectInput oi)
            throws IOException, ClassCastException, ClassNotFoundException {
        for (int i = 0; i < this.serialFields.length; i++) {
            final ObjectStreamField osf = this.serialFields[i];

            switch (osf.getTypeCode()) {
                case 'B':
                    ObjectStreamClass.UNSAFE.putByte(o, osf.getFieldOffset(),
                            oi.readByte());
                    break;

                case 'C':
                    ObjectStreamClass.UNSAFE.putChar(o, osf.getFieldOffset(),
                            oi.readChar());
                    break;

                case 'D':
                    ObjectStreamClass.UNSAFE.putDouble(o, osf.getFieldOffset(),
                            oi.readDouble());
                    break;

                case 'F':
                    ObjectStreamClass.UNSAFE.putFloat(o, osf.getFieldOffset(),
                            oi.readFloat());
                    break;

                case 'I':
                    ObjectStreamClass.UNSAFE.putInt(o, osf.getFieldOffset(),
                            oi.readInt());
                    break;

                case 'J':
                    ObjectStreamClass.UNSAFE.putLong(o, osf.getFieldOffset(),
                            oi.readLong());
                    break;

                case '[':
                case 'L':
                    final Object value = oi.readObject(osf.getType());
                    // Unsafe.putObject does no type check, so a value of the wrong class is
                    // rejected here before it can be stored into a field of another type. Null is
                    // allowed for any reference field.
                    if ((value != null) && !osf.getType().isInstance(value)) {
                        throw new ClassCastException("Stream corrupted: " +
                                "expecting: " + osf.getType().getName() + ", " +
                                "received: " + value.getClass().getName());
                    }

                    ObjectStreamClass.UNSAFE.putObject(o, osf.getFieldOffset(),
                            value);
                    break;

                case 'S':
                    ObjectStreamClass.UNSAFE.putShort(o, osf.getFieldOffset(),
                            oi.readShort());
                    break;

                case 'Z':
                    ObjectStreamClass.UNSAFE.putBoolean(o, osf.getFieldOffset(),
                            oi.readBoolean());
                    break;

                default:
                    throw new IOException("Bad typecode: " + osf.getTypeCode());
            }
        }
    }

    /**
     * <p>
     * Identifies whether the associated class implements Externalizable.</p>
     *
     * @return true if Externalizable implemented
     */
    public boolean isExternalizable() {
        return this.externalizable;
    }

    /**
     * <p>
     * Identifies whether this class is marked as being custom marshaled -
     * that is, whether it is Externalizable, or it or one of its base
     * classes declares a writeObject() method.</p>
     *
     * @return true if custom marshaled
     */
    private boolean getCustomMarshaled() {
        boolean hasCustom = false;

        // Only assume the class has custom marshaling if Externalizable
        // or writeObject() implemented
        if (Externalizable.class.isAssignableFrom(this.theClass)
                || this.writeObjectMethod != null) {
            hasCustom = true;
        }
        // Take the long way, check to see if one of our
        // superclasses has the writeObject method
        else if (Serializable.class.isAssignableFrom(this.theClass)) {
            Class superclass = this.theClass.getSuperclass();

            // Walk up the superclasses until one declares writeObject()
            while ((superclass != null)
                    && !superclass.isInterface()
                    && !superclass.isPrimitive()
                    && !superclass.isArray()) {
                try {
                    superclass.getDeclaredMethod(ObjectStreamClass.WRITE_OBJECT_METHOD,
                            ObjectStreamClass.WRITE_OBJECT_ARGS);
                    hasCustom = true;
                    superclass = null;
                }
                catch (NoSuchMethodException ee) {
                    superclass = superclass.getSuperclass();
                }
            }
        }

        return hasCustom;
    }

    /**
     * <p>
     * Gets the declared no-arg constructor of a class and makes it
     * accessible. Returns null if the constructor is already accessible
     * or cannot be obtained.</p>
     *
     * @param cl Class to get the constructor from
     * @return Constructor
     */
    private static Constructor getPrivateConstructor(final Class cl) {
        try {
            final Constructor cons =
                    cl.getDeclaredConstructor(NO_ARGS_METHOD);

            // If this constructor is accessile, no need to
            // munge up
            if (cons.isAccessible()) {
                return null;
            }

            cons.setAccessible(true);
            return cons;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * <p>
     * Gets a Constructor for an object.</p>
     *
     * <p>
     * This constructor gets the constructor from the Reflection API, however
     * gets the constructor from the first non-Serializable base-class - thus
     * making the actual point of construction sane.</p>
     *
     * @param cl the class to construct
     * @return instance of a Constructor, or null if none can be used
     */
    private static Constructor getSerializationConstructor(final Class cl) {
        // This is where we test to see if the object supports
        // unsafe serialization
        if ((ObjectStreamClass.FACTORY == null)
                || (ObjectStreamClass.UNSAFE == null)) {
            return null;
        }

        Class ancestor = cl;
        // Climbs to the first non-Serializable ancestor, whose no-arg constructor the new object
        // will run. For C extends B (Serializable) extends A (not Serializable), A's constructor
        // is used. Running out of superclasses means no such ancestor exists.
        while (Serializable.class.isAssignableFrom(ancestor)) {
            ancestor = ancestor.getSuperclass();

            // No ancestor found, can't construct
            if (ancestor == null) {
                return null;
            }
        }

        try {
            final Constructor cons = ancestor.getDeclaredConstructor(NO_ARGS_METHOD);

            // No such constructor
            if (cons == null) {
                return null;
            }
            // Non-public, non-protected constructors require same package
            else if (((cons.getModifiers() & Modifier.PUBLIC) == 0)
                    && ((cons.getModifiers() & Modifier.PROTECTED) == 0)) {
                if ((cons.getModifiers() & Modifier.PRIVATE) != 0) {
                    return null;
                }

                final Package pkg1 = cl.getPackage();
                final Package pkg2 = ancestor.getPackage();

                // They have to be in the same package for marshaling
                // to work correctly
                if (pkg1 != pkg2) {
                    if ((pkg1 == null) || !pkg1.equals(pkg2)) {
                        return null;
                    }
                }
            }

            // The resulting constructor allocates an instance of cl but runs only the ancestor's
            // no-arg body. Constructors and field initializers of the Serializable classes in
            // between do not run; their fields are filled later by readFields() or readObject().
            final Constructor objectConstructor = FACTORY.newConstructorForSerialization(cl, cons);
            objectConstructor.setAccessible(true);

            return objectConstructor;
        }
        catch (NoSuchMethodException e) {
            return null;
        }
        catch (SecurityException e) {
            return null;
        }
    }

    /**
     * <p>
     * Gets an instance of the ObjectStreamClass for the passed Class.</p>
     *
     * <p>
     * These classes are stored in a weak cache, so should not cost quite
     * the price that the get*() calls on the real ObjectStreamClass.</p>
     *
     * @param cl Class to get an ObjectStreamClass for
     * @return {@link weblogic.utils.io.ObjectStreamClass}
     */
    public final static ObjectStreamClass lookup(final Class cl) {
        // Check to see if the class has previously been loaded
        ObjectStreamClass osc = (ObjectStreamClass) CACHE.get(cl);

        // Not in cache, look up individually
        if (osc == null) {
            // Returns null rather than throwing for non-Serializable classes.
            if (!Serializable.class.isAssignableFrom(cl)) {
                return null;
            }

            osc = new ObjectStreamClass(cl);
            CACHE.put(cl, osc);
        }

        return osc;
    }

    /**
     * <p>
     * Gets a superclass's method as a subclass inherits it: null when it is private.</p>
     *
     * @param m Method of the superclass, or null
     * @return m, or null when m is private
     */
    private static Method getInheritedMethod(final Method m) {
        return (m == null || Modifier.isPrivate(m.getModifiers())) ? null : m;
    }

    /**
     * <p>
     * Gets a method from a declared class.</p>
     *
     * @param c Class to lookup method from
     * @param meth String name of the method to get
     * @param methArgs Class[] args of the method to get
     * @return Method for the above items
     */
    private static Method getDeclaredMethod(final Class c, final String meth, final Class[] methArgs) {
        try {
            Method m = c.getDeclaredMethod(meth, methArgs);

            // If access cannot be granted, the method is reported as absent (null), the same as
            // when it is not declared.
            if (!m.isAccessible()) {
                try {
                    m.setAccessible(true);
                }
                catch (SecurityException e) {
                    m = null;
                }
            }

            return m;
        }
        catch (NoSuchMethodException e) {
        }
        catch (AccessControlException e) {
        }

        return null;
    }

    /**
     * <p>
     * Gets the Reflection factory to generate the appopriate Constructors.</p>
     *
     * @return ReflectionFactory instance
     */
    private static ReflectionFactory getReflectionFactory() {
        try {
            // Returns null when the security policy refuses access to the factory, which turns off
            // serialization constructors.
            return ReflectionFactory.getReflectionFactory();
        }
        catch (AccessControlException e) {
            return null;
        }
    }

    /**
     * <p>
     * Gets the Unsafe implementation used to access all of the necessary
     * pieces to allow speedy serailization/de-serialization.</p>
     *
     * @return Unsafe instance
     */
    private static Unsafe getUnsafe() {
        try {
            // Only the value "false", in any letter case, disables Unsafe. An unset property or
            // any other value leaves it enabled.
            final String unsafe = System.getProperty("weblogic.system.useUnsafeSerialization");

            if ((unsafe != null)
                    && unsafe.equalsIgnoreCase("false")) {
                return null;
            }

            // Read through the private static field because Unsafe.getUnsafe() rejects callers
            // outside the bootstrap class loader.
            final Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        }
        catch (NoSuchFieldException e) {
            return null;
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (AccessControlException e) {
            return null;
        }
        catch (SecurityException e) {
            return null;
        }
        catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /**
     * <p>
     * Gets a private <code>Field</code> object from a
     * <code>ObjectStreamField</code> object.</p>
     *
     * @param osf ObjectStreamField to retrieve Field object from
     * @return Field of the ObjectStreamField
     */
    private static Field getField(final java.io.ObjectStreamField osf) {
        try {
            return (Field) GET_FIELD_METHOD.invoke(osf, NO_ARGS);
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * <p>
     * Gets the signature value from a <code>ObjectStreamField</code> object.</p>
     *
     * @param osf ObjectStreamField to retrieve signature values from
     * @return signature of the ObjectStreamField
     */
    private static String getSignature(final java.io.ObjectStreamField osf) {
        try {
            return (String) GET_SIGNATURE_METHOD.invoke(osf, NO_ARGS);
        }
        catch (IllegalAccessException e) {
            return null;
        }
        catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * <p>
     * Gets an array of replacement ObjectStreamField objects for the ones
     * defined in an ObjectStreamClass - replacements here contain the
     * actual offset in the Object to read data out of.</p>
     *
     * @param osc ObjectStreamClass to retrieve ObjectStreamField(s) from
     * @return ObjectStreamField array of non-static, non-transient fields
     *              special to our implementation
     */
    private static ObjectStreamField[] getSerialFields(final java.io.ObjectStreamClass osc) {
        final java.io.ObjectStreamField[] fields = osc.getFields();
        // The result has the same length and order as the fields java.io.ObjectStreamClass
        // reports, and writeFields()/readFields() depend on that order.
        final ObjectStreamField[] retVal = new ObjectStreamField[fields.length];

        for (int i = 0; i < fields.length; i++) {
            final Field f = getField(fields[i]);
            final String signature = ObjectStreamClass.getSignature(fields[i]);
            // The offset stays -1 when the Field cannot be obtained or Unsafe is disabled.
            int offset = -1;

            if ((f != null) && (ObjectStreamClass.UNSAFE != null)) {
                // This instance-field offset is what the Unsafe get/put calls in writeFields() and
                // readFields() use to reach the field directly.
                offset = (int) ObjectStreamClass.UNSAFE.objectFieldOffset(f);
            }

            // Wrap the field together with its offset
            retVal[i] = new ObjectStreamField(fields[i], offset, signature);
        }

        return retVal;
    }

    /**
     * <p>
     * Simple debugging print routine.</p>
     *
     * @param s String to print out
     */
    private static void p(final String s) {
        System.out.println("<ObjectStreamClass>: " + s);
    }
}

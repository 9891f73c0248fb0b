import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import weblogic.utils.Getopt2;
import weblogic.utils.compiler.CodeGenerator;
import weblogic.utils.compiler.CompilerInvoker;
import weblogic.utils.compiler.Tool;
import weblogic.utils.io.ObjectInput;
import weblogic.utils.io.ObjectOutput;
import weblogic.utils.io.ObjectStreamClass;
import weblogic.utils.jars.JarFileUtils;

/**
 * The library's example.  One command line serves a code generator, the
 * compiler and the tool: each argument becomes a generated class, the classes
 * are compiled and jarred, and an object is copied field by field.
 *
 * <pre>java Greeter [-d dir] [-keepgenerated] name...</pre>
 */
public class Greeter extends Tool {

  private GreetingGenerator generator;
  private CompilerInvoker compiler;

  public void prepare() {
    // Both register their options on the tool's own Getopt2.
    generator = new GreetingGenerator(opts);
    compiler = new CompilerInvoker(opts);
    setRequireExtraArgs(true);
  }

  public void runBody() throws Exception {
    if (generator.getRootDirectoryName() == null)
      generator.setRootDirectoryName("target" + File.separator + "greetings");
    String dir = generator.getRootDirectoryName();

    String[] sources = generator.generate(opts.args());
    compiler.compile(sources);

    File jar = new File(dir + ".jar");
    JarFileUtils.createJarFileFromDirectory(jar, new File(dir));
    System.out.println("Wrote " + jar + ", isJar: " + JarFileUtils.isJar(jar));

    Greeting original = new Greeting(opts.args()[0], opts.args().length);
    System.out.println("Copied " + copy(original));
  }

  /**
   * Copies an object through ObjectStreamClass: its fields are written, a new
   * instance is made without running its constructor, and the fields are read
   * into it.
   */
  private static Object copy(Object o) throws Exception {
    ObjectStreamClass osc = ObjectStreamClass.lookup(o.getClass());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Out out = new Out(bytes);
    osc.writeFields(o, out);
    out.close();
    Object copy = osc.newInstance();
    osc.readFields(copy, new In(new ByteArrayInputStream(bytes.toByteArray())));
    return copy;
  }

  public static void main(String[] args) throws Exception {
    new Greeter().run(args);
  }

  /** Generates greet/NAME.java from greeting.tmpl for each argument. */
  public static class GreetingGenerator extends CodeGenerator {
    private Output output;

    public GreetingGenerator(Getopt2 opts) {
      super(opts);
    }

    protected Enumeration outputs(Object[] names) {
      Vector outputs = new Vector();
      for (int i = 0; i < names.length; i++)
        outputs.add(new Output(names[i] + ".java", "greeting.tmpl", "greet"));
      return outputs.elements();
    }

    protected void prepare(Output output) throws Exception {
      super.prepare(output);
      this.output = output;
    }

    public String packageName() {
      return output.getPackage();
    }

    public String className() {
      String file = output.getOutputFile();
      return file.substring(0, file.length() - ".java".length());
    }
  }

  /** The object that is copied. */
  public static class Greeting implements Serializable {
    private final String name;
    private final int count;

    public Greeting(String name, int count) {
      this.name = name;
      this.count = count;
    }

    public String toString() {
      return "Greeting[name=" + name + ", count=" + count + "]";
    }
  }

  private static class Out extends ObjectOutputStream implements ObjectOutput {
    Out(OutputStream out) throws IOException {
      super(out);
    }

    public void writeObject(Object o, Class type) throws IOException {
      writeObject(o);
    }
  }

  private static class In extends ObjectInputStream implements ObjectInput {
    In(InputStream in) throws IOException {
      super(in);
    }

    public Object readObject(Class type) throws IOException, ClassNotFoundException {
      return readObject();
    }
  }
}

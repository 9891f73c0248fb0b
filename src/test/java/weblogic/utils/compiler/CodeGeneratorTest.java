/*
 * Exercises CodeGenerator through a small subclass that turns each given name into an Output built
 * from hello.tmpl in package gen.pkg, plus one extra output file name. Tests drive generate() in
 * its array, list, single-object and command-line forms, then check the returned paths and the
 * text written under the root or target directory. Other tests cover template errors, the parse
 * routine, the type-name helpers, output encoding, the indenting writer, a custom compiler factory
 * and resource installation. packageName and className read the Output that prepare stored, so
 * they only resolve during or after a generate call.
 */
package weblogic.utils.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.utils.Getopt2;

public class CodeGeneratorTest {

  /**
   * JUnit gives each test a fresh directory and deletes it afterwards, so generated files never
   * leak between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Generates one class per name from hello.tmpl, in package gen.pkg. */
  public static class HelloGenerator extends CodeGenerator {
    /**
     * Template resource used for every Output; templateErrors swaps in a malformed or absent
     * template to provoke each failure.
     */
    String template = "hello.tmpl";
    /**
     * When set, this is added as an extra template to each Output; setting it to hello.tmpl as
     * well defines that template's rules twice.
     */
    String extraTemplate;
    /**
     * When non-null, this is appended after the Outputs, so generate meets a non-Output element
     * and throws BadOutputException.
     */
    Object notAnOutput;
    /**
     * Output most recently handed to prepare; the template callbacks packageName and className
     * read it.
     */
    private Output output;

    public HelloGenerator() {
    }

    public HelloGenerator(Getopt2 opts) {
      super(opts);
    }

    /**
     * Each name becomes one Output plus a sibling .extra file name, so the returned files
     * interleave paths and extras, e.g. Alice.java, Alice.extra, Bob.java, Bob.extra.
     */
    protected Enumeration outputs(Object[] names) {
      Vector v = new Vector();
      for (int i = 0; i < names.length; i++) {
        Output o = new Output(names[i] + ".java", template, "gen.pkg");
        o.addExtraOutputFiles(Arrays.asList(new String[] {names[i] + ".extra"}));
        if (extraTemplate != null) o.addExtraTemplate(extraTemplate);
        v.add(o);
      }
      if (notAnOutput != null) v.add(notAnOutput);
      return v.elements();
    }

    /**
     * Converts the list to an array so both generate overloads share one path.
     */
    protected Enumeration outputs(List names) {
      return outputs(names.toArray());
    }

    protected void prepare(Output o) throws Exception {
      super.prepare(o);
      output = o;
    }

    public String packageName() {
      return output.getPackage();
    }

    /**
     * Drops the five-character .java suffix: Alice.java gives Alice.
     */
    public String className() {
      return output.getOutputFile().substring(0, output.getOutputFile().length() - 5);
    }
  }

  /**
   * Exact source the hello template should yield for one name, which appears both as the class
   * name and in the greeting.
   */
  private static String expected(String name) {
    return "package gen.pkg;\n\n/** Made by @generator. */\npublic class " + name + " {\n"
        + "  public String greet() { return \"Hello, " + name + "\"; }\n\n}\n";
  }

  /**
   * Reads through CodeGenerator's own file reader and decodes with the platform default charset.
   */
  private static String read(String path) throws IOException {
    return new String(CodeGenerator.getFileChars(new File(path)));
  }

  /**
   * Generated .java paths come back absolute under root/gen/pkg, while .extra names come back
   * unchanged; because extras sit at odd indices, contents are checked at 0 and 2.
   */
  @Test
  public void generateWritesEachOutputUnderTheRootAndPackage() throws Exception {
    HelloGenerator g = new HelloGenerator();
    File root = tmp.getRoot();
    g.setRootDirectoryName(root.getPath());
    String[] files = g.generate(new Object[] {"Alice", "Bob"});
    File alice = new File(root, "gen" + File.separator + "pkg" + File.separator + "Alice.java");
    assertEquals(Arrays.asList(new String[] {alice.getAbsolutePath(), "Alice.extra",
        new File(alice.getParentFile(), "Bob.java").getAbsolutePath(), "Bob.extra"}), Arrays.asList(files));
    assertEquals(expected("Alice"), read(files[0]));
    assertEquals(expected("Bob"), read(files[2]));
  }

  @Test
  public void listObjectAndCommandLineVariantsAndTargetDirectory() throws Exception {
    File root = tmp.newFolder("root");
    HelloGenerator g = new HelloGenerator();
    g.setRootDirectoryName(root.getPath());
    List list = g.generate(Arrays.asList(new Object[] {"Carl"}));
    assertEquals(expected("Carl"), read((String) list.get(0)));
    // A single object still yields two entries: Dora.java and Dora.extra.
    assertEquals(2, g.generate("Dora").size());

    Getopt2 opts = new Getopt2();
    g = new HelloGenerator(opts);
    File target = tmp.newFolder("target");
    // -d names the root, but setTargetDirectory takes precedence, so Eve.java lands under target.
    opts.grok(new String[] {"-d", root.getPath(), "Eve"});
    g.setTargetDirectory(target.getPath());
    String[] files = g.generate();
    assertEquals(new File(target, "gen/pkg/Eve.java").getAbsolutePath(), files[0]);

    // Without a root directory, targetFile returns the relative name as given, ignoring both
    // package and target directory.
    HelloGenerator noRoot = new HelloGenerator();
    noRoot.setTargetDirectory(target.getPath());
    assertEquals(new File("rel/X.java"), noRoot.targetFile("rel/X.java", "gen.pkg"));
  }

  @Test
  public void templateErrors() throws Exception {
    HelloGenerator g = new HelloGenerator();
    g.setRootDirectoryName(tmp.getRoot().getPath());
    // bad.tmpl uses an undefined word on its second line; the message names the word, the template
    // and the line.
    g.template = "bad.tmpl";
    try {
      g.generate(new Object[] {"A"});
      fail();
    } catch (CodeGenerationException e) {
      assertEquals("Neither method nor production rule found for 'nosuchword' in bad.tmpl at line 2",
          e.getMessage());
    }
    g.template = "hello.tmpl";
    g.extraTemplate = "hello.tmpl";
    try {
      g.generate(new Object[] {"A"});
      fail();
    } catch (CodeGenerationException e) {
      assertTrue(e.getMessage().indexOf("already defined") != -1);
    }
    // An absent template surfaces as FileNotFoundException, not CodeGenerationException.
    g.template = "missing.tmpl";
    try {
      g.generate(new Object[] {"A"});
      fail();
    } catch (FileNotFoundException expected) {
    }
    g.template = "hello.tmpl";
    g.extraTemplate = null;
    // With no names, the enumeration holds only this String, and the error message names its
    // class.
    g.notAnOutput = "oops";
    try {
      g.generate(new Object[0]);
      fail();
    } catch (BadOutputException e) {
      assertTrue(e.getMessage().indexOf("java.lang.String") != -1);
    }
  }

  @Test
  public void parseRulesAndLineBreaks() throws Exception {
    HelloGenerator g = new HelloGenerator();
    g.setRootDirectoryName(tmp.getRoot().getPath());
    // generate runs first so a stored Output exists for @packageName and @className.
    g.generate(new Object[] {"A"});
    // Trace: @@ yields a literal @, both \r\n and \n become EOL, @packageName gives gen.pkg, and
    // @className gives A with the following .b kept as text.
    assertEquals("x@y" + g.EOL + g.EOL + "gen.pkg" + g.EOL + "A.b",
        g.parse("x@@y\r\n\n@packageName\n@className.b"));
    assertEquals("a" + g.EOL + "b", g.parse("a\r\nb"));
  }

  /**
   * Reflection target for typeNameHelpers; only its parameter and throws types matter.
   */
  public int sample(int[][] a, String s, Map.Entry e) throws IOException, InterruptedException {
    return 0;
  }

  @Test
  public void typeNameHelpers() throws Exception {
    HelloGenerator g = new HelloGenerator();
    assertEquals("int", g.javaCodeForType(int.class));
    assertEquals("java.util.Map.Entry", g.javaCodeForType(Map.Entry.class));
    assertEquals("java.util.Map.Entry[][]", g.javaCodeForType(Map.Entry[][].class));
    // Primitive arrays get a space before the brackets while object arrays do not, and nested
    // types are written with dots.
    assertEquals("int [][]", g.javaCodeForType(int[][].class));
    Method m = getClass().getMethod("sample", new Class[] {int[][].class, String.class, Map.Entry.class});
    // parameters uses JVM names for nested types, so Map$Entry keeps its dollar; arguments are
    // named arg0, arg1, arg2 in order after a leading space.
    assertEquals(" int[][] arg0, java.lang.String arg1, java.util.Map$Entry arg2", g.parameters(m));
    assertEquals("throws java.io.IOException, java.lang.InterruptedException", g.exceptions(m));
    // An empty exception list gives an empty string, not a bare throws.
    assertEquals("", g.exceptions(new Class[0]));
    assertEquals("java.lang.String[]", g.expandArrayClass("[Ljava.lang.String;"));
    // Descriptor [[D is a two-level double array.
    assertEquals("double[][]", g.expandArrayClass("[[D"));
    // Primitive names are boxed, while array descriptors pass through untouched.
    assertEquals("new Integer ( x )", g.argumentLookup("int", "x"));
    assertEquals("x", g.argumentLookup("[I", "x"));
    assertEquals(".intValue()", g.lookupConvert("Integer"));
    // Only the short wrapper name maps to an unboxing call.
    assertEquals("", g.lookupConvert("java.lang.Integer"));
    assertEquals("Character", g.classLookup("char"));
    assertEquals("Foo", g.classLookup("Foo"));
    assertEquals("Int", g.writeLookup("int"));
    assertEquals("sis.readObjectWL();\n", g.readLookup("Foo"));
    assertNull(g.baseConversion("java.lang.String"));
  }

  @Test
  public void encodingIndentingAndCompilerFactory() throws Exception {
    HelloGenerator g = new HelloGenerator();
    g.setRootDirectoryName(tmp.getRoot().getPath());
    g.setEncoding("US-ASCII");
    String[] files = g.generate(new Object[] {"Zo\u00eb"});
    assertTrue(read(files[0]).indexOf("public class Zo\\u00eb {") != -1);

    File f = new File(tmp.getRoot(), "indented.txt");
    // Text already indented by two spaces passes through the indenting writer unchanged.
    PrintWriter pw = g.makeIndentingOutputStream(f);
    pw.print("class A {\n  int x;\n}\n");
    pw.close();
    assertEquals("class A {\n  int x;\n}\n", read(f.getPath()));

    final List made = new ArrayList();
    final StringWriter sw = new StringWriter();
    // The factory supplies the writer for each generated file; the test records each File
    // requested and collects the text in memory.
    g.setCompilerFactory(new ICompilerFactory() {
      public Writer makeWriter(File file) {
        made.add(file);
        return sw;
      }
    });
    g.setEncoding(null);
    files = g.generate(new Object[] {"Fay"});
    // Exactly one writer was requested, for Fay.java (none for Fay.extra), and it received the
    // full template output.
    assertEquals(Arrays.asList(new Object[] {new File(files[0])}), made);
    assertEquals(expected("Fay"), sw.toString());
  }

  @Test
  public void indentingWriterFollowsTheBraces() throws Exception {
    StringWriter sw = new StringWriter();
    IndentingWriter w = new IndentingWriter(sw, 2);
    // Width 2 trace: each { raises the level after its line, } lowers it before its own line, and
    // } else { does both. Existing leading spaces are replaced, blank lines stay empty, a surplus
    // } stays at column zero, and unterminated trailing text is still written on close.
    w.write("class A {\n      int x;\nif (y) {\nz();\n  } else {\n\nw();\n}\n}\n}\ntail");
    w.close();
    assertEquals("class A {\n  int x;\n  if (y) {\n    z();\n  } else {\n\n    w();\n  }\n}\n}\ntail",
        sw.toString());
  }

  @Test
  public void installResourceCopiesTheWholeFile() throws Exception {
    File src = new File(tmp.newFolder("src"), "res.txt");
    FileOutputStream out = new FileOutputStream(src);
    // Non-ASCII bytes in the default charset must come back identical after the copy.
    out.write("caf\u00e9 \u00fcber".getBytes());
    out.close();
    HelloGenerator g = new HelloGenerator();
    File root = tmp.newFolder("root");
    g.setRootDirectoryName(root.getPath());
    File dest = g.installResource(src, "a.b");
    // The copy goes under root/a/b, one directory per package segment, and keeps the source file
    // name.
    assertEquals(new File(root, "a/b/res.txt"), dest);
    assertEquals("caf\u00e9 \u00fcber", read(dest.getPath()));
  }
}

/*
 * Tests CompilerInvoker, which runs javac either inside this JVM or as an external command, with
 * files and flags parsed by Getopt2. Each test writes small sources into a temporary folder, runs
 * a compile, then checks the class files produced, which sources remain, and what was printed.
 * Printed text is captured by temporarily swapping System.out and System.err. ExpandingCompiler
 * stands in as a custom compiler class so that wildcard arguments and the exact argument array can
 * be observed.
 */
package weblogic.utils.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.utils.Getopt2;

public class CompilerInvokerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A compiler class that expands "dir/*X.java" as the Windows launcher does, then runs javac. */
  public static class ExpandingCompiler {
    /**
     * Arguments of the most recent compile call; targetDirectoryExtraFlagsAndSourcepath reads them
     * back.
     */
    static String[] lastArgs;

    public int compile(String[] args, PrintWriter out) {
      lastArgs = args;
      List expanded = new ArrayList();
      for (int i = 0; i < args.length; i++) {
        int star = args[i].indexOf('*');
        if (star == -1) {
          expanded.add(args[i]);
          continue;
        }
        File[] files = new File(args[i].substring(0, star)).listFiles();
        for (int j = 0; j < files.length; j++) {
          if (files[j].getName().endsWith(args[i].substring(star + 1)))
            expanded.add(files[j].getPath());
        }
      }
      // javac's status is returned so that CompilerInvoker sees failures.
      return com.sun.tools.javac.Main.compile((String[]) expanded.toArray(new String[0]), out);
    }
  }

  /**
   * Writes a one-class source named after the file, creating directories as needed, with body
   * placed inside the class braces.
   */
  private File source(File dir, String name, String body) throws IOException {
    dir.mkdirs();
    File f = new File(dir, name + ".java");
    FileWriter w = new FileWriter(f);
    w.write("public class " + name + " { " + body + " }\n");
    w.close();
    return f;
  }

  /**
   * Runs r with both standard streams redirected into buffers and returns {out, err}; the finally
   * block restores the real streams even when r throws.
   */
  private static String[] streams(Runnable r) {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    try {
      r.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return new String[] {o.toString(), e.toString()};
  }

  /**
   * Wraps the checked IOException so compile can run inside a Runnable.
   */
  private static void compile(final CompilerInvoker c) {
    try {
      c.compile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void mainCompilesInThisJvmAndDeletesTheSources() throws Exception {
    File dir = tmp.getRoot();
    // A refers to B, so both must compile in one call; with no options, both sources are deleted
    // after success.
    File a = source(dir, "A", "B b;");
    File b = source(dir, "B", "");
    CompilerInvoker.main(new String[] {a.getPath(), b.getPath()});
    assertTrue(new File(dir, "A.class").exists() && new File(dir, "B.class").exists());
    assertFalse(a.exists() || b.exists());
  }

  @Test
  public void commandLineOptionsReachJavacAndJFlagsAreDropped() throws Exception {
    File src = source(tmp.newFolder("src"), "A", "");
    File out = tmp.newFolder("out");
    Getopt2 o = new Getopt2();
    final CompilerInvoker c = new CompilerInvoker(o);
    o.grok(new String[] {"-d", out.getPath(), "-g", "-nowarn", "-deprecation", "-source", "11",
        "-target", "11", "-classpath", out.getPath(), "-J-Xmx64m", "-keepgenerated", "-commentary",
        "-verboseJavac", src.getPath()});
    c.setWantCompilerErrors(true);
    String[] printed = streams(new Runnable() {
      public void run() {
        compile(c);
      }
    });
    DataInputStream cls = new DataInputStream(new FileInputStream(new File(out, "A.class")));
    // Skips the magic number and minor version; major version 55 is the class file version for
    // Java 11, which proves -target 11 reached javac.
    cls.readInt();
    cls.readUnsignedShort();
    assertEquals(55, cls.readUnsignedShort());
    cls.close();
    assertTrue(src.exists());
    assertTrue(printed[0].indexOf("Ignoring -J-Xmx64m as this is an inline compilation") != -1);
    // The command line echoed on standard error shows the options in order and the output
    // directory.
    assertTrue(printed[1], printed[1].indexOf("-verbose -g -nowarn -deprecation") != -1
        && printed[1].indexOf("-d " + out.getPath()) != -1);
    // With setWantCompilerErrors on, javac's verbose [parsing lines are kept and readable
    // afterwards.
    assertTrue(c.getCompilerErrors().indexOf("[parsing") != -1);
  }

  @Test
  public void compilerClassChecksEndInIOExceptions() throws Exception {
    // Each -compilerclass value fails a different check: class missing, not a public class, no
    // default constructor, no static compile method. Every failure must surface as an IOException
    // with the matching text.
    String[][] cases = {{"no.such.Compiler", "not found"},
        {"java.lang.Runnable", "is not a public class"},
        {"java.lang.Integer", "does not define a default constructor"},
        {"java.lang.Object", "does not define 'public static int compile"}};
    File src = source(tmp.getRoot(), "A", "");
    for (int i = 0; i < cases.length; i++) {
      Getopt2 o = new Getopt2();
      final CompilerInvoker c = new CompilerInvoker(o);
      o.grok(new String[] {"-compilerclass", cases[i][0], src.getPath()});
      // Single-element holder that lets the anonymous Runnable hand the exception back.
      final IOException[] thrown = new IOException[1];
      streams(new Runnable() {
        public void run() {
          try {
            c.compile();
          } catch (IOException e) {
            thrown[0] = e;
          }
        }
      });
      assertTrue(cases[i][0], thrown[0].getMessage().indexOf(cases[i][1]) != -1);
    }
  }

  @Test
  public void externalCompilerWithListFileAndSpacesInPaths() throws Exception {
    // A directory name with a space, a quoted compiler name and two related sources: the external
    // compile must still build both and delete the sources.
    File dir = tmp.newFolder("a b");
    File a = source(dir, "A", "B b;");
    File b = source(dir, "B", "");
    File tmpDir = new File(System.getProperty("java.io.tmpdir"));
    // The count is taken beforehand, so list files from other processes in the shared temp
    // directory do not disturb the check that none is left behind.
    int lists = countLists(tmpDir);
    Getopt2 o = new Getopt2();
    final CompilerInvoker c = new CompilerInvoker(o);
    o.grok(new String[] {"-compiler", "\"javac\"", "-J-Xmx64m", "-commentary", "-d", dir.getPath(),
        a.getPath(), b.getPath()});
    c.setNoExit(true);
    String[] printed = streams(new Runnable() {
      public void run() {
        compile(c);
      }
    });
    assertTrue(new File(dir, "A.class").exists() && new File(dir, "B.class").exists());
    assertFalse(a.exists() || b.exists());
    assertEquals(lists, countLists(tmpDir));
    // For an external compiler, -J flags are forwarded and appear in the printed command.
    assertTrue(printed[1], printed[1].indexOf("-J-Xmx64m") != -1);
  }

  /**
   * Counts entries whose names begin with compileList.
   */
  private static int countLists(File dir) {
    String[] names = dir.list();
    int n = 0;
    for (int i = 0; i < names.length; i++)
      if (names[i].startsWith("compileList")) n++;
    return n;
  }

  @Test
  public void failedCompilesCarryTheCapturedErrors() throws Exception {
    File bad = source(tmp.getRoot(), "Bad", "int x = \"s\";");
    // An empty row means no options, which takes the in-process path; both modes must throw
    // IOException with javac's message and keep the failing source.
    String[][] modes = {{"-compiler", "javac"}, {}};
    for (int i = 0; i < modes.length; i++) {
      CompilerInvoker c = new CompilerInvoker();
      c.setWantCompilerErrors(true);
      c.setNoExit(true);
      try {
        c.compile(new String[] {bad.getPath()});
        fail();
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().indexOf("incompatible types") != -1);
      }
      assertTrue(bad.exists());
    }
    // Same check with -noexit given on the command line instead of setNoExit.
    Getopt2 o = new Getopt2();
    CompilerInvoker c = new CompilerInvoker(o);
    o.grok(new String[] {"-compiler", "javac", "-noexit", bad.getPath()});
    c.setWantCompilerErrors(true);
    try {
      c.compile();
      fail();
    } catch (IOException e) {
      assertTrue(e.getMessage().indexOf("incompatible types") != -1);
    }
  }

  @Test
  public void wildcardEntriesRemoveTheirGeneratedSources() throws Exception {
    File dir = tmp.newFolder("gen");
    File stub = source(dir, "XStub", "");
    File skel = source(dir, "XSkel", "");
    File plain = source(dir, "Y", "");
    // Sources matched by a wildcard argument are deleted after compiling: *Stub.java removes
    // XStub, *Skel.java removes XSkel, and *.java removes Y.
    String[] patterns = {"*Stub.java", "*Skel.java", "*.java"};
    // Rows are cumulative, because files deleted in earlier passes are not recreated.
    File[][] removed = {{stub}, {stub, skel}, {stub, skel, plain}};
    for (int i = 0; i < patterns.length; i++) {
      Getopt2 o = new Getopt2();
      CompilerInvoker c = new CompilerInvoker(o);
      o.grok(new String[] {"-compilerclass", ExpandingCompiler.class.getName(),
          dir.getPath() + File.separator + patterns[i]});
      c.compile();
      List gone = Arrays.asList(removed[i]);
      File[] all = {stub, skel, plain};
      for (int j = 0; j < all.length; j++)
        assertEquals(patterns[i] + " " + all[j], !gone.contains(all[j]), all[j].exists());
    }
    // With -keepgenerated, wildcard matches survive the compile.
    File kept = source(dir, "Z", "");
    Getopt2 o = new Getopt2();
    CompilerInvoker c = new CompilerInvoker(o);
    o.grok(new String[] {"-compilerclass", ExpandingCompiler.class.getName(), "-keepgenerated",
        dir.getPath() + File.separator + "*.java"});
    c.compile();
    assertTrue(kept.exists());
  }

  @Test
  public void targetDirectoryExtraFlagsAndSourcepath() throws Exception {
    File src = source(tmp.getRoot(), "A", "");
    File target = tmp.newFolder("target");
    // overrideTargetDirectory must replace a -d given on the command line and supply one when none
    // was given.
    String[][] commandLines = {{"-d", tmp.newFolder("given").getPath()}, {}};
    for (int i = 0; i < commandLines.length; i++) {
      Getopt2 o = new Getopt2();
      CompilerInvoker c = new CompilerInvoker(o);
      // Room for the optional -d pair plus the three trailing arguments.
      String[] argv = new String[commandLines[i].length + 3];
      System.arraycopy(commandLines[i], 0, argv, 0, commandLines[i].length);
      argv[argv.length - 3] = "-compilerclass";
      argv[argv.length - 2] = ExpandingCompiler.class.getName();
      argv[argv.length - 1] = src.getPath();
      o.grok(argv);
      c.overrideTargetDirectory(target.getPath());
      c.setExtraCompileFlags(new String[] {"-nowarn"});
      c.setSourcepath(tmp.getRoot().getPath());
      c.compile();
      List args = Arrays.asList(ExpandingCompiler.lastArgs);
      assertEquals(args.indexOf("-d") + 1, args.indexOf(target.getPath()));
      // Only one -d may reach the compiler, so the one from the command line was replaced rather
      // than duplicated.
      assertEquals(args.lastIndexOf("-d"), args.indexOf("-d"));
      assertTrue(args.contains("-nowarn"));
      assertEquals(args.indexOf("-sourcepath") + 1, args.indexOf(tmp.getRoot().getPath()));
      assertTrue(new File(target, "A.class").exists());
      // The compile deleted the source, so the class is removed and the source rewritten before
      // the next pass.
      new File(target, "A.class").delete();
      src = source(tmp.getRoot(), "A", "");
    }
  }
}

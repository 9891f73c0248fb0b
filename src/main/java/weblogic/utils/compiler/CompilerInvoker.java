/*
 * Builds a Java compiler command line from a Getopt2 option set and runs it in one of two ways:
 * inline, by reflectively calling compile(String[], PrintWriter) on a compiler class, or as an
 * external program through Executable. The constructor registers the options, and each public
 * compile call first runs parseArguments to copy them into fields. getArgs then turns those fields
 * into the flag list for the chosen path, and the caller's file list is appended. If capture is
 * turned on, output goes to char writers that the Executable and the inline PrintWriter share, and
 * getCompilerErrors reads them back. After a successful run the listed sources are deleted unless
 * keepgenerated is set; after a failure the method throws IOException or calls System.exit,
 * depending on noexit.
 */
package weblogic.utils.compiler;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import weblogic.utils.ArrayUtils;
import weblogic.utils.Classpath;
import weblogic.utils.Executable;
import weblogic.utils.FileUtils;
import weblogic.utils.Getopt2;
import weblogic.utils.PlatformConstants;
import weblogic.utils.StackTraceUtils;
import weblogic.utils.io.ExtensionFilter;

public final class CompilerInvoker implements ICompilerInvoker {

  private static final String[] STRING_ARRAY = new String[] {};
  private static final Object[] NULL_ARGS = new Object[] {};
  private static final Class[] NULL_ARG_TYPES = new Class[] {};
  /**
   * Parameter types that invokeCompile passes to getMethod: a String[] and a PrintWriter, in that
   * order.
   */
  private static final Class[] COMPILE_ARG_TYPES = new Class[] { STRING_ARRAY
      .getClass(), PrintWriter.class };

  private static final String DEFAULT_COMPILER = "javac";
  private static final String DEFAULT_COMPILER_CLASS = "com.sun.tools.javac.Main";

  /**
   * The only option names that getArgs asks opts to rebuild as compiler flags; compiler,
   * compilerclass, commentary, keepgenerated and noexit never reach the compiler.
   */
  private static final String COMPILER_OPTS = "g,O,nowarn,nowrite,deprecation,J,classpath,source,target,d,normi";

  /**
   * Replaced as a whole by setExtraCompileFlags and appended after the rebuilt options in getArgs,
   * before any -d override.
   */
  private String[] extraCompileFlags = STRING_ARRAY;

  private String compiler;
  private String classpath;
  private String compilerclass;
  private String targetDirectory;
  private boolean verbose;
  private boolean verboseJavac;
  private boolean noexit;

  private String rootDirectory;
  private String sourcepath;

  private final Getopt2 opts;
  private CharArrayWriter outwriter;
  private CharArrayWriter errwriter;

  /**
   * Runs the external compiler; setWantCompilerErrors points its output at the capture writers.
   */
  private final Executable executable = new Executable();

  public CompilerInvoker() {
    this(new Getopt2());
  }

  public CompilerInvoker(Getopt2 opts) {
    this.opts = opts;
    initOpts();
  }

  private boolean verbose() {
    return this.verbose;
  }

  public void setExtraCompileFlags(String[] flags) {
    this.extraCompileFlags = flags;
  }

  public void setNoExit(boolean noexit) {
    this.noexit = noexit;
  }

  /**
   * Overrides the default target directory
   */
  public void overrideTargetDirectory(String directory) {
    // getArgs applies this last, so it replaces any -d value given in the options.
    this.targetDirectory = directory;
  }

  public void setSourcepath(String sourcepath) {
    this.sourcepath = sourcepath;
  }

  /**
   * Passing false does nothing, so writers created by an earlier true call stay in use.
   */
  public void setWantCompilerErrors(boolean b) {
    if (b) {
      this.outwriter = new CharArrayWriter();
      this.errwriter = new CharArrayWriter();
      this.executable.setUseCharWriter(this.outwriter, this.errwriter);
    }
  }

  /**
   * If capture was never turned on, both writers are null and the result is null. Once it is on,
   * the "\n" separator alone makes the buffer non-empty, so an empty compile still returns "\n"
   * rather than null.
   */
  public String getCompilerErrors() {
    StringBuffer buffer = new StringBuffer();
    if (this.outwriter != null)
      buffer.append(this.outwriter.toString());
    if (this.errwriter != null) {
      buffer.append("\n").append(this.errwriter.toString());
    }
    if (buffer.length() > 0)
      return buffer.toString();
    else
      return null;
  }

  /**
   * Returns true only when the first and last characters are the same quote kind, so "'javac'"
   * qualifies and "\"javac'" does not.
   */
  private static boolean quoted(String s) {
    if (s == null)
      return false;
    char quotes[] = new char[] { '\"', '\'' };
    for (int i = 0; i < quotes.length; i++) {
      if (s.charAt(0) == quotes[i] && s.charAt(s.length() - 1) == quotes[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Must run before compileMaybeExit, because that method reads every field set here. noexit takes
   * the value from setNoExit as its fallback, and verbose comes from the commentary option, not
   * from verbose.
   */
  private void parseArguments() {
    compiler = this.opts.getOption("compiler");
    classpath = this.opts.getOption("classpath", Classpath.get());
    compilerclass = this.opts.getOption("compilerclass");
    noexit = this.opts.getBooleanOption("noexit", this.noexit);
    verbose = this.opts.getBooleanOption("commentary");
    verboseJavac = this.opts.getBooleanOption("verboseJavac");

    // Strips one pair of matching quotes, e.g. "\"javac\"" becomes javac, so the first exec
    // argument is the bare program name.
    if (quoted(compiler))
      compiler = compiler.substring(1, compiler.length() - 1);

    if (this.opts.hasOption("d")) {
      rootDirectory = this.opts.getOption("d");
      rootDirectory = rootDirectory.replace('/', File.separatorChar);
    }
  }

  /**
   * Call an external compiler
   */
  private boolean execCompiler(List args, List files) throws IOException {
    // Stays true only until exec returns; execCompiler changes args, the caller's list, in place.
    boolean result = true;
    // The program name goes at index 0 so that the whole list forms a command line.
    args.add(0, compiler);

    // find out if the -classpath flag has already been set
    if (!args.contains("-classpath")) {
      // NO, so we set it here
      args.add("-classpath");
      args.add(this.classpath);
    }

    // several files are passed to the compiler through an @-list file
    File tempList = null;
    // A single file is passed directly. Two or more go into a temporary list file, one path per
    // line, named with a leading '@'.
    if (files.size() > 1) {
      // createTempFile without a directory uses java.io.tmpdir, so that directory is created first
      // if it is missing.
      File tmpDir = new File(System.getProperty("java.io.tmpdir"));
      if (!tmpDir.exists()) {
        tmpDir.mkdirs();
      }
      tempList = File.createTempFile("compileList", null);
      FileWriter writer = new FileWriter(tempList);
      for (int i = 0; i < files.size(); i++) {
        String fileStr = (String) files.get(i);
        // Paths containing spaces are written quoted, with '/' separators. The caller's list is
        // left as it is, so later cleanup finds the file.
        if (fileStr.indexOf(' ') != -1) {
          fileStr = '"' + fileStr.replace(File.separatorChar, '/') + '"';
        }
        writer.write(fileStr);
        writer.write(PlatformConstants.EOL);
      }
      writer.close();
      // The empty string makes this a String concatenation; a char added to a File is not.
      args.add('@' + "" + tempList);
    } else {
      args.addAll(files);
    }

    String[] argArray = (String[]) args.toArray(new String[args.size()]);

    try {
      result = this.executable.exec(argArray);
    } finally {
      // The list file is deleted whether exec returns or throws.
      if (tempList != null)
        tempList.delete();
    }
    return result;
  }

  /**
   * Takes args with the files already appended. Before invoking, it checks that the class is
   * public and not an interface, has a public no-argument constructor, and has a public
   * compile(String[], PrintWriter) method, each with its own error message.
   */
  private boolean invokeCompile(Class clazz, List args) throws Throwable {

    String[] argArray = (String[]) args.toArray(new String[args.size()]);
    // check for the following:
    // 1. the class is public
    // 2. the class is not an interface
    // 3. a default constructor exists

    int modifiers = clazz.getModifiers();
    if (!Modifier.isPublic(modifiers) || Modifier.isInterface(modifiers)) {
      throw new IllegalAccessException(clazz.getName()
          + " is not a public class");
    }

    // if the default constructor doesn't exist, a
    // NoSuchMethodException will be thrown
    Constructor constructor;
    try {
      constructor = clazz.getConstructor(NULL_ARG_TYPES);
    } catch (NoSuchMethodException e) {
      throw new NoSuchMethodException(clazz.getName()
          + " does not define a default constructor");
    }

    // check for 'compile(String[], java.io.PrintWriter)'
    Method method;
    try {
      method = clazz.getMethod("compile", COMPILE_ARG_TYPES);
    } catch (NoSuchMethodException e) {
      throw new NoSuchMethodException(clazz.getName()
          + " does not define 'public static int compile(String[]"
          + ", java.io.PrintWriter)'");
    }
    if (!Modifier.isPublic(method.getModifiers())) {
      throw new IllegalAccessException(clazz.getName()
          + ".compile(String[]" + "java.io.PrintWriter) must "
          + "must be a public method");
    }

    PrintWriter writer = null;
    // Compiler messages go to the capture writer when setWantCompilerErrors(true) was called, and
    // otherwise to System.err with autoflush.
    if (this.errwriter == null) {
      writer = new PrintWriter(System.err, true);
    } else {
      writer = new PrintWriter(this.errwriter, true);
    }
    Object[] compileArgs = new Object[] { argArray, writer };

    Object result;
    // A new instance is created for each call. The result must be a Number: 0 means success, and
    // any other value, such as 1, returns false.
    try {
      // create an instance and invoke compile on it
      result = method.invoke(constructor.newInstance(NULL_ARGS), compileArgs);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so that the caller receives the compiler's own exception.
      throw e.getTargetException();
    }

    int ret = ((Number) result).intValue();
    return ret == 0;
  }

  /**
   * Uses the leftover non-option arguments in opts as the file list. The call chain runs
   * parseArguments a second time, which produces the same fields.
   */
  public void compile() throws IOException {
    this.parseArguments();
    this.compile(this.opts.args());
  }

  public void compile(List list) throws IOException {
    this.parseArguments();
    this.compileMaybeExit(list);
  }

  /**
   * Copies the array into a new list, because execCompiler and the inline path change the list
   * they are given.
   */
  public void compile(String[] args) throws IOException {
    List list = new ArrayList();
    ArrayUtils.addAll(list, args);
    compile(list);
  }

  /**
   * Flag order: -verbose (from verboseJavac), then -sourcepath, then the rebuilt options, then
   * extraCompileFlags, then the target-directory override.
   */
  private List getArgs(boolean inline) {
    // Rebuild the compiler args appropriately...
    String[] opts = this.opts.asCommandArray(COMPILER_OPTS);
    List ret = new ArrayList();

    if (verboseJavac) {
      ret.add("-verbose");
    }

    if (this.sourcepath != null) {
      ret.add("-sourcepath");
      ret.add(this.sourcepath);
    }

    for (int i = 0; i < opts.length; i++) {

      // Handle inline compiler JRE args
      //
      // For a non-inline compilation we pass along both the -J
      // and the real -flag to javac, which will appropriately
      // interpret it.
      //
      // However, for an inline compilation we have to ignore
      // any -Jargs since they apply to the new JVM (which is
      // not launched for an inline compile)
      //
      if (opts[i].equals("-J")) {
        // A bare "-J" is joined with the next element, e.g. "-J" and "-Xmx512m" become
        // "-J-Xmx512m". Inline runs drop it, because no new JVM is started.
        String jarg = opts[i] + opts[++i];
        if (!inline) {
          ret.add(jarg);
        } else {
          System.out.println("[CompilerInvoker] Ignoring " + jarg
              + " as this is an inline compilation");
        }
      } else if (opts[i].startsWith("-J")) {
        if (!inline) {
          ret.add(opts[i]);
        } else {
          System.out
              .println("[CompilerInvoker] Ignoring the option '" + opts[i]
              + "' as this is an inline compilation");
        }
      } else {
        ret.add(opts[i]);
      }
    }

    // always add in any extra compile flags.
    ArrayUtils.addAll(ret, this.extraCompileFlags);

    if (this.targetDirectory != null) {
      // Replaces only the value after the first "-d": ["-d","out"] with target "build" becomes
      // ["-d","build"]. If there is no "-d", the pair is appended.
      int pos = ret.indexOf("-d");
      if (pos >= 0) {
        // the user specified one
        ret.set(pos + 1, this.targetDirectory);
      } else {
        ret.add("-d");
        ret.add(this.targetDirectory);
      }
    }

    return ret;
  }

  /**
   * The inline path wins whenever compilerclass is non-null, even if compiler was also given.
   */
  private void compileMaybeExit(List list) throws IOException {
    boolean status = true;

    // If neither is set, the inline path falls back to com.sun.tools.javac.Main.
    if (compiler == null && compilerclass == null) {
      compilerclass = DEFAULT_COMPILER_CLASS;
    }

    if (compilerclass != null) {
      List ret = this.getArgs(true);

      if (this.verbose) {
        System.err.println("About to compile with arguments:");
        for (Iterator it = ret.iterator(); it.hasNext();)
          System.err.print(it.next() + " ");
        System.err.println();
      }

      Class clazz;
      try {
        // The class is loaded by Class.forName from this class's loader; if it is not found, the
        // error is printed and then rethrown as an IOException.
        clazz = Class.forName(compilerclass);
      } catch (ClassNotFoundException e) {
        System.err.println("Compiler class: '" + compilerclass
            + "', not found");
        throw new IOException("Compiler class: '" + compilerclass
            + "', not found " + e);
      }
      // The files go after all flags, so an option cannot consume a file name as its value.
      ret.addAll(list);
      try {
        if (this.verbose) {
          System.err.println("Compiling inline");
        }
        status = invokeCompile(clazz, ret);
      } catch (Throwable t) {
        // Every Throwable, including the access and missing-method errors from invokeCompile,
        // becomes an IOException that carries the stack trace as text.
        throw new IOException("Compilation error "
            + StackTraceUtils.throwable2StackTrace(t));
      }
    } else {
      List ret = this.getArgs(false);

      if (this.verbose) {
        System.err.println("About to compile with arguments:");
        for (Iterator it = ret.iterator(); it.hasNext();)
          System.err.print(it.next() + " ");
        System.err.println();
      }

      if (this.verbose) {
        System.err.println("Exec'ing compiler");
      }
      // The external path leaves the file list separate, because execCompiler may write it to a
      // list file.
      status = execCompiler(ret, list);
    }

    if (status) {
      // Cleanup treats every entry in the file list as a generated source and runs only after
      // success, so sources are kept for inspection when compilation fails.
      if (!this.opts.hasOption("keepgenerated")) {
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
          String path = (String) iterator.next();
          // The plain "*.java" suffix is tested first. It does not match "*Stub.java" or
          // "*Skel.java", whose '*' is not right before ".java", so those take their own branches.
          if (path.endsWith("*.java")) {
            FileUtils.remove(new File(path.substring(0, path.indexOf("*.java"))),
                new ExtensionFilter("java"));
          } else if (path.endsWith("*Stub.java")) {
            FileUtils.remove(new File(path.substring(0, path
                .indexOf("*Stub.java"))), new FileFilter() {
              public boolean accept(File pathname) {
                return pathname.getName().endsWith("Stub.java");
              }
            });
          } else if (path.endsWith("*Skel.java")) {
            FileUtils.remove(new File(path.substring(0, path
                .indexOf("*Skel.java"))), new FileFilter() {
              public boolean accept(File pathname) {
                return pathname.getName().endsWith("Skel.java");
              }
            });
          } else {
            // A plain path is deleted only if it exists, so a missing entry is skipped quietly.
            File file = new File(path);
            if (file.exists()) {
              if (this.verbose()) {
                System.out.println("Deleting: '" + file.getAbsolutePath()
                    + "'");
              }
              file.delete();
            }
          }
        }
      }
    } else {
      // The message includes getCompilerErrors, which is null when capture was never turned on.
      if (noexit) {
        throw new IOException("Compiler failed executable.exec: "
            + getCompilerErrors());
      } else {
        System.out.println("Exec failed .. exiting");
        System.exit(1);
      }
    }
  }

  /**
   * Called once from each constructor, so these names exist in opts before any parse; the same
   * Getopt2 may be shared with the caller.
   */
  private void initOpts() {

    Getopt2 jopts = getJopts();

    this.opts.addFlag("keepgenerated",
        "Keep the generated .java files.");
    this.opts.addFlag("noexit",
        "Throw an exception on failure rather than calling System.exit()");
    this.opts.addFlag("commentary", "Emit commentary.");

    this.opts.addOption("compiler", DEFAULT_COMPILER,
        "Java compiler to exec.  If not specified, the "
            + "-compilerclass option will be used.");
    this.opts.addOption("compilerclass", DEFAULT_COMPILER_CLASS,
        "Compiler class to invoke.");

    this.opts.addFlag("g", "Compile debugging info into class file.");
    this.opts.addFlag("O", "Compile with optimization on.");
    this.opts.addFlag("nowarn", "Compile without warnings.");
    this.opts.addFlag("verbose", "Compile with verbose output.");
    this.opts.addFlag("verboseJavac", "Enable Java compiler verbose output.");
    this.opts.addFlag("nowrite", "Don't generate .class files.");
    this.opts.addFlag("deprecation", "Warn about deprecated calls.");
    this.opts.addFlag("normi", "Passed through to Symantec's sj.");

    this.opts.addOption("classpath", "path", "Classpath to use.");
    this.opts.addOption("source", "source", "Source version.");
    this.opts.addOption("target", "target", "Target version.");
    this.opts.addOption("d", "dir", "Target (top-level) " + "directory.");
    // Values after -J are parsed against the runtime option set from getJopts, not against the
    // compiler options.
    this.opts.addSubOpt("J", jopts, "Flags passed through to java" + " runtime.");
  }

  // get legal Java command line opts

  private static Getopt2 getJopts() {
    // A separate parser that lists the Java runtime flags accepted after -J; its classpath, source
    // and target are independent of the outer options.
    Getopt2 opts = new Getopt2();
    opts.addFlag("help", "print out this message");
    opts.addFlag("version", "print out the build version");
    opts.addFlag("verbose", "turn on verbose mode");
    opts.addAlias("v", "verbose");
    opts.addFlag("debug", "enable remote JAVA debugging");
    opts.addFlag("noasyncgc", "don't allow asynchronous garbage collection");
    opts.addFlag("verbosegc",
        "print a message when garbage collection occurs");
    opts.addFlag("noclassgc", "disable class garbage collection");
    opts.addArgFlag("ss", "number",
        "set the maximum native stack size for any thread");
    opts.addArgFlag("oss", "number",
        "set the maximum Java stack size for any thread");
    opts.addArgFlag("ms", "number", "set the initial Java heap size");
    opts.addArgFlag("mx", "number", "set the maximum Java heap size");
    opts.addArgFlag("Xss", "number",
        "set the maximum native stack size for any thread");
    opts.addArgFlag("Xoss", "number",
        "set the maximum Java stack size for any thread");
    opts.addArgFlag("Xms", "number", "set the initial Java heap size");
    opts.addArgFlag("Xmx", "number", "set the maximum Java heap size");
    opts.addArgFlag("XX:MaxPermSize=", "number",
        "set the maximum Perm Size");
    opts.addOption("classpath", "directories separated by semicolons",
        "list directories in which to look for classes");
    opts.addOption("source", "source version", "source version");
    opts.addOption("target", "target version", "target version");
    opts.addArgFlag("prof", "file",
        "output profiling data to .\\java.prof" + " or .\\< file>");
    opts.addFlag("verify", "verify all classes when read in");
    opts.addFlag("verifyremote", "verify classes read in over the network"
        + " [default]");
    opts.addFlag("noverify", "do not verify any class");
    opts.addFlag("nojit", "disable JIT compiler");
    return opts;
  }

  /**
   * Every argument goes straight to compile(String[]) as a file; none of them is parsed as an
   * option on this path.
   */
  public static void main(String[] args) throws IOException {
    CompilerInvoker compiler = new CompilerInvoker();
    compiler.compile(args);
  }

}

package weblogic.utils.compiler;

import java.lang.reflect.Method;

import weblogic.utils.Getopt2;

/**
 * <p>
 * Abstract class for creating command-line tools.
 * This base class will automatically process a standard set
 * of arguments, using the <code>weblogic.utils.Getopt2</code>
 * class.  To create a new command-line tool, derive
 * from this base class and implement the abstract methods
 * <code>prepare()</code> and <code>runBody()</code>.
 * </p>
 *
 * <p>The following options are defined by default:
 * <ul>
 * <li><code>-help</code> - (0 ar)  Show usage and exit.
 * <li><code>-advanced</code> - (0 ar) Show usage of advanced options and exit
 * (only present when advanced options exist).
 * <li><code>-version</code> - (0 ar) Show version and exit.
 * <li><code>-noexit</code> - (0 ar) Throw an exception instead of exiting
 * </ul>
 * </p>
 */

public abstract class Tool {

  // String used for docs
  private String name = getClass().getName();
  private String[] m_args;

  protected Getopt2 opts;
  private boolean requireExtraArgs;
  private boolean showStackTrace;
  /** Marks where the server side stack trace starts in a message. */
  public static final String START_SERVER_SIDE_STACK = "\nStart server side stack trace:\n";

  /**
   * <p>Create a tool and initialize for argument processing.
   * At a bare minimum, all of the callers of this constructor
   * should have a call to super() at the beginning of their
   * constructor.
   * </p>
   */
  public Tool() {
    this(null);
  }

  public Tool(String[] args) {
    m_args = args;
    opts = new Getopt2();
    // Stack traces are shown by default; subclasses can turn this off to print only messages.
    setShowStackTrace(true);

    // fail on unrecognized opts
    opts.setFailOnUnrecognizedOpts(true);

    opts.addFlag("help", "Print the standard usage message.");
    opts.addFlag("version", "Print version information.");
    opts.addFlag("noexit", "Throw an exception instead " + "of System.exit()ing.");
    opts.markPrivate("noexit");
  }

  /**
   * <p>The documentation label for this class.
   * By default this is the classname,
   * but you can change it with this method.</p>
   */
  public void setUsageName(String name) {
    this.name = name;
  }

  /**
   * Reports the error and ends the JVM with status 1, except under -noexit, where e is rethrown
   * unchanged. The cause's message is preferred over e's own message. IllegalArgumentException
   * also prints usage.
   */
  private void exitWithError(Exception e, boolean advanced) throws Exception {

    // just throw the error if we are doing a test run (ie "-noexit" flag)
    if (opts.hasOption("noexit")) throw e;

    Throwable t = e.getCause();
    String msg;
    if (t == null)
      msg = e.getMessage();
    else
      msg = t.getMessage();

    // -help and -advanced arrive here as IllegalArgumentException with an empty message. The empty
    // message prints a blank line after the usage text.
    if (e instanceof IllegalArgumentException)
      opts.usageError(name, advanced);
    if (msg != null) {
      // the presence of START_SERVER_SIDE_STACK indicates we need to
      // strip the server side stack.
      if (!showStackTrace) {
        msg = stripStackTrace(msg);
      }
      System.err.println(msg);
    } else if (showStackTrace) {
      e.printStackTrace();
    }
    System.exit(1);
  }

  public String stripStackTrace(Throwable t) {
    return stripStackTrace(t.getMessage());
  }

  /**
   * Keeps only the text before the START_SERVER_SIDE_STACK marker. Text without the marker is
   * returned as is.
   */
  public String stripStackTrace(String stackTrace) {
    int idx = stackTrace.indexOf(START_SERVER_SIDE_STACK);
    if (idx != -1)
      return stackTrace.substring(0, idx);
    return stackTrace;
  }

  /**
   * Set whether this tool requires extra args.  If <code>true</code>
   * then the <code>Tool</code> will print an error and usage if
   * there aren't any command-line arguments leftover from the
   * options processing.
   */
  public void setRequireExtraArgs(boolean require) {
    requireExtraArgs = require;
  }

  /**
   * Test whether this tool requires extra args.
   */
  public boolean getRequireExtraArgs() {
    return requireExtraArgs;
  }

  public void setShowStackTrace(boolean showStackTrace) {
    this.showStackTrace = showStackTrace;
  }

  public boolean getShowStackTraace() {
    return this.showStackTrace;
  }

  /**
   * Process the command-line arguments given to the constructor.
   *
   * <p>If any errors are found, then the Tool will exit with
   * an error message.
   * </p>
   *
   */
  public void run() throws Exception {
    run(m_args);
  }

  /**
   * Order matters. prepare() must add its options before grok parses argv, and "advanced" is
   * registered only when advanced options exist.
   */
  public void run(String[] argv) throws Exception {
    try {

      // call an opportunity for derived classes
      // to add options to the Getopt object
      prepare();

      if (opts.hasAdvancedOptions()) {
        opts.addFlag("advanced", "Print advanced usage options.");
      }
      opts.grok(argv);

      if (opts.hasOption("version")) {
        // the version class is looked up reflectively
        try {
          // Looked up by name so this class compiles without the version class. Any failure prints
          // "version unknown", and the JVM exits with status 0 either way.
          Class clazz = Class.forName("weblogic.version");
          Method m = clazz.getMethod("getBuildVersion", (Class[]) null);

          Object res = m.invoke(null, (Object[]) null);
          System.out.println(name + " version " + res);
        } catch (Exception e) {
          System.out.println(name + " version unknown");
        }
        System.exit(0);
      }
      if (opts.hasOption("help")) {
        this.exitWithError(new IllegalArgumentException(""), false);
      }
      if (opts.hasOption("advanced")) {
        this.exitWithError(new IllegalArgumentException(""), true);
      }
      // An empty remainder fails only when extra arguments are required. The message tells
      // options-only input apart from no input at all.
      if (opts.args().length == 0 && requireExtraArgs) {
        if (opts.hasOptions()) {
          this.exitWithError(new IllegalArgumentException(
              "Only options were given, additional arguments are required."),
              false);
        } else {
          this.exitWithError(new IllegalArgumentException(
              "No arguments were given, there is nothing to do."), false);
        }
      }
      runBody();
      // we can force a noexit even on success by setting it as an option
      if (this.opts.hasOption("noexit")) return;
      System.exit(0);
    } catch (IllegalArgumentException e) {
      this.exitWithError(e, false);
    } catch (Exception e) {
      this.exitWithError(e, false);
    }
  }

  /**
   * <p>This is where the derived class gets a chance to add
   * options.
   * </p>
   */
  public abstract void prepare() throws Exception;

  /**
   * <p>This is the method that contains a derived class's logic.
   * This is called after all of the arguments have been processed.
   * </p>
   * <p>When this method returns normally, the <code>Tool</code>
   * will exit with a zero return code. When an exception is thrown,
   * usually due to bad user command-line input, the <code>Tool</code>
   * will catch the Exception, print an error message, and exit with
   * a non-zero return code.
   * </p>
   */
  public abstract void runBody() throws Exception;
}

package weblogic.utils.compiler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import weblogic.utils.BadOptionException;
import weblogic.utils.CharUtils;
import weblogic.utils.Getopt2;
import weblogic.utils.PlatformConstants;

/**
 *
 * <p>The generate() method will call your outputs() method.
 * The outputs() method will return an object that implements
 * the Enumeration interface.  In this Enumeration, you will
 * provide what outputs to generate.</p>
 */
public abstract class CodeGenerator implements PlatformConstants {

  private final static boolean debug = false;
  private final static boolean verbose = false;

  private Getopt2 opts = null;
  protected boolean verboseCodegen; // option from opts
  private CodeGenerator.Output currentOutput;
  private String encoding = null;
  protected String targetDirectory= null;
  protected boolean CheckValidChar = true;

  protected ICompilerFactory compilerFactory = null;

  public static final String NON_WORD_CHARS = "@.,();:[]=+-*/\" \r\n\t'";


  //----------------------------- Constructors ----------------------------------
  /**
   * Constructs a code generator using a new Getopt2 instance
   */
  public CodeGenerator() {
    this( new Getopt2() );
  }


  /**
   * Constructs a code generator with the given options.  It adds the '-d' flag
   * to the getopt object.
   *
   * @param getopt the current command line options from another tool
   */
  public CodeGenerator(Getopt2 getopt) {
    opts = getopt;
    // Registering -d here is what lets setRootDirectoryName() and getRootDirectoryName() work on
    // whatever Getopt2 is passed in.
    opts.addOption("d", "dir",  "Target (top-level) directory for compilation.");
    opts.addFlag("verboseCodegen", "Emit debugging output during codegen.");
    opts.markPrivate("verboseCodegen");
  }


  //-------------------------- Subclasses override methods ----------------------
  /**
   * Subclasses should override this method to deal with any options that
   * were found on the command line which were unique to that codegen.
   *
   * @param opts the current command line arguments
   */
  protected void extractOptionValues(Getopt2 opts) {}

  /**
   * Subclasses must override this method if
   * they call generate(List) or generate(Object).
   *
   * @param objects the input passed to generate()
   * @exception Exception for arbitrary reasons
   */
  protected Enumeration outputs(List objects) throws Exception { return null; }

  /**
   * Subclasses must override this method to return the Output instances
   * that generate() will create code for.
   *
   * @param objects the input passed to generate()
   * @exception Exception for arbitrary reasons
   */
  protected Enumeration outputs(Object[] objects) throws Exception { return null; }

  /**
   * Subclasses can override this method to handle stuff that needs
   * to be done before code generation begins for the current output.
   *
   * @param currentOutput The Output that is about to be generated.
   * @exception Exception for arbitrary reasons
   */
  protected void prepare(Output currentOutput) throws Exception {
    // generate() sets currentOutput before calling this, so overrides need not call super.
    this.currentOutput = currentOutput;
  }

  /**
   * Subclasses can override this method to handle stuff that needs
   * to be done after code generation finishes for the current output.
   *
   * @exception Exception for arbitrary reasons
   */
  protected void cleanup() throws Exception {}


  //------------------- Basics for subclasses to run and use -------------------
  /**
   * Generate the source code.
   *
   * @see #generate(List)
   * @return an array of source code generated
   * @exception Exception for arbitrary reasons
   */
  public final String[] generate() throws Exception {
    // The result must be a String[], so this call goes to the array overload with the command-line
    // arguments.
    return generate(opts.args());
  }


  /**
   * Generate the source code.
   *
   * @see #generate(List)
   * @param input A singular source of input
   * @return a list of source code generated
   * @exception Exception for arbitrary reasons
   */
  public final List generate(Object input) throws Exception {
    List l = new ArrayList();
    l.add(input);
    return generate(l);
  }


  /**
   * Generate the source code.
   *
   * @see #generate(List)
   * @param input An Object to be passed to outputs() to produce an array generation targets.
   * @return a list of source code generated
   * @exception Exception for arbitrary reasons
   */
  public final List generate(List input) throws Exception {
    // Options are read on every call, and before outputs(), so extractOptionValues() overrides can
    // shape what outputs() returns.
    this.verboseCodegen = opts.hasOption("verboseCodegen");
    extractOptionValues(opts);
    List retList = new ArrayList();

    Enumeration outputs = outputs(input);
    while (outputs.hasMoreElements()) {
      //******* Throw our own exception if user didn't return correctly
      Object unknown = null;
      Output output  = null;
      try {
        unknown  = outputs.nextElement();
        output = (Output)unknown;
      } catch (ClassCastException e) {
        throw new BadOutputException("outputs() returned a "+unknown.getClass().getName()+
                                     " instead of an Output.");
      }
      //*******
      this.currentOutput = output;
      // prepare() and cleanup() bracket each output. An exception in between skips cleanup() for
      // that output.
      prepare(output);
      retList.add(generateCode(output));
      // Each output's generated file comes first, followed by the extra files it declared, in the
      // order they were declared.
      retList.addAll(output.getExtraOutputFiles());
      cleanup();
    }

    return retList;
  }


  /**
   * Generate the source code for the Objects passed in.
   *
   * @see #generate(List)
   * @param input An array of objects to be passed to outputs() to produce an array of generation targets.
   * @return an array of source code generated
   * @exception Exception for arbitrary reasons
   */
  public final String[] generate(Object[] input) throws Exception {
    this.verboseCodegen = opts.hasOption("verboseCodegen");
    extractOptionValues(opts);
    List sources = new ArrayList();
    Enumeration outputs = outputs(input);
    // A null enumeration from outputs() makes this method return null, not an empty array.
    if (outputs == null) return null;

    while (outputs.hasMoreElements()) {
      //******* Throw our own exception if user didn't return correctly
      Object unknown = null;
      Output output  = null;
      try {
        unknown  = outputs.nextElement();
        output = (Output)unknown;
      } catch (ClassCastException e) {
        throw new BadOutputException("outputs() returned a "+unknown.getClass().getName()+
                                     " instead of an Output.");
      }
      //*******
      this.currentOutput = output;
      prepare(output);
      sources.add(generateCode(output));

      sources.addAll(output.getExtraOutputFiles());

      cleanup();
    }

    return (String[])sources.toArray(new String[sources.size()]);
  }


  /**
   * Generates the stubs that conform to the passed in template.
   *
   * @param currentOutput A command to generate some code
   * @return the absolute path of the generated file
   * @exception IOException If something went wrong while reading the production rule
   * @exception CodeGenerationException If something went wrong while parsing the template
   */
  public final String generateCode(CodeGenerator.Output currentOutput)
                            throws IOException, CodeGenerationException
  {
    if (verboseCodegen) System.out.println("Generating code for "+currentOutput.getOutputFile());

    /* Process template file(s) */
    this.productionRules = new Hashtable();
    processTemplate(productionRules, currentOutput, currentOutput.getTemplate());
    String[] templs = currentOutput.getExtraTemplates();
    for (int i = 0; i < templs.length; i++) {
      processTemplate(productionRules, currentOutput, templs[i]);
    }

    // Template output paths use '/', which is converted to the platform separator before the
    // package directories are added.
    File tmpOutFile = targetFile(currentOutput.getOutputFile().replace('/',File.separatorChar),
                                 currentOutput.getPackage());
    if (verboseCodegen) System.out.println("Output file:  "+tmpOutFile.getAbsolutePath());
    ensureDir(tmpOutFile);

    /* Find main production rule and start parsing */
    String s = this.parse((String)productionRules.get("main"));
    PrintWriter out = makeOutputStream(tmpOutFile);
    // if unicode escaping is requested
    if(CheckValidChar)
      out.print(CharUtils.unicodeEscapeInvalidChars(s, encoding));
    else
     out.print(s);
    out.close();

    return tmpOutFile.getAbsolutePath();
  }

  protected Writer makeWriter(File tmpOutFile) throws IOException
  {
    // The default factory is created only on first use, so a factory passed to
    // setCompilerFactory() beforehand is kept.
    if(null==compilerFactory)
    {
      compilerFactory = new DefaultCompilerFactory();
    }
    return compilerFactory.makeWriter(tmpOutFile);
  }
  
  
  /**
   * Makes a print writer where output can be written.
   * <p>Use this method if you don't care about indenting your output.
   * See {@link #makeIndentingOutputStream} for an alternate method.
   *
   * @param o The file to be written.
   * @return A print writer where output can be written.
   */
  protected PrintWriter makeOutputStream(File o) throws IOException {
    return new PrintWriter(makeWriter(o));
  }


  /**
   * Makes a print writer where output can be written.  An indenting
   * output stream is used to help indenting output.
   *
   * @see  IndentingWriter
   * @param o The file to be written.
   * @return A print writer where output can be written.
   */
  protected PrintWriter makeIndentingOutputStream(File o) throws IOException {
    Writer ow = makeWriter(o);
    IndentingWriter iout = new IndentingWriter(ow, 2);
    return new PrintWriter(iout);
  }


  //----------------------- Utility methods for subclasses -----------------------

  /**
   * Install a resource file into a different place than it is.
   *
   * <p>This method compares the canonical pathname of the target location with
   * the canonical pathname of the current file location.  If they are not the
   * same, then a copy is made of targetResource in the new location.
   *
   * @param targetResource The File where the resource is now installed
   * @param pkg The package that it is to be copied to
   * @return The File of the new location
   */
  public File installResource(File targetResource, String pkg)
    throws IOException
  {
    File destFile = targetFile(targetResource.getName(), pkg);
    // Copying a file onto itself is avoided because the FileWriter would truncate the source
    // before it was read.
    if (destFile.getCanonicalPath().equals(targetResource.getCanonicalPath()))
      return targetResource;

    ensureDir(destFile);
    Writer out = new BufferedWriter(new FileWriter(destFile));
    char[] chars = getFileChars(targetResource);
    if (chars != null)
      out.write(chars);
    out.flush();
    out.close();
    return destFile;
  }


  /**
   * Reads the characters of the given file, or returns null if it is empty.
   */
  public static char[] getFileChars(File sourceFile) throws IOException {
    FileInputStream is    = new FileInputStream(sourceFile);
    char[]          cResp = null;
    int             len    = is.available();
    InputStreamReader rd = new InputStreamReader(is);

    // Returns null rather than an empty array when available() reports zero bytes.
    if (len > 0) {
      CharArrayWriter chars = new CharArrayWriter(len);
      char[] buf = new char[len];
      for (int n; (n = rd.read(buf)) != -1;)
        chars.write(buf, 0, n);
      cResp = chars.toCharArray();
    }

    is.close();
    return  (cResp);
  }


  /**
   * Call this method to change the target directory.  This directory
   * name is a low-priority name because it will not be used if
   * files are installed with absolute paths or if an override
   * (using the setTargetDirectory() method) is in use.
   *
   * @param directoryName The new top-most directory name for the target
   */
  public void setRootDirectoryName(String directoryName) {
    try {
      // The constructor always registers "d", so a BadOptionException here is treated as an
      // assertion failure.
      opts.setOption("d", directoryName);
    } catch (BadOptionException boe) {
      throw new weblogic.utils.AssertionError(boe);
    }
  }


  /**
   * Returns the value of the '-d' option.
   *
   * @see #setRootDirectoryName
   * @return a String representing the value of the option.
   */
  public String getRootDirectoryName() {
    return opts.getOption("d");
  }


  /**
   * Returns the path to where a file will be installed.
   * The package name is prefixed first, then the directory
   * structure is built on top of that.  The default path name
   * is the directory where the installed files are to be placed.
   * Depending upon the platform, alternate path name separators are used.
   *
   * @see weblogic.utils.compiler.CodeGenerator#setRootDirectoryName
   * @param path The full path how the file appears without the root or package
   * @param pkg The package name of the file to be installed
   * @return The File of the new location
   */
  public File targetFile(String path, String pkg) {
    // case 2:  If already an absolute path, then we can't alter it
    // case 3:  If no root prefix given, then we can't alter it
    // case 4:  If only package name is given, return package name under root

    File destFile = new File(path);
    // Only an absolute path equals its own absolute form. Such a path is returned as it is,
    // ignoring the package and both root settings.
    if (destFile.getAbsolutePath().equals(path))
      return destFile;               // case 2

    String rootDir = getRootDirectoryName();
    // Without -d, the relative path is used as given, and neither the package nor
    // setTargetDirectory() is applied.
    if (rootDir == null)
      return new File(path==null?".":path); // case 3

    // From here the root is the setTargetDirectory() value if one is set, otherwise -d. For
    // example, path "Foo.java", package "a.b" and -d "out" give out/a/b/Foo.java.
    rootDir = rootDirectory();
    destFile  = new File(rootDir);

    // Here we're using the rootDir for a base
    destFile = (pkg == null? destFile:
               new File(destFile,pkg.replace('.',File.separatorChar)));

    if (path==null) return destFile;   // case 4

    return new File(destFile, path);
  }


  /**
   * The root directory if '-d' or setRootDirectoryName() was used,
   * overridden by setTargetDirectory().  Defaults to ".".
   *
   * @see weblogic.utils.compiler.CodeGenerator#targetFile
   * @return the path name of the destination root directory
   */
  public String rootDirectory() {
    // The priority is setTargetDirectory(), then -d, then ".".
    if (this.targetDirectory != null) return this.targetDirectory;
    String rootDir = getRootDirectoryName();
    if (rootDir == null) {
      rootDir = ".";
    }
    return rootDir;
  }


  /**
   * This method is used to override any stated -d to move the files instead.
   *
   * @param dir The new root directory to use when a relative path name is detected.
   */
  public void setTargetDirectory(String dir) {
    this.targetDirectory = dir;
  }

  /**
   * This method is used to change the encoding of the output file.
   */
  public void setEncoding(String enc) {
    this.encoding = enc;
  }


  /**
   * Creates the parent directories of the given file if they don't
   * exist yet.  This is useful for building the directory path to an
   * output file without first having to check if the path already exists.
   *
   * @param sourceFile The file whose parent directories are to be created
   */
  public static void ensureDir(File sourceFile) {
    String name = sourceFile.getParent();
    if (name != null) {
      File f = new File(name);
      // A missing parent is created together with all its ancestors. A path without a parent is
      // left alone.
      if (!f.exists()) {
        f.mkdirs();
      }
    }
  }



  //--------------------- Now the actual "smarts" of it all ------------

  private Hashtable productionRules;
  /**
   * Parse the given string using the default set of delimiters.
   *
   * @see	#NON_WORD_CHARS
   * @param template The template to be parsed
   * @exception CodeGenerationException If something goes wrong in the parse
   */
  public String parse(String template) throws CodeGenerationException{
    return parse(template,NON_WORD_CHARS);
  }


  /**
   * Parse the string with the supplied delimiters
   * @param template The template to be parsed
   * @param wordChars The delimiters used to split the template into tokens
   * @exception CodeGenerationException If something goes wrong in the parse
   */
  public String parse(String template, String wordChars)
    throws CodeGenerationException{
    /* Each token is examined by its first character: '@' starts a method
    or rule invocation, line breaks are normalized to EOL, everything else
    is copied as is. */
    int line = 1;
    StringBuffer accum = new StringBuffer(256);
    StringTokenizer tokenizer = new StringTokenizer(template, wordChars, true);
    String methodName = null;
    String token = null;
    char st = '\0';


    if (!tokenizer.hasMoreTokens())
      throw new Error("Template has no tokens.");
    token = tokenizer.nextToken();

    try {
      while (true) {
        // The tokenizer returns each delimiter as its own token, so a token's first character
        // tells a delimiter from a word. '@' starts an invocation, '\n' or '\r' starts a line
        // break, and anything else is copied. Because '.' and '(' are delimiters too, "@foo.bar"
        // invokes foo and copies ".bar" as text.
        st = token.charAt(0);
        switch (st) {
        case '@':
          // The word after '@' is the name to invoke. A lone '@' at the very end makes nextToken
          // throw, which the outer catch turns into a CodeGenerationException.
          methodName = tokenizer.nextToken();
          processAt(methodName, accum, line);
          break;

        // A line break reads one token ahead and ends with continue, which skips the read at the
        // bottom of the loop because token already holds the next token. "\r\n" or "\n\r" yields
        // one EOL. "\n\n" leaves the second break in token, so it is handled again and yields two.
        case '\n':
        case '\r':
          try {
            token = tokenizer.nextToken();
            char nextChar = token.charAt(0);
            switch (nextChar) {
            case '@':
              accum.append(EOL);
              ++line;
              processAt(tokenizer.nextToken(), accum, line);
              token = tokenizer.nextToken();
              continue;
            case '\n':
            case '\r':
              // Combine the '\n' and '\r' in case it's a Windows template
              if (nextChar != st) token = tokenizer.nextToken();
              accum.append(EOL);
              ++line;
              continue;
            }
            accum.append(EOL);
            ++line;
            continue;
          } catch (NoSuchElementException e) {
            accum.append(EOL);
            break;
          }

        default:
          accum.append(token);
          break;
        }

        if (!tokenizer.hasMoreTokens()) break;
        token = tokenizer.nextToken();
      }
    } catch (CodeGenerationException cge) {
      throw cge;
    } catch (Exception e) {
      throw new CodeGenerationException(e);
    }
    return accum.toString();
  }


  private void processAt(String name, StringBuffer accum, int line)
    throws CodeGenerationException {
    Method m = null;
    // "@@" arrives here as the name "@", because '@' is itself a delimiter, and produces one
    // literal '@'.
    if (name.equals("@")) {
      accum.append("@");
      return;
    } else {
      try {
        if (verboseCodegen) System.out.println("Invoking "+name);
        // A public no-arg method, inherited ones included, wins over a production rule of the same
        // name. The rule is looked up only when no such method exists.
        m = this.getClass().getMethod(name, (Class[])null);
      } catch( NoSuchMethodException n) {
        String rule = (String)productionRules.get(name);
        if (rule  != null) {
          // Rule text is parsed with the default delimiters, not the caller's wordChars, and its
          // line count starts again at 1.
          rule = parse(rule);
          if (verboseCodegen) System.out.println("Adding '"+rule+"'");
          accum.append(rule);
          return;
        } else {
          throw new CodeGenerationException("Neither method nor production rule found for '"+
                                            name + "' in " + currentOutput.getTemplate() +
                                            " at line " + line);
        }
      }

      try {
        Object o = m.invoke(this, (Object[])null);

        // A null result is an error rather than appended text. Any other result is appended
        // through toString().
        if (o == null) {
          throw new CodeGenerationException("res == null with m = "+m.getName());
        }

        String s = o.toString();
        if (verboseCodegen) System.out.println("Adding '"+s+"'");
        accum.append(s);
      } catch (InvocationTargetException it) {
        Throwable t = it.getTargetException();
        String errorMsg = "Exception: '"+t+"' while trying to invoke: "+m.getName()+
                          " at line " + line;

        // This is an exact class match, so subclasses of CodeGenerationException are wrapped with
        // the method name and line instead of being rethrown as they are.
        if (t.getClass().equals(CodeGenerationException.class))
          throw (CodeGenerationException)t;
        else
          throw new CodeGenerationException(errorMsg,t);
      } catch (IllegalAccessException iae) {
        throw new CodeGenerationException(iae);
      }
    }
  }



  protected void processTemplate(Hashtable hashtable, String templateName)
    throws IOException, CodeGenerationException
  {
    // getClass() is the runtime subclass, so a relative template name resolves against that
    // subclass's package before the context class loader is tried.
    InputStream prodInput = getClass().getResourceAsStream(templateName);
    if (prodInput == null) {
      // Also try to load the resource via the context class loader
      prodInput = Thread.currentThread().getContextClassLoader().getResourceAsStream(templateName);
    }
    processTemplate(hashtable, prodInput, templateName);
  }

  protected void processTemplate(Hashtable hashtable, Output output, String templateName)
    throws IOException, CodeGenerationException
  {
    processTemplate(hashtable, output.getTemplateStream(templateName), templateName);
  }

  private void processTemplate(Hashtable hashtable, InputStream prodInput, String templateName)
    throws IOException, CodeGenerationException
  {

    // A template that neither loader found ends here as a FileNotFoundException.
    if (prodInput == null)
      throw new FileNotFoundException("Production rule file '"+templateName+"' not found.");

    if (verboseCodegen) System.out.println("Processing template "+templateName);
    BufferedReader reader = new BufferedReader(new InputStreamReader(prodInput));
    try {
      processProductionRules(reader, hashtable);
    } finally {
      reader.close();
    }
  }


  protected void processProductionRules(BufferedReader reader, Hashtable currentRules)
    throws IOException, CodeGenerationException
  {
    String line = null;
    String  ruleName = null;
    StringBuffer currentTemplate = null;
    // Lines outside start/end markers are dropped. The end check runs first, so the end marker
    // line is not stored. The start check runs last, so the start marker line is not stored
    // either. Every stored line ends in "\n" whatever the file's own line endings are.
    while ((line = reader.readLine()) != null) {
      /* case 1: end of a rule, so store it */
      if (line.startsWith("@end rule: ")) {
        String s1 = getRuleName(line);
        // The rule is stored under the name on the end line, not the one on the start line. All
        // templates for one output share this table, so a name repeated in the same template or in
        // another one throws.
        Object prev = currentRules.put(s1, currentTemplate.toString());
        if (prev != null) throw new CodeGenerationException("Rule '"+s1+"' already defined.");
        currentTemplate = null;
        ruleName        = null;
      }

      /* case 2: inside rule: add line to template */
      if (ruleName != null) {
        currentTemplate.append(line+"\n");
      }

      /* case 3: start of a rule */
      if (line.startsWith("@start rule: ")) {
        ruleName = getRuleName(line);
        currentTemplate = new StringBuffer(512);
      }
    }

    if (verboseCodegen) {
      System.out.println();
      for (Enumeration e = currentRules.keys(); e.hasMoreElements();) {
        String rule = (String)e.nextElement();
        System.out.println("Found rule "+rule);
      }
    }

  }


  protected String getRuleName(String line) {
    StringTokenizer tokenizer = new StringTokenizer(line, " ");
    String name;

    try {
      name = tokenizer.nextToken();
      name = tokenizer.nextToken();
      name = tokenizer.nextToken();
    } catch (Exception e) {
      throw new Error("Invalid configuration file: " + line);
    }
    return name;
  }

  /**
   * A missing rule raises an Error, not a CodeGenerationException.
   */
  protected String getProductionRule(String string) {
    String rule = (String)productionRules.get(string);
    if(rule == null)
      throw new Error("No production '" + string + "' in template.");
    return rule;
  }


  //------------------------------- Built-in token processors ---------------------------
  public String generator() { return getClass().getName(); }

  /**
   * The format uses the default locale and the current time at each call, so two calls can give
   * different results.
   */
  public String time() { return MessageFormat.format("{0,time}", new Date());  }

  public String date() { return MessageFormat.format("{0,date}", new Date()); }

  public String year() { return ""+(new GregorianCalendar()).get(Calendar.YEAR); }

  public String timeAndDate() { return (new Date()).toString(); }

  public String buildString() { return "Unknown"; }

  /*
   * Returns the Java source form of the given type
   */
  public String javaCodeForType(Class c) {
    if (c.isPrimitive()) return primitive_type(c);
    if (c.isArray() && is_primitive_array(c)) return primitive_type_array(c);
    if (c.isArray()) return type_array(c);
    // getName() writes nested class names with '$', which is replaced so the result is valid
    // source: "a.B$C" becomes "a.B.C".
    return c.getName().replace('$', '.');
  }

  public String primitive_type(Class c) {
    if (c.equals(Boolean.TYPE))   return "boolean";
    if (c.equals(Character.TYPE)) return "char";
    if (c.equals(Byte.TYPE))      return "byte";
    if (c.equals(Short.TYPE))     return "short";
    if (c.equals(Integer.TYPE))   return "int";
    if (c.equals(Long.TYPE))      return "long";
    if (c.equals(Float.TYPE))     return "float";
    if (c.equals(Double.TYPE))    return "double";
    if (c.equals(Void.TYPE))      return "void";

    throw new weblogic.utils.AssertionError("Primitive type not found for: ["+c+"]");
  }

  public String type_array(Class c) {
    // getName() of a String[][] is "[[Ljava.lang.String;". The last '[' is at index 1, so the
    // starting pair plus one more gives "java.lang.String[][]".
    StringBuffer tmp = new StringBuffer("[]");
    String s1 = c.getName();
    int index = s1.lastIndexOf('[');

    for (int x=0; x < (index); x=x+1) {
      tmp = tmp.append("[]");
    }

    Class className = c;
    while(className.isArray())
      className = className.getComponentType();

    return className.getName().replace('$', '.')+tmp;
  }

  /**
   * return the real class at the end of a series of array definitions
   * ie. get_component_type(String[][]) -> String
   */
  public Class get_component_type(Class c) {
    while(c.isArray()) c = c.getComponentType();
    return c;
  }


  public String primitive_type_array(Class c) {
    String s = c.getName();
    StringBuffer tmp = new StringBuffer(" ");

    // A primitive array name has one '[' per dimension plus one type letter, so its length minus
    // one is the dimension count. For example, "[[I" gives "int [][]", with a space before the
    // brackets.
    int len = s.length();
    len = len-1;
    if (len > 0) {
      for(int i=0; i<len; i=i+1) {
        tmp = tmp.append("[]");
      }
    }

    if (s.endsWith("[Z")) {
      return "boolean"+tmp;
    } else if (s.endsWith("[C")) {
      return "char"+tmp;
    } else if (s.endsWith("[B")) {
      return "byte"+tmp;
    } else if (s.endsWith("[S")) {
      return "short"+tmp;
    } else if (s.endsWith("[I")) {
      return "int"+tmp;
    } else if (s.endsWith("[J")) {
      return "long"+tmp;
    } else if (s.endsWith("[F")) {
      return "float"+tmp;
    } else if (s.endsWith("[D")) {
      return "double"+tmp;
    } else {
      // should never happen
      throw new weblogic.utils.AssertionError("Primitive type not found");
    }
  }

  public boolean is_primitive_array(Class c) {
    // Object array names end in ';', so only arrays whose innermost type is primitive match here.
    String s = c.getName();
    if (s.endsWith("[Z")) {
      return true;
    } else if (s.endsWith("[C")) {
      return true;
    } else if (s.endsWith("[B")) {
      return true;
    } else if (s.endsWith("[S")) {
      return true;
    } else if (s.endsWith("[I")) {
      return true;
    } else if (s.endsWith("[J")) {
      return true;
    } else if (s.endsWith("[F")) {
      return true;
    } else if (s.endsWith("[D")) {
      return true;
    } else {
      return false;
    }
  }

  public String exceptions(Class[] exceptions) {
    StringBuffer sb = new StringBuffer();

    if (exceptions.length == 0) return "";

    // For example, {IOException, Exception} gives "throws java.io.IOException,
    // java.lang.Exception". No types at all gives an empty string.
    sb.append("throws");
    for (int i = 0; i < exceptions.length; i++) {
      sb.append(" "+exceptions[i].getName());
      if (i != exceptions.length-1) {
        sb.append(",");
      }
    }
    return sb.toString();
  }

  public String exceptions(Method m) {
    return this.exceptions(m.getExceptionTypes());
  }

  /**
   * Returns a string to read in the value from the inputstream.
   *
   * @param typename The name of the type to lookup
   */
  public String readLookup(String typename) {
    StringBuffer sb = new StringBuffer();
    // For example, "int" gives "sis.readInt();\n". Types that writeLookup does not list give
    // "sis.readObjectWL();\n".
    sb.append("sis.read" + writeLookup(typename) + "();\n");
    return sb.toString();
  }


  /**
   * Preps the arguments for the various method calls.  Basically
   * primitive types are treated as wrapper objects since they cannot
   * be conveniently read in and reformed into primitive types dynamically.
   * So this function reverses that for the actual method call.
   *
   * <p>For example:</p><p>
   * <tt>argumentLookup("int","someVar") returns "new Integer ( someVar )"</tt></p><p>
   * <tt>argumentLookup("[I","someVar") returns "someVar"</tt></p><p>
   *
   * @return String The argument expression
   */
  public String argumentLookup(String argumentType, String argument) {
    String conversionType = baseConversion(argumentType);

    // Only the eight primitive names are wrapped. "int" with "x" gives "new Integer ( x )", while
    // "[I" or "Integer" is returned unchanged.
    if (conversionType != null)
      return "new "+conversionType+" ( "+argument+" )";
    return argument;
  }


  /**
   * Determines how to convert a class object back into its convenient
   * primitive type.
   *
   * <p>Example: lookupConvert("Integer") returns ".intValue()"</p>
   *
   * @param className The class name to be looked up
   * @return String A string with the conversion method
   */
  public String lookupConvert(String className) {
    // Only simple wrapper names match. "java.lang.Integer" or an unknown name gives an empty
    // string, so the value is used as it is.
    if (className.equals("Boolean")) return ".booleanValue()";
    if (className.equals("Integer")) return ".intValue()";
    if (className.equals("Float")) return ".floatValue()";
    if (className.equals("Double")) return ".doubleValue()";
    if (className.equals("Long")) return ".longValue()";
    if (className.equals("Short")) return ".shortValue()";
    if (className.equals("Character")) return ".charValue()";
    if (className.equals("Byte")) return ".byteValue()";
    return "";
  }


  /**
   * Determines how to convert a primitive type into a java class
   * Example: classLookup("int") returns "Integer"
   * @param typename The primitive type name to be looked up
   */
  public String classLookup(String typename) {
    // Unknown names are returned unchanged, and "java.lang.String" is shortened to "String".
    if (typename.equals("java.lang.String")) return "String";
    if (typename.equals("boolean")) return "Boolean";
    if (typename.equals("int")) return "Integer";
    if (typename.equals("short")) return "Short";
    if (typename.equals("long")) return "Long";
    if (typename.equals("double")) return "Double";
    if (typename.equals("float")) return "Float";
    if (typename.equals("char")) return "Character";
    if (typename.equals("byte")) return "Byte";
    return typename;
  }


  /**
   * Determines how to convert a primitive type into a java class
   * for write lookup.  Ordinarily this is no different than the
   * classLookup method, but "int" translates into "Int" and "char"
   * into "Char", and other types into "ObjectWL".
   *
   * <p>Example: writeLookup("int") returns "Int"</p>
   *
   * @param typename The primitive type name to be looked up
   * @return String A string with the conversion method
   */
  public String writeLookup(String typename) {
    if (typename.equals("java.lang.String")) return "String";
    if (typename.equals("boolean")) return "Boolean";
    // This differs from classLookup only for "int", for "char", and in the fallback, which is
    // "ObjectWL" instead of the input.
    if (typename.equals("int")) return "Int";
    if (typename.equals("short")) return "Short";
    if (typename.equals("long")) return "Long";
    if (typename.equals("double")) return "Double";
    if (typename.equals("float")) return "Float";
    if (typename.equals("char")) return "Char";
    if (typename.equals("byte")) return "Byte";
    return "ObjectWL";
  }





  /**
   * Returns a string value for the parameters of a method type.
   * Example: <tt>parameters(method)</tt> might equal " int arg0, java.lang.String arg1"
   * @param m The method type to be parsed for parameters
   */
  public String parameters(Method m) {
    StringBuffer sb = new StringBuffer();
    String s;
    Class[] c = m.getParameterTypes();
    // For example, (int, String) gives " int arg0, java.lang.String arg1", with each entry
    // starting with a space. Arguments are always named arg0, arg1 and so on by position.
    if (c.length == 0) return "";

    for (int i = 0; i < c.length; i++) {
      s = expandArrayClass(c[i].getName());
      sb.append(" "+s);
      sb.append(" arg"+i);
      if (i != c.length-1) {
        sb.append(",");
      }
    }
    return sb.toString();
  }

  /**
   * The getName() method for an array class, such as an int[][]
   * returns "[[I".  This method converts the "[[I" into a String
   * "int[][]".
   *
   * @param name The string to have the array expanded
   * @return String A string value that has the array syntax
   */
  public String expandArrayClass(String name) {
    if (!name.startsWith("[")) return name;

    StringBuffer  sb        = new StringBuffer();
    // Object arrays end in ';'. "[[Ljava.lang.String;" drops the "[L" after the last '[' and the
    // ';', giving "java.lang.String", and then gets two pairs of brackets.
    if (name.endsWith(";")) {
      sb.append(name.substring(name.lastIndexOf("[")+2, name.length()-1));
    } else
     if (name.endsWith("B")) {
       sb.append("byte");
    } else if (name.endsWith("I")) {
      sb.append("int");
    } else if (name.endsWith("S")) {
      sb.append("short");
    } else if (name.endsWith("J")) {
      sb.append("long");
    } else if (name.endsWith("Z")) {
      sb.append("boolean");
    } else if (name.endsWith("D")) {
      sb.append("double");
    } else if (name.endsWith("C")) {
      sb.append("char");
    } else if (name.endsWith("F")) {
      sb.append("float");
    }

    // One pair is added per leading '[', since lastIndexOf('[')+1 is the dimension count.
    for (int i=0; i < name.lastIndexOf("[")+1; i=i+1) {
      sb.append("[]");
    }
    return sb.toString();
  }

  /**
   * Lookup the conversion type for a primitive type.  Returns null
   * if the type is not a primitive.
   *
   * <p>Example: <tt>baseConversion("int")</tt> would return <tt>"Integer"</tt></p>
   * <p>Example: <tt>baseConversion("Integer")</tt> would return <tt>null</tt></p>
   *
   * @param type The primitive type to lookup.
   * @return The primitive type wrapper String
   */
  public String baseConversion(String type) {
    String s = null;
    // Returns null for anything but the eight primitive names, including "java.lang.String",
    // whereas classLookup returns such names as they are.
    if (type.equals("boolean")) s = "Boolean";
    if (type.equals("int")) s = "Integer";
    if (type.equals("short")) s = "Short";
    if (type.equals("long")) s = "Long";
    if (type.equals("double")) s = "Double";
    if (type.equals("float")) s = "Float";
    if (type.equals("char")) s = "Character";
    if (type.equals("byte")) s = "Byte";
    return s;
  }


  /**
   * <p>Basically an accessor for {@link ICompilerFactory} so that
   * third parties can hijack the compiler and return another
   * Compiler subclass.
   * For example, I may want the bytecode or have the source
   * code for debugging purposes.</p>
   *
   * @see ICompilerFactory#makeWriter(File)
   * @param f The object that can return a java.io.Writer for the output file
   */
  public void setCompilerFactory(ICompilerFactory f) {
    compilerFactory = f;
  }


  /**
   * See the method setCompilerFactory for details.
   *
   * @see #setCompilerFactory(ICompilerFactory compiler)
   * @return Returns the encapsulated compiler factory
   */
  public ICompilerFactory getCompilerFactory() {
    return compilerFactory;
  }


  //---------------------------- simple accessory classes -------------------------

  /**
   * Represents an objective for Rmic.  Defines a package, a template to use
   * and an output file.  Add to this class as necessary in the future, if
   * need be.  This enables the prepare() and cleanup() methods to be hooked
   * to something more substantial than just the file.
   */
  public static class Output {
    private String outputFile;
    private String template;
    public Output(String outputFile, String template, String pkg) {
      setOutputFile(outputFile);
      setTemplate  (template);
      setPackage   (pkg);
    }

    public Output() {
      // Needed for derived classes that do not use outputFile
    }

    private List extraTemplates = new ArrayList();
    private String pkg;
    private List extraOutputFiles = new ArrayList();

    /**
     * Identity is the package plus the output file; templates and extra files do not count.
     * outputFile must be set before hashing or comparing, and the no-arg constructor does not set
     * it.
     */
    public int hashCode() {
      return (pkg == null?
              outputFile.hashCode() :
              pkg.hashCode() ^ outputFile.hashCode());
    }

    public boolean equals(Object other) {
      Output o = null;
      try {
        // Anything that is not an Output compares unequal through the failed cast.
        o = (Output)other;
        return (pkg == null?
                outputFile.equals(o.outputFile) :
                (pkg.equals(o.pkg) && outputFile.equals(o.outputFile)));
      } catch (ClassCastException e) {
        return false;
      }

    }

    /**
     * Returns the full path subset of the file output to be generated
     * @return String The output path to generate a file
     */
    public String getOutputFile() { return outputFile; }

    /**
     * Sets the output file without a package name
     * @param outputFile The full path to the file, without the package
     */
    public void setOutputFile(String outputFile) { this.outputFile = outputFile; }

    /**
     * Retrieves the name of a template file to use for producing the code
     * @return String the name of the template file
     */
    public String getTemplate() { return template; }

    /**
     * Retrieves the template as a stream.  The mechanism here is:
     * <ol><li>Load the resource relative to this class</li>
     * <li>If that fails, then load it via the context class loader of the current thread</li>
     * <li>If that fails, then throw a FileNotFoundException</li></ol>
     */
    public InputStream getTemplateStream(String templateName)
      throws IOException
    {

      // Try first to see if the resource is relative to the Output
      InputStream prodInput = getClass().getResourceAsStream(templateName);
      // getClass() is the runtime Output subclass, so a relative name resolves against its package
      // first.
      if (prodInput == null) {
        // If that failed, then also try again to see if the classpath contains it
        prodInput = Thread.currentThread().getContextClassLoader().getResourceAsStream(templateName);
      }
      if (prodInput == null)
        throw new FileNotFoundException("Production rule file '"+templateName+"' not found.");

      return prodInput;
    }

    /**
     * Sets the name of the template for producing the code
     * @param template The name of the template to use.  This will be passed to getResource()
     */
    public void setTemplate(String template) { this.template = template; }

    /**
     * Add an additional template that will contain definitions that are to be
     * added to the first template.  If a production rule is defined in two
     * separate files, then a CodeGenerationException would be thrown for the
     * "already defined" exception.
     *
     * @param template The name of the additional template file to use.
     */
    public void addExtraTemplate(String template) {
      extraTemplates.add(template);
    }
    public String[] getExtraTemplates() {
      String[] ret = new String[extraTemplates.size()];
      // The returned array is a copy in the order the templates were added, so changing it does
      // not affect this Output.
      extraTemplates.toArray(ret);
      return ret;
    }

    /**
     * Declares extra output files written by a subclass, so that they are
     * returned by generate() along with the generated output file.
     *
     * @param fullPathList A List of full pathnames (w/o package name) of files written by a subclass.
     */
    public void addExtraOutputFiles(List fullPathList) {
      extraOutputFiles.addAll(fullPathList);
    }
    public List getExtraOutputFiles() {
      // The list itself is returned, so anything added through it also appears in the results of
      // generate().
      return extraOutputFiles;
    }

    /**
     * Returns the package name to use to prefix the file by.
     * @return String The package name of the file
     */
    public String getPackage() { return pkg; }

    /**
     * Sets the package name of the class whose code we are to generate
     * @param pkg The package name of the class.
     */
    public void setPackage(String pkg) { this.pkg = pkg; }
  }

}

package weblogic.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>A command-line option parser.  Options are registered first, then
 * {@link #grok} parses a command line: the options come first, and the
 * words after them are the arguments.</p>
 *
 * <p>An option is one of:
 * <ul>
 * <li>a flag, with no value: <code>-g</code>;
 * <li>an option, whose value is the next word: <code>-d out</code>;
 * <li>an arg flag, whose value is glued to its name: <code>-mx256m</code>;
 * <li>a sub option, whose value is an option of another Getopt2 glued to
 * its name: <code>-J-mx256m</code>.  It may be given several times.
 * </ul>
 * Registering a name that is already registered keeps the first
 * registration, so that several parts of a tool can share one Getopt2.</p>
 */
public class Getopt2 {

  private static final int FLAG = 0;
  private static final int OPTION = 1;
  private static final int ARG_FLAG = 2;
  private static final int SUB_OPT = 3;

  /** Registered options in registration order. */
  private final List options = new ArrayList();
  /** Option and alias names to their Opt. */
  private final Hashtable byName = new Hashtable();
  private boolean failOnUnrecognizedOpts;
  private String[] args = new String[0];

  /** One registered option and the value(s) it was given. */
  private static final class Opt {
    final String name;
    final int kind;
    final String argName;
    final String description;
    final Getopt2 sub;
    boolean isPrivate;
    boolean advanced;
    boolean given;
    String value;
    final List values = new ArrayList();

    Opt(String name, int kind, String argName, String description, Getopt2 sub) {
      this.name = name;
      this.kind = kind;
      this.argName = argName;
      this.description = description;
      this.sub = sub;
    }
  }

  private void add(Opt opt) {
    if (byName.containsKey(opt.name)) return;
    options.add(opt);
    byName.put(opt.name, opt);
  }

  private Opt find(String name) {
    return (Opt) byName.get(name);
  }

  /**
   * Registers an option that takes no value.
   */
  public void addFlag(String name, String description) {
    add(new Opt(name, FLAG, null, description, null));
  }

  /**
   * Registers an option that takes the next word as its value.
   *
   * @param argName the value's name in the usage text
   */
  public void addOption(String name, String argName, String description) {
    add(new Opt(name, OPTION, argName, description, null));
  }

  /**
   * Registers an option whose value is glued to its name, as in -mx256m.
   */
  public void addArgFlag(String name, String argName, String description) {
    add(new Opt(name, ARG_FLAG, argName, description, null));
  }

  /**
   * Registers an option whose values are options of sub glued to its name,
   * as in -J-mx256m.
   */
  public void addSubOpt(String name, Getopt2 sub, String description) {
    add(new Opt(name, SUB_OPT, null, description, sub));
  }

  /**
   * Makes alias another name of the registered option name.
   */
  public void addAlias(String alias, String name) {
    Opt opt = find(name);
    if (opt != null && !byName.containsKey(alias)) byName.put(alias, opt);
  }

  /**
   * Leaves the option out of the usage text.
   */
  public void markPrivate(String name) {
    Opt opt = find(name);
    if (opt != null) opt.isPrivate = true;
  }

  /**
   * Shows the option in the usage text only when advanced usage is asked for.
   */
  public void markAdvanced(String name) {
    Opt opt = find(name);
    if (opt != null) opt.advanced = true;
  }

  /**
   * Whether any registered option is advanced.
   */
  public boolean hasAdvancedOptions() {
    for (Iterator it = options.iterator(); it.hasNext();) {
      if (((Opt) it.next()).advanced) return true;
    }
    return false;
  }

  public void setFailOnUnrecognizedOpts(boolean fail) {
    this.failOnUnrecognizedOpts = fail;
  }

  /**
   * Parses the command line.  Each option is recorded as soon as it is read.
   *
   * @exception BadOptionException for an unknown option (when failing on
   * them), an option missing its value, or a sub option value that the sub
   * parser does not know
   */
  public void grok(String[] argv) throws BadOptionException {
    int i = 0;
    for (; i < argv.length; i++) {
      String word = argv[i];
      if (!word.startsWith("-") || word.length() == 1) break;
      String name = word.substring(1);
      Opt opt = find(name);
      if (opt != null && opt.kind == FLAG) {
        opt.value = "true";
      } else if (opt != null && opt.kind == OPTION) {
        if (++i == argv.length)
          throw new BadOptionException("Option " + word + " requires a value");
        opt.value = argv[i];
      } else {
        opt = findGlued(name);
        if (opt == null) {
          if (failOnUnrecognizedOpts)
            throw new BadOptionException("Unrecognized option: " + word);
          continue;
        }
        String value = name.substring(opt.name.length());
        if (opt.kind == ARG_FLAG) {
          opt.value = value;
        } else {
          if (!value.startsWith("-") || opt.sub.findOption(value.substring(1)) == null)
            throw new BadOptionException("Unrecognized option: " + word);
          opt.values.add(value);
        }
      }
      opt.given = true;
    }
    args = new String[argv.length - i];
    System.arraycopy(argv, i, args, 0, args.length);
  }

  /**
   * The arg flag or sub option whose name begins the word and is followed by
   * a value, or null.
   */
  private Opt findGlued(String word) {
    for (Iterator it = options.iterator(); it.hasNext();) {
      Opt opt = (Opt) it.next();
      if ((opt.kind == ARG_FLAG || opt.kind == SUB_OPT)
          && word.startsWith(opt.name) && word.length() > opt.name.length())
        return opt;
    }
    return null;
  }

  /**
   * The option that the word, without its '-', names here, or null.
   */
  private Opt findOption(String word) {
    Opt opt = find(word);
    if (opt != null && (opt.kind == FLAG || opt.kind == OPTION)) return opt;
    return findGlued(word);
  }

  /**
   * Whether the option was given.
   */
  public boolean hasOption(String name) {
    Opt opt = find(name);
    return opt != null && opt.given;
  }

  /**
   * The option's value, or null when it was not given.  For a sub option,
   * its first value.
   */
  public String getOption(String name) {
    Opt opt = find(name);
    if (opt == null || !opt.given) return null;
    if (opt.kind == SUB_OPT) return (String) opt.values.get(0);
    return opt.value;
  }

  public String getOption(String name, String defaultValue) {
    return hasOption(name) ? getOption(name) : defaultValue;
  }

  public boolean getBooleanOption(String name) {
    return getBooleanOption(name, false);
  }

  /**
   * True for a flag that was given or an option given the value "true";
   * the default when the option was not given.
   */
  public boolean getBooleanOption(String name, boolean defaultValue) {
    if (!hasOption(name)) return defaultValue;
    return "true".equalsIgnoreCase(getOption(name));
  }

  /**
   * Sets the value of a registered option, as if it had been given.
   *
   * @exception BadOptionException for a name that was never registered
   */
  public void setOption(String name, String value) throws BadOptionException {
    Opt opt = find(name);
    if (opt == null)
      throw new BadOptionException("Unrecognized option: -" + name);
    opt.value = value;
    opt.given = true;
  }

  /**
   * The words after the options.
   */
  public String[] args() {
    return args;
  }

  /**
   * Whether any option was given.
   */
  public boolean hasOptions() {
    for (Iterator it = options.iterator(); it.hasNext();) {
      if (((Opt) it.next()).given) return true;
    }
    return false;
  }

  /**
   * The given options among the comma-separated names, as command-line
   * words in registration order.  A sub option gives each of its values as
   * the pair "-J", "-mx256m".
   */
  public String[] asCommandArray(String names) {
    List wanted = new ArrayList();
    for (StringTokenizer st = new StringTokenizer(names, ","); st.hasMoreTokens();)
      wanted.add(st.nextToken().trim());
    List ret = new ArrayList();
    for (Iterator it = options.iterator(); it.hasNext();) {
      Opt opt = (Opt) it.next();
      if (!opt.given || !wanted.contains(opt.name)) continue;
      if (opt.kind == FLAG) {
        ret.add("-" + opt.name);
      } else if (opt.kind == OPTION) {
        ret.add("-" + opt.name);
        ret.add(opt.value);
      } else if (opt.kind == ARG_FLAG) {
        ret.add("-" + opt.name + opt.value);
      } else {
        for (Iterator v = opt.values.iterator(); v.hasNext();) {
          ret.add("-" + opt.name);
          ret.add(v.next());
        }
      }
    }
    return (String[]) ret.toArray(new String[ret.size()]);
  }

  /**
   * Prints the usage text to System.err: each option that is not private,
   * and the advanced ones only when advanced is true.
   */
  public void usageError(String toolName, boolean advanced) {
    StringBuffer sb = new StringBuffer();
    sb.append("Usage: java ").append(toolName).append(" [options]").append(PlatformConstants.EOL);
    sb.append(PlatformConstants.EOL).append("where options include:").append(PlatformConstants.EOL);
    for (Iterator it = options.iterator(); it.hasNext();) {
      Opt opt = (Opt) it.next();
      if (opt.isPrivate || (opt.advanced && !advanced)) continue;
      String usage = "-" + opt.name;
      if (opt.kind == OPTION) usage += " <" + opt.argName + ">";
      else if (opt.kind == ARG_FLAG) usage += "<" + opt.argName + ">";
      else if (opt.kind == SUB_OPT) usage += "<option>";
      sb.append("    ").append(usage);
      for (int i = usage.length(); i < 28; i++) sb.append(' ');
      sb.append(' ').append(opt.description).append(PlatformConstants.EOL);
    }
    System.err.print(sb.toString());
  }
}

/*
 * Tests Getopt2 through parser(), which builds a strict parser with a flag, an option, an arg
 * flag, an alias and a sub option backed by a second parser. The cases cover parsing, queries,
 * duplicate names, errors, lenient mode and the usage text captured from System.err.
 */
package weblogic.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Getopt2Test {

  private static Getopt2 parser() {
    Getopt2 jopts = new Getopt2();
    jopts.addFlag("verbose", "Verbose.");
    jopts.addArgFlag("mx", "number", "Max heap.");
    // The sub parser matches glued names by prefix, so -XX:MaxPermSize=128m is accepted with 128m
    // as the glued value.
    jopts.addArgFlag("XX:MaxPermSize=", "number", "Perm size.");
    Getopt2 opts = new Getopt2();
    opts.setFailOnUnrecognizedOpts(true);
    opts.addFlag("g", "Debug info.");
    opts.addOption("d", "dir", "Target directory.");
    opts.addArgFlag("Xss", "number", "Stack size.");
    opts.addSubOpt("J", jopts, "Runtime flags.");
    opts.addAlias("debug", "g");
    return opts;
  }

  @Test
  public void gluedValuesSubOptionsAndAliasesBecomeCommandWords() {
    Getopt2 opts = parser();
    // -debug reaches g through the alias. A.java ends the options, so the later -g is kept as an
    // argument.
    opts.grok(new String[] {"-J-mx256m", "-Xss2m", "-debug", "-J-XX:MaxPermSize=128m",
        "-d", "out", "A.java", "-g"});
    assertEquals("2m", opts.getOption("Xss"));
    assertTrue(opts.getBooleanOption("g"));
    assertArrayEquals(new String[] {"A.java", "-g"}, opts.args());
    // Output follows registration order g, d, J, not the requested order or the command-line
    // order, and each sub option value becomes its own -J pair.
    assertArrayEquals(new String[] {"-g", "-d", "out", "-J", "-mx256m", "-J", "-XX:MaxPermSize=128m"},
        opts.asCommandArray("g,d,J"));
    // A name that was never registered, like nowarn, matches nothing.
    assertArrayEquals(new String[] {"-Xss2m"}, opts.asCommandArray("Xss,nowarn"));
  }

  @Test
  public void queriesAndSetOption() {
    Getopt2 opts = parser();
    opts.grok(new String[0]);
    assertFalse(opts.hasOptions());
    assertNull(opts.getOption("d"));
    assertEquals("def", opts.getOption("d", "def"));
    assertTrue(opts.getBooleanOption("g", true));
    opts.setOption("d", "root");
    assertEquals("root", opts.getOption("d"));
    assertTrue(opts.hasOptions());
    try {
      opts.setOption("nosuch", "x");
      fail();
    } catch (BadOptionException expected) {
    }
  }

  @Test
  public void duplicateRegistrationKeepsTheFirst() {
    Getopt2 opts = parser();
    // This registration is ignored because d is already an option, so -d still takes out as its
    // value.
    opts.addFlag("d", "Again as a flag.");
    opts.grok(new String[] {"-d", "out"});
    assertEquals("out", opts.getOption("d"));
  }

  @Test
  public void badCommandLinesNameTheWord() {
    // -d lacks its value, -bogus is unknown, -J-nosuch is unknown to the sub parser, and bare -J
    // has nothing glued to it, so findGlued finds no option.
    String[][] bad = {{"-d"}, {"-bogus"}, {"-J-nosuch"}, {"-J"}};
    for (int i = 0; i < bad.length; i++) {
      try {
        parser().grok(bad[i]);
        fail(bad[i][0]);
      } catch (BadOptionException e) {
        assertTrue(e.getMessage(), e.getMessage().indexOf(bad[i][0]) != -1);
      }
    }
    Getopt2 lenient = parser();
    lenient.setFailOnUnrecognizedOpts(false);
    // Lenient mode skips -bogus and keeps reading options, so -g still counts and x is the only
    // argument.
    lenient.grok(new String[] {"-bogus", "-g", "x"});
    assertTrue(lenient.hasOption("g"));
    assertArrayEquals(new String[] {"x"}, lenient.args());
  }

  @Test
  public void usageLeavesOutPrivateAndShowsAdvancedOnlyWhenAsked() {
    Getopt2 opts = parser();
    opts.addFlag("secret", "Hidden.");
    opts.markPrivate("secret");
    opts.addFlag("deep", "Deep option.");
    assertFalse(opts.hasAdvancedOptions());
    opts.markAdvanced("deep");
    assertTrue(opts.hasAdvancedOptions());
    String basic = usage(opts, false);
    String advanced = usage(opts, true);
    assertTrue(basic, basic.indexOf("mytool") != -1 && basic.indexOf("-d <dir>") != -1
        && basic.indexOf("Target directory.") != -1 && basic.indexOf("-Xss<number>") != -1);
    assertFalse(basic.indexOf("secret") != -1 || basic.indexOf("deep") != -1);
    assertTrue(advanced.indexOf("-deep") != -1);
    assertFalse(advanced.indexOf("secret") != -1);
  }

  /**
   * Captures what usageError prints by swapping System.err, and restores it in finally even if
   * printing throws.
   */
  private static String usage(Getopt2 opts, boolean advanced) {
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setErr(new PrintStream(bytes, true));
    try {
      opts.usageError("mytool", advanced);
    } finally {
      System.setErr(err);
    }
    return bytes.toString();
  }
}

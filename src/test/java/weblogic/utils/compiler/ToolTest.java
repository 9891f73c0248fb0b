/*
 * Tests the Tool base class through SampleTool, which declares a valued option and an advanced
 * flag and can fail on demand. In-process runs pass -noexit, so help, option errors, missing
 * arguments and runBody failures come back as exceptions. A separate test runs SampleTool.main in
 * a child JVM to observe exit statuses and printed messages. The public java helper that launches
 * such child JVMs is also used by ObjectStreamClassTest.
 */
package weblogic.utils.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import weblogic.utils.BadOptionException;
import weblogic.utils.io.StreamUtils;

public class ToolTest {

  /** A tool that fails when its first argument is "fail". */
  public static class SampleTool extends Tool {
    /**
     * Set only when runBody gets past the failure check.
     */
    boolean ran;

    public void prepare() {
      // Registers -name, which takes a value, and -deep, a flag marked advanced.
      opts.addOption("name", "name", "A name.");
      opts.addFlag("deep", "A deep option.");
      opts.markAdvanced("deep");
    }

    public void runBody() throws Exception {
      if (opts.args().length > 0 && opts.args()[0].equals("fail"))
        throw new ToolFailureException("failed", new Exception("boom" + START_SERVER_SIDE_STACK + "remote frames"));
      ran = true;
    }

    /**
     * Entry point for the child JVM: extra arguments are required and stack traces are off, so
     * failures print only messages.
     */
    public static void main(String[] args) throws Exception {
      SampleTool tool = new SampleTool();
      tool.setUsageName("sample");
      tool.setRequireExtraArgs(true);
      tool.setShowStackTrace(false);
      tool.run(args);
    }
  }

  /**
   * Returns what run throws and fails the test if run returns normally; the trailing return only
   * satisfies the compiler.
   */
  private static Exception runFailing(SampleTool tool, String[] argv) {
    try {
      tool.run(argv);
    } catch (Exception e) {
      return e;
    }
    fail("no exception");
    return null;
  }

  @Test
  public void successReturnsUnderNoexit() throws Exception {
    SampleTool tool = new SampleTool();
    tool.setRequireExtraArgs(true);
    tool.run(new String[] {"-noexit", "-name", "x", "arg"});
    assertTrue(tool.ran);
    assertEquals("x", tool.opts.getOption("name"));
  }

  @Test
  public void helpAdvancedUnknownAndMissingArgumentsThrowUnderNoexit() {
    // Under -noexit, -help and -advanced end the run with an exception whose message is empty.
    assertEquals("", runFailing(new SampleTool(), new String[] {"-noexit", "-help"}).getMessage());
    assertEquals("", runFailing(new SampleTool(), new String[] {"-noexit", "-advanced"}).getMessage());
    Exception e = runFailing(new SampleTool(), new String[] {"-noexit", "-bogus"});
    assertTrue(e instanceof BadOptionException && e.getMessage().indexOf("-bogus") != -1);
    SampleTool tool = new SampleTool();
    tool.setRequireExtraArgs(true);
    assertEquals("Only options were given, additional arguments are required.",
        runFailing(tool, new String[] {"-noexit"}).getMessage());
  }

  @Test
  public void runBodyFailureIsRethrownUnderNoexit() {
    SampleTool tool = new SampleTool();
    Exception e = runFailing(tool, new String[] {"-noexit", "fail"});
    assertTrue(e instanceof ToolFailureException);
    assertFalse(tool.ran);
    // stripStackTrace cuts at the marker and leaves text without the marker unchanged.
    assertEquals("a", tool.stripStackTrace("a" + Tool.START_SERVER_SIDE_STACK + "b"));
    assertEquals("plain", tool.stripStackTrace("plain"));
  }

  /** Exit statuses and printed messages, in a child JVM since the tool calls System.exit. */
  @Test
  public void exitStatusesAndMessagesInAChildJvm() throws Exception {
    String[] out = new String[1];
    // Expected results: -version exits 0 with the version line, a plain argument exits 0, no
    // arguments or an unknown option exit 1, and a runBody failure exits 1 printing the cause
    // without the remote frames.
    assertEquals(0, java(new String[] {"-version"}, out));
    assertTrue(out[0], out[0].startsWith("sample version " + weblogic.version.getBuildVersion()));
    assertEquals(0, java(new String[] {"ok"}, out));
    assertEquals(1, java(new String[0], out));
    assertTrue(out[0], out[0].indexOf("No arguments were given, there is nothing to do.") != -1);
    assertEquals(1, java(new String[] {"-bogus"}, out));
    assertTrue(out[0], out[0].indexOf("Usage: java sample") != -1 && out[0].indexOf("-bogus") != -1);
    assertEquals(1, java(new String[] {"fail"}, out));
    assertTrue(out[0], out[0].indexOf("boom") != -1 && out[0].indexOf("remote frames") == -1);
  }

  private static int java(String[] args, String[] out) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = SampleTool.class.getName();
    System.arraycopy(args, 0, cmd, 1, args.length);
    return java(new String[0], cmd, out);
  }

  /**
   * Runs a child JVM on the build's classes with the given JVM flags and main class with its
   * arguments, and returns its exit status; out[0] receives its output and error output.
   */
  public static int java(String[] flags, String[] mainAndArgs, String[] out) throws Exception {
    List cmd = new ArrayList();
    // Uses the running JVM's own launcher; the relative class path resolves against the working
    // directory.
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add("target/classes" + File.pathSeparator + "target/test-classes");
    cmd.addAll(Arrays.asList(flags));
    cmd.addAll(Arrays.asList(mainAndArgs));
    // Error output is merged into standard output so one read captures both, and the output is
    // read to the end before waitFor so the child cannot block on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StreamUtils.writeTo(p.getInputStream(), bytes);
    out[0] = bytes.toString();
    return p.waitFor();
  }
}

/*
 * Runs the ArrayUtils and Log self-test mains with standard output captured. It checks that a
 * Timer stopped right after starting never runs its action. StreamPipe runs as a separate Java
 * process, and a line must pass from its input to its output.
 */
package com.obtaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The small programs ArrayUtils, Log and StreamPipe, run through their mains, and Timer. */
public class UtilMainsTest {
  /**
   * Restores System.out in finally, even when the main throws.
   */
  private static String output(Runnable main) {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return bytes.toString();
  }

  @Test
  public void arrayUtilsSelfTest() {
    String out = output(() -> ArrayUtils.main(new String[] {"2", "3", "4"}));
    assertTrue(out, out.contains("Got array with 3 dimensions: [2][3][4]"));
    assertTrue(out, out.contains("Got array with length 24"));
    assertFalse(out, out.contains("**"));
    // A zero dimension ends the measured dimensions, and flattens to an empty array.
    out = output(() -> ArrayUtils.main(new String[] {"0", "3"}));
    assertTrue(out, out.contains("Got array with length 0"));
    // String[2][0] holds no elements, so its flattened form is empty.
    assertEquals(0, ((String[]) ArrayUtils.getAsOneDimArray(new String[2][0])).length);
  }

  @Test
  public void timerStoppedBeforeItRunsNeverTicks() throws Exception {
    // An array, so the lambda can change the count.
    final int[] ticks = {0};
    Timer timer = new Timer(t -> ticks[0]++, 20);
    timer.start();
    // Stopped right after start; join waits up to two seconds for the thread to end.
    timer.stopTimer();
    timer.join(2000);
    assertFalse(timer.isAlive());
    assertEquals(0, ticks[0]);
  }

  @Test
  public void logSelfTest() {
    // Log reads VERBOSE; level 1 reaches TERSE but not NORMAL.
    System.setProperty("VERBOSE", "1");
    String out = output(() -> Log.main(new String[0]));
    System.clearProperty("VERBOSE");
    assertTrue(out, out.contains("Verbosity\t= [1]"));
    assertTrue(out, out.contains("\tVerbosity >= TERSE"));
    assertFalse(out, out.contains("\tVerbosity >= NORMAL"));
  }

  @Test
  public void streamPipePipesStandardInput() throws Exception {
    // Needs compiled classes under target/classes; closing the child's input ends what StreamPipe
    // reads.
    Process p = new ProcessBuilder("java", "-cp", "target/classes", "com.obtaria.util.StreamPipe")
        .redirectErrorStream(true).start();
    p.getOutputStream().write("piped line\n".getBytes());
    p.getOutputStream().close();
    StringBuilder out = new StringBuilder();
    // Reads byte by byte until the line appears or the stream ends, then destroys the process.
    for (int c; out.indexOf("piped line") < 0 && (c = p.getInputStream().read()) != -1; )
      out.append((char) c);
    p.destroy();
    p.waitFor(10, TimeUnit.SECONDS);
    assertTrue(out.toString(), out.indexOf("piped line") >= 0);
  }
}

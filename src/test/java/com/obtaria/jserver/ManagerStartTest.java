/*
 * Runs the manager's START and SHUTDOWN commands in separate JVMs through ManagerProcess. An
 * invalid configuration must make START fail and print its reason, a running manager must end
 * after SHUTDOWN, and a MANAGER_LOG path prefixed with + must be appended to and shared with the
 * session logs.
 */
package com.obtaria.jserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** START refusing an invalid configuration, logging to a file, and SHUTDOWN ending the manager. */
public class ManagerStartTest {
  @Test
  public void invalidConfigurationIsRefusedWithItsReason() throws Exception {
    ManagerProcess mp = new ManagerProcess("MAX_SESSIONS=many\n");
    String out = mp.run("START");
    assertTrue(out, out.contains("START failed"));
    assertTrue(out, out.contains("MAX_SESSIONS [many] is not an integer."));
  }

  @Test
  public void shutdownEndsTheManager() throws Exception {
    ManagerProcess mp = new ManagerProcess("");
    mp.startManager();
    assertTrue(mp.run("SHUTDOWN").contains("SHUTDOWN was successful."));
    assertTrue(mp.stopManager(""));
    assertTrue(mp.getLog(), mp.getLog().contains("JWaveManager shutting down"));
  }

  @Test
  public void appendedLogFileIsSharedWithTheSessions() throws Exception {
    ManagerProcess mp = new ManagerProcess("");
    File log = mp.write("m.log", "old line\n");
    // The session logs default to $MANAGER_LOG, "+" included.
    mp.write("jwave.cfg", "PORT=16500\nHTTP_PORT=16580\nMANAGER_LOG=+" + log + "\n");
    Process manager = mp.start(null, "START");
    String text = "";
    // Polls the log file itself, up to 600 times at 50 ms, because the manager writes there and
    // not to its output; the loop stops early if the process ends.
    for (int i = 0; i < 600 && manager.isAlive() && !text.contains("HTTP daemon started"); i++) {
      Thread.sleep(50);
      text = new String(Files.readAllBytes(log.toPath()));
    }
    assertTrue(mp.run("SHUTDOWN").contains("SHUTDOWN was successful."));
    assertTrue(manager.waitFor(30, TimeUnit.SECONDS));
    text = new String(Files.readAllBytes(log.toPath()));
    // The old line must still come first, and the file must hold no NUL byte.
    assertTrue(text, text.startsWith("old line\n") && text.indexOf('\0') < 0);
    // Lines from both the manager's start-up and its session parsing must land in the same file.
    assertTrue(text, text.contains("Parsing persistent sessions") && text.contains("WaveServer started"));
  }
}

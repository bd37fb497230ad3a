package com.obtaria.jserver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** START refusing an invalid configuration, and SHUTDOWN ending the manager process. */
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
}

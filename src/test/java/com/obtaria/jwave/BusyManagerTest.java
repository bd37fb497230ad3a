/*
 * Runs a manager allowed one session and holds that session with a ping. A second session request
 * must fail with the busy message while the manager has exactly one child process. Stopping the
 * manager must then end that engine too.
 */
package com.obtaria.jwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.jserver.ManagerProcess;

import org.junit.Test;

/** MAX_SESSIONS reached, and SHUTDOWN ending the manager with all its sessions. */
public class BusyManagerTest {
  @Test
  public void tooBusyThenShutdownEndsEverySession() throws Exception {
    ManagerProcess mp = new ManagerProcess("MAX_SESSIONS=1\n");
    mp.startManager();
    JWaveConnection first = JWaveConnection.getConnection();
    first.pingSession();
    try {
      JWaveConnection.getConnection().pingSession();
      fail("a second session started past MAX_SESSIONS");
    } catch (JWaveServerException e) {
      assertEquals("The server is too busy.  Try again later.", e.getMessage());
    }
    assertEquals(1, mp.getManager().descendants().count());
    java.util.List<ProcessHandle> engines = new java.util.ArrayList<>();
    mp.getManager().descendants().forEach(engines::add);
    assertTrue(mp.stopManager(""));
    // Gives the engine up to 100 polls 50 ms apart, about five seconds, to exit after the manager
    // stops.
    for (int i = 0; i < 100 && engines.get(0).isAlive(); i++) Thread.sleep(50);
    assertTrue(!engines.get(0).isAlive());
  }
}

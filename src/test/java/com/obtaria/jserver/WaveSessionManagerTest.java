/*
 * Exercises WaveSessionManager directly in the test JVM, on a manager built from a generated
 * config with its log turned off. Session IDs fall into three kinds: negative IDs come from a
 * queue of free IDs and are used for pooled sessions, zero asks for any pooled session, and
 * positive IDs are chosen by the client. The tests check the pool size, refusal when MAX_SESSIONS
 * is reached or an ID is gone, removal of dead sessions by checkSessions, and the return of an ID
 * when an engine ends during start-up.
 */
package com.obtaria.jserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The session manager's pool, free-ID queue and checks, on engine stand-in processes. */
public class WaveSessionManagerTest {
  @Test
  public void idQueueHandsOutInOrderAndRequeuesUniquely() {
    WaveSessionManager.PrimitiveIntegerQueue queue = new WaveSessionManager.PrimitiveIntegerQueue(null, 4);
    // An empty queue yields 0 instead of failing.
    assertEquals(0, queue.nextElement());
    queue.addElement(-1);
    queue.addElement(-2);
    queue.addElement(-3);
    // -1 is already queued, so addUniquely adds nothing; the size stays 3 and the order stays
    // first in, first out.
    queue.addUniquely(-1);
    assertEquals(3, queue.size());
    assertEquals(-2, queue.nextElement());
    assertEquals(-3, queue.nextElement());
    assertEquals(-1, queue.nextElement());
  }

  /**
   * Asks for the session with a ping begin component and requires an IOException whose message
   * contains the given text.
   */
  private static void assertRefused(WaveSessionManager sm, int id, String message) {
    try {
      sm.getWaveSession(new WaveBeginComponent("$JWAVE_PING", 1, id));
      fail("session " + id + " was handed out");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void poolLimitsExpiredIdsAndChecks() throws Exception {
    System.setProperty("VNI_DIR", ManagerProcess.VNI_DIR);
    // A pool of 2 and a cap of 2: IDs -1 and -2 go to the pooled sessions, so -3 is the next free
    // ID.
    ManagerProcess files = new ManagerProcess("MANAGER_LOG=NULL\nSESSION_POOL_SIZE=2\nMAX_SESSIONS=2\n");
    JWaveManager manager = new JWaveManager(new java.io.File(files.dir, "jwave.cfg").getPath());
    WaveSessionManager sm = manager.getWaveSessionManager();
    try {
      assertEquals("2", manager.getSessionInfo().get("NUM_POOLED_SESSIONS").toString());
      assertEquals(-3, sm.getFreeSessionID());

      // ID 0 takes a pooled session and hands its ID back in the begin component.
      WaveBeginComponent wbc = new WaveBeginComponent("$JWAVE_PING", 1, 0);
      WaveSession pooled = sm.getWaveSession(wbc);
      assertEquals(pooled.getSessionID(), wbc.getSessionID());
      // Which of the two pooled sessions is handed out is not fixed.
      assertTrue(pooled.getSessionID() == -1 || pooled.getSessionID() == -2);
      assertEquals("1", manager.getSessionInfo().get("NUM_POOLED_SESSIONS").toString());

      // A negative ID that is not in the table is refused as gone.
      assertRefused(sm, -50, " session (-50) no longer exists.");

      // A new positive ID makes room by closing the remaining pooled session.
      WaveSession five = sm.getWaveSession(new WaveBeginComponent("$JWAVE_PING", 1, 5));
      assertEquals(5, five.getSessionID());
      assertEquals("0", manager.getSessionInfo().get("NUM_POOLED_SESSIONS").toString());
      // The pooled session in use and session 5 make two, the cap, so ID 6 is refused.
      assertRefused(sm, 6, "The server is too busy.");

      // A session whose process died is removed by the check; its client-chosen ID is not put
      // in the queue of free IDs.
      five.destroyProcess();
      // Clearing the process field as well makes isValid false, as the next line checks.
      five.waveProcess_ = null;
      assertFalse(five.isValid());
      sm.checkSessions();
      assertFalse(sm.sessionTable_.containsKey(Integer.valueOf(5)));
      assertFalse(sm.sessionQueue_.contains(Integer.valueOf(5)));
    } finally {
      sm.shutdownAllSessions();
    }
  }

  @Test
  public void engineThatEndsAtOnceFailsAndFreesItsId() throws Exception {
    System.setProperty("VNI_DIR", ManagerProcess.VNI_DIR);
    ManagerProcess files = new ManagerProcess("MANAGER_LOG=NULL\nSESSION_POOL_SIZE=0\n"
        + "SESSION_START_TIMEOUT=5\nWAVESERVER_CMD=/bin/true\n");
    JWaveManager manager = new JWaveManager(new java.io.File(files.dir, "jwave.cfg").getPath());
    WaveSessionManager sm = manager.getWaveSessionManager();
    assertRefused(sm, 0, "Wave Startup Failed: PV-WAVE ended its output before it started");
    // /bin/true ends at once with no output; with a pool of 0, ID 0 starts a new engine, and its
    // failure puts that engine's ID -1 back at the end of the free queue.
    assertEquals(-1, ((Integer) sm.sessionQueue_.lastElement()).intValue());
  }
}

/*
 * Runs a manager with one persistent session ID, 7, and follows sessions through JWaveConnection
 * and JWaveAdmin. A new connection takes the pooled session and keeps its data, while a second
 * connection gets another session. Shutting one down ends its engine, a later request naming its
 * ID is refused, and ID 7 starts on first use.
 */
package com.obtaria.jwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.jserver.ManagerProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Engine sessions as clients see them: pooled, kept, pinged, closed, persistent. */
public class SessionTest {
  static ManagerProcess mp;

  @BeforeClass
  public static void startManager() throws Exception {
    mp = new ManagerProcess("PERSISTENT_SESSION_IDS=7\n");
    mp.startManager();
  }

  @AfterClass
  public static void stopManager() throws Exception {
    mp.stopManager("");
  }

  /**
   * Engines are counted as the manager's live descendant processes.
   */
  static long engines() {
    return mp.getManager().descendants().filter(ProcessHandle::isAlive).count();
  }

  /**
   * Opens a fresh connection on each call; the report comes back as the INFO return value.
   */
  static String sessionInfo() throws JWaveException {
    JWaveAdmin admin = new JWaveAdmin(JWaveConnection.getConnection(), "");
    admin.getSessionInfo();
    return (String) admin.getReturnData("INFO");
  }

  @Test
  public void sessionsArePooledKeptPingedAndClosed() throws Exception {
    JWaveAdmin admin = new JWaveAdmin(JWaveConnection.getConnection(), "");
    admin.getSessionInfo();
    // The pooled session ID, which the next connection must receive.
    String pooled = (String) admin.getReturnData("POOLED_SESSION_IDS");
    JWaveConnection a = JWaveConnection.getConnection();
    new JWaveDataProxy(a, "KEPT").store("in A");
    int idA = a.getSessionID();
    assertEquals(pooled, Integer.toString(idA));
    assertEquals("in A", new JWaveDataProxy(a, "KEPT").retrieve());
    assertEquals(idA, a.getSessionID());
    a.pingSession();

    JWaveConnection b = JWaveConnection.getConnection();
    // B has its own session, so the data stored through A is not visible.
    assertNull(new JWaveDataProxy(b, "KEPT").retrieve());
    assertNotEquals(idA, b.getSessionID());
    assertTrue(sessionInfo().contains("   " + idA + " : idle for 0 minutes"));

    long before = engines();
    a.shutdown();
    // Waits up to about five seconds for the engine count to drop by one.
    for (int i = 0; i < 100 && engines() >= before; i++) Thread.sleep(50);
    assertEquals(before - 1, engines());

    // A new session request clears the closed one; naming its ID is then refused.
    JWaveConnection c = JWaveConnection.getConnection();
    c.pingSession();
    JWaveConnection late = JWaveConnection.getConnection();
    late.setSessionID(idA);
    try {
      late.pingSession();
      fail("a closed session answered");
    } catch (JWaveServerException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("(" + idA + ") no longer exists"));
    }

    // A persistent ID is started on demand.
    JWaveConnection p = JWaveConnection.getConnection();
    // Set before first use, so the session is started for that ID.
    p.setSessionID(7);
    new JWaveDataProxy(p, "P").store(1.0);
    assertEquals(7, p.getSessionID());
    assertTrue(sessionInfo().contains("   7 : idle for 0 minutes (Persistent)"));
    b.shutdown();
    c.shutdown();
    p.shutdown();
  }
}

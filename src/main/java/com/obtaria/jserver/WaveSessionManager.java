/*
 * Keeps the running PV-WAVE sessions in sessionTable_, keyed by integer ID, and decides which
 * session serves each client request. New sessions that the client does not name take negative IDs
 * from a FIFO queue of free IDs, and shutdownSession puts those IDs back; positive IDs come from
 * the client and are never queued. A pool of sessions started ahead of time is topped up to
 * SESSION_POOL_SIZE and drained by requests that carry ID 0. A timer thread calls checkSessions
 * and then updateSessionPool on a fixed delay, removing invalid sessions and idle ones that are
 * neither pooled nor listed as persistent.
 */
package com.obtaria.jserver;

import com.obtaria.util.Log;
import com.obtaria.util.Timed;
import com.obtaria.util.Timer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class WaveSessionManager {
  /**
   * Timer callback: each tick first drops invalid and idle sessions and only then refills the
   * pool, so slots freed by the check can go to new pooled sessions in the same tick.
   */
  protected class SessionChecker implements Timed {
    public void tick(Timer t_) {
      managerLog_.println("Idle Session Check", Log.VERBOSE);
      checkSessions();
      updateSessionPool();
      // After sessions have been shut down, asks the JVM to collect garbage and run pending
      // finalizers.
      System.gc(); System.runFinalization();
    }

    SessionChecker() {
    }
  }
  
  /**
   * FIFO of int values held as Integer objects in the inherited Vector; callers take from the head
   * and add to the tail.
   */
  protected static class PrimitiveIntegerQueue extends Vector {
    private WaveSessionManager sessionManager;
    protected PrimitiveIntegerQueue(WaveSessionManager sessionManager_,
        int initialCapacity_) {
      super(initialCapacity_);
      sessionManager = sessionManager_;
      this.sessionManager = sessionManager;
    }

    /**
     * On an empty queue firstElement throws NoSuchElementException, which is turned into 0, so a
     * result of 0 means no free ID.
     */
    protected final synchronized int nextElement() {
      try {
        int n = ((Integer)firstElement()).intValue();
        removeElementAt(0);
        return n;
      } catch (NoSuchElementException e) {
        return 0;
      }
    }

    /**
     * Boxes the int; the inner call resolves to Vector.addElement(Object), not to this method.
     */
    protected final synchronized void addElement(int n_) {
      addElement(new Integer(n_));
    }

    /**
     * Removes the matching entries it finds and then appends n_ at the tail, so a returned ID goes
     * to the back of the line.
     */
    protected final synchronized void addUniquely(int n_) {
      for (Enumeration e = elements(); e.hasMoreElements();) {
        Integer i = (Integer)e.nextElement();
        if (i.intValue() == n_) {
          removeElement(i);
        }
      }
      addElement(n_);
    }
  }

  /**
   * Reads MAX_SESSIONS, PERSISTENT_SESSION_IDS, SESSION_IDLE_TIMEOUT, SESSION_IDLE_CHECK_INTERVAL
   * and SESSION_POOL_SIZE from the manager's properties, starts the idle-check timer and fills the
   * pool before returning.
   */
  WaveSessionManager(JWaveManager jwMgr_) {
    jwaveManager_ = jwMgr_;
    sessionTable_ = new Hashtable();      
    managerLog_ = JWaveManager.getLog();
    maxSessions_ = jwaveManager_.getPropertyAsInt("MAX_SESSIONS");
	// The queue is sized to 1000 times MAX_SESSIONS; with MAX_SESSIONS 5 that is 5000, and the
	// loop below queues the 4999 IDs -1 through -4999 in that order.
	final int QSIZE = (1000 * maxSessions_);
    sessionQueue_ = new PrimitiveIntegerQueue(this, QSIZE);
    
    // Free IDs handed out to new sessions are negative
    for (int i = 1; i < QSIZE; i++) sessionQueue_.addElement(-i);

    // Parse the persistent session IDs
    final String pStr = jwaveManager_.getProperty("PERSISTENT_SESSION_IDS");
    managerLog_.println("Parsing persistent sessions: " + pStr);
    // Tokens are split on spaces, commas, tabs and line breaks, so "12, 15" yields 12 and 15;
    // non-positive numbers and tokens that fail to parse are logged and skipped.
    StringTokenizer st = new StringTokenizer(pStr, " ,\t\n\r");
    while (st.hasMoreTokens()) {
      String num = st.nextToken();
      try {
        Integer i = new Integer(num);
        int inum = i.intValue();
        if (inum > 0) {
          // The same Integer is used as key and value; only the keys are read, by containsKey and
          // by the key enumeration in getSessionInfo.
          persistentSessions_.put(i, i);
        } else {
          managerLog_.println("Can not set non-positive session ID [" + i +
              "] as persistent");
        }
      } catch (Exception e) {
        managerLog_.println("Error parsing [" + num +
                             "] as persistent session ID: " + e);
      }
    }

    // Both timeout properties are in minutes; a SESSION_IDLE_TIMEOUT of 30 gives 1,800,000 ms.
    timeoutLength_ = 60000 *
        jwaveManager_.getPropertyAsInt("SESSION_IDLE_TIMEOUT");
    int fixedDelay = 60000 *
        jwaveManager_.getPropertyAsInt("SESSION_IDLE_CHECK_INTERVAL");
    // The timer starts before sessionPoolMaxSize_ is assigned below, so a tick that fires that
    // early sees a pool size of 0 and skips refilling.
    Timer sessionTimer = new Timer(new SessionChecker(), fixedDelay);
    sessionTimer.start();


    sessionPoolMaxSize_ =
        jwaveManager_.getPropertyAsInt("SESSION_POOL_SIZE");
    // Starts pooled sessions now, so requests that arrive right after construction can be served
    // from the pool.
    updateSessionPool();
  }

  /**
   * A session is removed when it reports itself invalid, or when it has been idle longer than
   * timeoutLength_ and is neither pooled nor persistent; pooled and persistent sessions are
   * removed only once invalid.
   */
  protected void checkSessions() {
    for (Enumeration e = sessionTable_.keys(); e.hasMoreElements();) {
      Integer i = (Integer) e.nextElement();
      WaveSession ws = (WaveSession) sessionTable_.get(i);
      boolean remove = !ws.isValid();
      if (!remove) {
        if (ws.isTimedOut(timeoutLength_) &&
            !sessionPool_.containsKey(i) &&
            !persistentSessions_.containsKey(i)) {
          remove = true;
          managerLog_.println("WaveSession [" + i + "] timed out");
        }
      }
      // shutdownSession also returns a negative ID to the free queue.
      if (remove) shutdownSession(i.intValue());
    }
  }

  /**
   * Called to obtain a valid session ID.
   */
  protected int getFreeSessionID() {
    // Returns 0 when no free ID is left; otherwise the head of the queue, which starts at -1 and
    // counts down.
    if (sessionQueue_.isEmpty()) {
      return 0;
    } else {
      return sessionQueue_.nextElement();
    }
  }

  /**
   * Returns a session ID to the queue of free IDs.
   */
  protected void setAvailableSession(int id_) {
    // Because addUniquely appends at the tail, a returned ID is reused only after the IDs queued
    // ahead of it.
    sessionQueue_.addUniquely(id_);
  }

  /**
   * Sessions started in advance and not yet given to a client; each is also in sessionTable_, so
   * pooled sessions count against MAX_SESSIONS.
   */
  private Hashtable sessionPool_ = new Hashtable();
  /**
   * Positive IDs from PERSISTENT_SESSION_IDS; these sessions are exempt from the idle timeout.
   */
  private Hashtable persistentSessions_ = new Hashtable();

  protected JWaveManager jwaveManager_;
  protected long timeoutLength_; // In milliseconds
  protected int maxSessions_;
  /**
   * All running sessions, pooled or not, keyed by Integer ID.
   */
  protected Hashtable sessionTable_;
  protected Log managerLog_;
  PrimitiveIntegerQueue sessionQueue_;
  private int sessionPoolMaxSize_;

  /**
   * Starts sessions through createSession(0), which assigns queued negative IDs, until the pool
   * reaches its size or sessionTable_ reaches MAX_SESSIONS; a pool size of 0 or less turns pooling
   * off, and the first failure stops refilling until the next call.
   */
  protected void updateSessionPool() {
    if ((sessionPoolMaxSize_ <= 0) || (sessionTable_.size() >= maxSessions_)) {
      return;
    }
    while (sessionPool_.size() < sessionPoolMaxSize_) {
      if (sessionTable_.size() >= maxSessions_) {
        return;
      }
      try {
        managerLog_.println("Session Pool is starting new session (" +
                             (sessionPool_.size() + 1) + "/" +
                             sessionPoolMaxSize_ + ")....");
        WaveSession ws = createSession(0);
        Integer i = new Integer(ws.getSessionID());
        sessionPool_.put(i, ws);
      } catch (Exception e) {
        managerLog_.println("Session Pool giving up on " +
                             "starting new sessions.");
        return;
      }
    }
  }

  /**
   * Takes whichever key the Hashtable enumerates first, so the choice is unspecified; 0 means the
   * pool is empty. The session stays in sessionTable_ and, now out of the pool, becomes subject to
   * the idle timeout.
   */
  protected int getPooledSession() {
    synchronized (sessionPool_) {
      if (sessionPool_.size() == 0) return 0;
      Integer key = (Integer) sessionPool_.keys().nextElement();
      sessionPool_.remove(key);
      return key.intValue();
    }
  }


  /**
   * ID 0 takes a pooled session and writes its ID back to wbc_; a known ID returns its running
   * session; an unknown positive ID starts a session under that ID; an unknown negative ID fails
   * with an IOException.
   */
  synchronized WaveSession getWaveSession(WaveBeginComponent wbc_) throws IOException {
    WaveSession ws = null;
    int sessionID = wbc_.getSessionID();
    if (sessionID == 0) {
      sessionID = getPooledSession();
      wbc_.setSessionID(sessionID);
    }
    Integer i = new Integer(sessionID);
    if (sessionTable_.containsKey(i)) {
      ws = (WaveSession) sessionTable_.get(i);
    } else {
      if (sessionID < 0) {
        managerLog_.println("Attempt to access expired WaveSession: ID = " + sessionID, Log.TERSE);
        throw new IOException("This PV-WAVE session (" + sessionID + ") no longer exists.  " + "It has either exited or timed out.");
      }
      ws = createSession(sessionID);
      // Reached only when the pool was empty, so the new session's ID is written back for the
      // client.
      if (sessionID == 0) wbc_.setSessionID(ws.getSessionID());
    }
    return ws;
  }

  /**
   * Runs checkSessions first so dead and idle sessions free their slots, then shuts down pooled
   * sessions one by one while the table is full; it fails only if the table is still full once no
   * pooled session is left.
   */
  protected synchronized WaveSession createSession(int sessionID) throws IOException {
    checkSessions();
    while (sessionTable_.size() >= maxSessions_) {
      int id = getPooledSession();
      if (id == 0) break;
      shutdownSession(id);
    }
    if (sessionTable_.size() >= maxSessions_) {
      managerLog_.println("Request for new session exceeds MAX_SESSIONS (" +
                           maxSessions_ + ")", Log.TERSE);
      throw new IOException("The server is too busy.  Try again later.");
    } else {
      WaveSession ws = null;
      // 0 asks for a queued negative ID.
      if (sessionID == 0) sessionID = getFreeSessionID();
      managerLog_.println("Starting new PV-WAVE process - ID: " + sessionID);
      try {
        ws = new WaveSession(sessionID, jwaveManager_);
        ws.initialize();
        // Both initialize and ping must succeed before the session is stored; on failure the
        // partly started session is shut down and a negative ID is returned to the queue before
        // rethrowing.
        ws.ping();
      } catch (IOException e) {
        managerLog_.println("Unable to start WaveSession: " + e, Log.TERSE);
        if (ws != null) ws.shutdown();
        if (sessionID < 0) setAvailableSession(sessionID);
        throw e;
      }
      Integer i = new Integer(sessionID);
      sessionTable_.put(i, ws);
      return ws;
    }
  }

  /**
   * Builds counts, idle minutes per active session, pooled IDs and the state of each persistent
   * session as properties, plus an INFO text that sums them up.
   */
  Properties getSessionInfo() {
    Properties props = new Properties();

    props.put("NUM_SESSIONS", new Long(sessionTable_.size()));
    props.put("NUM_POOLED_SESSIONS", new Long(sessionPool_.size()));
    props.put("NUM_ACTIVE_SESSIONS", new Long(sessionTable_.size() -
                                              sessionPool_.size()));

    StringBuffer sbuf = new StringBuffer();
    StringBuffer sbuf0 = null;
    if ((sessionTable_.size() - sessionPool_.size()) > 0) {
      sbuf.append("The active sessions are:\n");
      for (Enumeration e = sessionTable_.keys(); e.hasMoreElements();) {
        Integer key = (Integer)e.nextElement();
        int i = key.intValue();
        WaveSession ws = (WaveSession)sessionTable_.get(key);
        if (ws.isValid() && !sessionPool_.containsKey(key)) {
          // Idle milliseconds are divided by 60000 and truncated, so 119999 ms shows as 1 minute.
          Long idleTime = new Long(ws.idleTime() / 60000);
          if (i < 0) {
            // Negative IDs get an M in the key, so ID -3 becomes SESSION_M3_IDLE_MIN.
            props.put("SESSION_M" + (-i) + "_IDLE_MIN", idleTime);
          } else {
            props.put("SESSION_" + i + "_IDLE_MIN", idleTime);
          }
          sbuf.append("   ");
          sbuf.append(key.toString());
          sbuf.append(" : idle for ");
          sbuf.append(idleTime.toString());
          sbuf.append(" minutes");
          if (persistentSessions_.containsKey(key))
            sbuf.append(" (Persistent)");
          sbuf.append("\n");
        }
      }
    } else {
      sbuf.append("There are no active sessions.\n");
    }

    sbuf0 = new StringBuffer();
    if (sessionPool_.size() != 0) {
      sbuf.append("The unused pooled sessions are:\n");
      boolean more = false;
      for (Enumeration e = sessionPool_.keys(); e.hasMoreElements();) {
        if (more) sbuf0.append(", ");
        else more = true;
        sbuf0.append(e.nextElement());
      }
      props.put("POOLED_SESSION_IDS", sbuf0.toString());
      sbuf.append("   "); sbuf.append(sbuf0.toString()); sbuf.append("\n");
    } else {
      sbuf.append("The session pool is empty.\n");
      props.put("POOLED_SESSION_IDS", "None");
    }

    Enumeration e = persistentSessions_.keys();
    // sbuf0 is reused for the list of persistent IDs that are not running, so it is emptied here.
    sbuf0.setLength(0);
    boolean more = false;
    while (e.hasMoreElements()) {
      Integer i = (Integer)e.nextElement();
      // A persistent ID counts as running only while it is in sessionTable_.
      if (sessionTable_.containsKey(i)) {
        props.put("PERSISTENT_SESSION_" + i, "Running");
      } else {
        props.put("PERSISTENT_SESSION_" + i, "Not Running");
        if (more) sbuf0.append(", ");
        else more = true;
        sbuf0.append(i.toString());
      }
    }
    if (sbuf0.length() == 0) {
      sbuf.append("All persistent sessions are running.\n");
    } else {
      sbuf.append("Persistent sessions that are not running are:\n");
      sbuf.append(sbuf0.toString());
      sbuf.append("\n");
    }
    props.put("INFO", sbuf.toString());
    return props;
  }

  /**
   * Removes the session from the pool and the table before calling its shutdown, so no later
   * lookup finds it; an ID not in the table is ignored.
   */
  protected void shutdownSession(int sessionID) {
    Integer i = new Integer(sessionID);
    if (!sessionTable_.containsKey(i)) return;
    WaveSession ws = (WaveSession) sessionTable_.get(i);
    managerLog_.println("Shutting down [" + sessionID + "]", Log.VERBOSE);
    sessionPool_.remove(i);
    sessionTable_.remove(i);
    ws.shutdown();

    // Only the negative IDs of the free queue are handed out again.
    if (sessionID < 0) setAvailableSession(sessionID);
  }

  protected void shutdownAllSessions() {
    managerLog_.println("Shutting down all WaveSessions", Log.VERBOSE);
    for (Enumeration e = sessionTable_.keys(); e.hasMoreElements();) {
      Integer i = (Integer) e.nextElement();
      shutdownSession(i.intValue());
    }
    // Both maps are cleared after the loop.
    sessionPool_.clear();
    sessionTable_.clear();
  }

  /**
   * Runs when the manager is garbage collected and stops the sessions it still holds.
   */
  protected void finalize() throws Throwable {
    shutdownAllSessions();

    super.finalize();
  }
}

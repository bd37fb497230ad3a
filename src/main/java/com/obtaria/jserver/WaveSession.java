package com.obtaria.jserver;

import com.obtaria.util.Log;
import com.obtaria.util.StreamPipe;
import com.obtaria.util.TaskTimer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/** This class represents a single instance of a WAVESERVER process.
  * The control session is created by the JWaveManager class.  The only functionality
  * provided is to issue a wave command through the WaveSession and ensure robust error checking.
  */
public class WaveSession {

  public WaveSession(int sessID, JWaveManager wm) throws IOException {
    jwaveManager_ = wm;
    managerLog_ = JWaveManager.getLog();
    sessionID_ = sessID;
    String outLogName = jwaveManager_.getProperty("SESSION_OUT_LOG");
    if (outLogName == null || outLogName.equals("")) outLogName = "TERMINAL";
    if (!(outLogName.equalsIgnoreCase("TERMINAL") || outLogName.equalsIgnoreCase("NULL"))) {
      // User has specified a log file (TERMINAL means log goes to System.out).
      // A leading "+" (appending, as taken over from MANAGER_LOG) is not part of the name.
      if (outLogName.startsWith("+")) outLogName = outLogName.substring(1);
      // Build the log name (replace the first # with the session #)
      int spotHashMark = outLogName.indexOf('#');
      if (spotHashMark != -1) {
        // For example, "wave#.log" for session 7 becomes "wave7.log". Only the first '#' is
        // replaced.
        outLogName =     outLogName.substring(0,spotHashMark) + sessionID_ +
                     outLogName.substring(spotHashMark+1);
        // Delete any existing file with this name.
        File testFile = new File(outLogName);
        // The old file is deleted only when the name contains '#'. A fixed name is handed to Log
        // with any existing file left in place.
        if (testFile.exists()) testFile.delete();
      }
      sessionLog_ = new Log(outLogName);
    }
    // For NULL, sessionLog_ stays the System.out default with logging turned off.
    if (outLogName.equalsIgnoreCase("NULL"))
      // We want no logging.
      sessionLog_.setLogging(false);
    else {
      sessionLog_.setLogging(true);
      sessionLog_.setVerbosity(managerLog_.getVerbosity());
    }
    String exeString = jwaveManager_.getProperty("WAVESERVER_CMD");
    JServerConfig jcon = jwaveManager_.getServerConfig();
    Vector jconVec = new Vector();
    // Only the server configuration entries form the environment. A non-null envp array means the
    // child does not inherit this JVM's environment.
    for (Enumeration e=jcon.keys(); e.hasMoreElements() ;) {
      String key = (String) e.nextElement();
      jconVec.addElement(key+"="+jcon.getProperty(key));
    }
    String[] environStrings = new String[jconVec.size()];
    jconVec.copyInto(environStrings);
    try {
      waveProcess_=Runtime.getRuntime().exec(exeString,environStrings);
    } catch (IOException e) {
        String msg = "Could not start PV-WAVE Process: " + e;
        managerLog_.println(msg, Log.TERSE);
        sessionLog_.println(msg, Log.TERSE);
        destroyProcess();
        throw e;
    }
  }

  /** Executes a PV-WAVE callWave command.
    */
  public synchronized void callWave(WaveBeginComponent wbc, Component[] params, InputStream callWaveIn,  OutputStream callWaveOut) throws IOException {
    managerLog_.enter("WaveSession.callWave", Log.VERBOSE);
    // Delete any existing connections (Will only be one if there was an exception in a previous callWave)
    // This is safe to call because there can only be one client at a time accessing a wave session.
    closeSocket();
    waveSocket_ = new Socket(InetAddress.getLocalHost(), wavePort_);
    DataOutputStream wout = new DataOutputStream(waveSocket_.getOutputStream());
    // Cleared before wbc is written. With no output stream, the reply check further down is also
    // skipped and nothing is read back.
    if (callWaveOut == null) wbc.setReplyExpected(false);
    wbc.write(wout);
    if (params != null)
      for (int i=0; i<params.length; i++) {
        params[i].write(wout);
      }
    // Every stage of the exchange refreshes the idle clock, so a long transfer does not count as
    // idle time.
    updateConnectTime();
    if (callWaveIn != null) {
      // There is data to send to wave.  Loop through the input stream until we encounter
      // a component whose type byte is an unsigned 255.
      DataInputStream in = (callWaveIn instanceof DataInputStream) ? (DataInputStream) callWaveIn : new DataInputStream(callWaveIn);
      int inChar, count = 0;
      int length;
      do {
        // For each component being sent, copy its type byte, length and data forward.
        inChar = in.readUnsignedByte();
        wout.writeByte(inChar);
        length = in.readInt();
        wout.writeInt(length);
        byte[] serBuf = new byte[1024];
        int chunkSize = (length < serBuf.length) ? length : serBuf.length;
        int ndone;
        int chunk=0;
        // Copies exactly length bytes in reads of at most 1024. For example, a length of 2500 is
        // read as 1024, 1024, then 452 once the remainder drops below the buffer size. Offset
        // chunk stays 0, so each read refills the buffer from the start. The loop also ends early
        // if the client stream ends.
        while ((length != 0) && (ndone = in.read(serBuf, chunk, chunkSize)) != -1) {
          wout.write(serBuf,chunk,ndone);
          wout.flush();
          length -= ndone;
          if (length < serBuf.length) chunkSize=length;
        }
      } while (inChar != Component.END);
      updateConnectTime();
      Thread.yield();
    }
    if (wbc.getReplyExpected() && callWaveOut != null) {
      managerLog_.println("\tAwaiting reply...", Log.VERBOSE);
      InputStream rin = waveSocket_.getInputStream();
      // Send the reply back to the client.
      StreamPipe.connectStreams(rin, callWaveOut);
      updateConnectTime();
    }
    closeSocket();
    // running_ is cleared before shutdown(). shutdown() then reaches closeWave(), where isValid()
    // returns false, so a second close command is not sent.
    if (wbc.getCommand().equals(CLOSE_COMMAND)) {
      running_ = false;
      shutdown();
    }
    managerLog_.exit("WaveSession.callWave", Log.VERBOSE);
  }

  public void callWave(WaveBeginComponent wbc, InputStream callWaveIn,  OutputStream callWaveOut) throws IOException {
    callWave(wbc, null, callWaveIn, callWaveOut);
  }
  public void callWave(WaveBeginComponent wbc, OutputStream callWaveOut) throws IOException {
    // With no input stream, a single END component of type 255 is sent as the only parameter,
    // which terminates the request.
    callWave(wbc, new Component[] {new Component(Component.END,"END")}, null, callWaveOut);
  }

  public void ping() throws IOException {
    int pingAttempts = jwaveManager_.getPropertyAsInt("PING_ATTEMPTS");
    int msInterval = jwaveManager_.getPropertyAsInt("PING_INTERVAL");
    int attempt=0;
    boolean gotConnection=false;
    boolean pingSuccess=false;
    // Only an IOException, meaning no connection, is retried. A connection that returns a bad
    // reply ends the loop at once. If PING_ATTEMPTS is 0 or less, nothing is tried and the
    // not-connected exception reports 0 attempts.
    while (!gotConnection && attempt<pingAttempts) {
      attempt++;
      try {
        pingSuccess = simpleCallWave(PING_COMMAND);
        gotConnection = true;
      } catch (IOException e) {
          String msg = "WaveSession to PV-WAVE connection attempt: " + attempt;
          managerLog_.println(msg);
          try {
              Thread.sleep(msInterval);
          } catch (InterruptedException ie) {}
      }
    }
    if (!gotConnection)
      throw new IOException("Could not connect to PV-WAVE after "+attempt+" attempts.");
    if (!pingSuccess)
      throw new IOException("Bad reply from PV-WAVE: "+getSimpleCallWaveError());
    managerLog_.println("PING succeeded", Log.VERBOSE);
  }

  /** Returns false if the wave process is not running or if it is running but errored out.
    */
  public boolean isValid() {
    if ((waveProcess_ == null) || !running_) return false;
    try {
      // If this does not throw an exception, the process is dead
      waveProcess_.exitValue();
      destroyProcess();
      running_ = false;
      return false;  // Not valid
    } catch (IllegalThreadStateException e) {}
    return true; // Process exists and running
  }

  /** Returns the ID of this session.
    */
  public int getSessionID() {
    return sessionID_;
  }
  /** Returns the port number that PV-WAVE is listening on.
    */
  public int getWavePort() {
    return wavePort_;
  }

  /**
   * lastConnectTime_ starts at 0, so a session that has never completed a call shows an idle time
   * equal to the current epoch time and counts as timed out.
   */
  public boolean isTimedOut(long timeOut) {
    // Return true if there has not been a connecton in timeOut milliseconds.
    if (idleTime() > timeOut) return true;
    return false;
  }

  public long idleTime() {
    return System.currentTimeMillis()-lastConnectTime_;
  }

  public String toString() {
    return new String("SessionID: "+sessionID_+"  Port: "+wavePort_);
  }
  /** Send the CLOSE_COMMAND to the PV-WAVE Process.
    */
  protected void closeWave() {
    if (!isValid()) return;
    // Cleared before sending the close command. When callWave sees CLOSE_COMMAND, its own
    // shutdown() call finds shutdown_ already set or isValid() false and does not recurse into
    // another close.
    running_ = false;
    boolean success=false;
    try {
      // SESSION_START_TIMEOUT is in seconds, so 30 becomes 30000 ms.
      success = simpleCallWave(CLOSE_COMMAND, jwaveManager_.getPropertyAsInt("SESSION_START_TIMEOUT")*1000);
      if (!success)
        managerLog_.println("Error while closing PV-WAVE: "+getSimpleCallWaveError(), Log.VERBOSE);
    } catch (IOException e) {
        managerLog_.println("Exception while closing PV-WAVE: "+e, Log.VERBOSE);
    }
  }

  protected void closeSocket() {
    if (waveSocket_ != null) {
      try { waveSocket_.close(); }
      catch (IOException e) {}
      finally { waveSocket_ = null; }
    }
  }

  /** Tells the StreamPipe threads to stop.
  */
  protected void stopLogThreads() {
    if (errLogPipe_ != null) {
      errLogPipe_.stopPipe();
      errLogPipe_=null;
    }
    if (logPipe_ != null) {
      logPipe_.stopPipe();
      logPipe_=null;
    }
  }

  protected void destroyProcess() {
    if (waveProcess_ != null)
      waveProcess_.destroy();
    waveProcess_ = null;
  }

  /** Shuts down the PV-WAVE process in the case that it is still running.
    */
  public void shutdown() {
    // closeWave() must run first, while the process and port are still alive. The socket, log
    // pipes and process are released after it.
    if (shutdown_) return;  // Can be called twice..
    shutdown_ = true;
    managerLog_.println("Shutting down "+this);
    closeWave();
    managerLog_.println("Wave closed, releasing other resources...", Log.VERBOSE);
    closeSocket();
    stopLogThreads();
    destroyProcess();
  }

  /** Initializes the PV-WAVE process after it has been instantiated.
  * @exception IOException if the the PV-WAVE process could not be initialized.
  */
  protected void initialize() throws IOException {
    if (running_) return;
    if (waveProcess_ == null) throw new IOException("Attempt to initialize nonexistant process for "+this);
    BufferedReader errStream = new BufferedReader(new InputStreamReader(waveProcess_.getErrorStream()));
    String errOutputName = jwaveManager_.getProperty("SESSION_ERR_LOG");
    if (errOutputName == null || errOutputName.equals("")) errOutputName = "TERMINAL";
    if (!(errOutputName.equalsIgnoreCase("TERMINAL") || errOutputName.equalsIgnoreCase("NULL"))) {
      // User has specified a log file (TERMINAL means log goes to System.out).
      if (errOutputName.startsWith("+")) errOutputName = errOutputName.substring(1);
      // Build the log name (replace the first # with the session #)
      int spotHashMark = errOutputName.indexOf('#');
      if (spotHashMark != -1) {
        String sessErrName =   errOutputName.substring(0,spotHashMark) + sessionID_ +
                     errOutputName.substring(spotHashMark+1);
        // Delete any existing file with this name, unless it is shared with the output log.
        if (!jwaveManager_.getProperty("SESSION_ERR_LOG").equals(jwaveManager_.getProperty("SESSION_OUT_LOG"))) {
          File testFile = new File(sessErrName);
          if (testFile.exists()) testFile.delete();
        }
        errOutputName = sessErrName;
      }
      // Appended to, as the file may be shared with the manager's and the session's logs.
      sessionErrOut_ = new FileOutputStream(errOutputName, true);
    }
    // NULL gives a null stream to the pipe. TERMINAL keeps the System.out default.
    if (errOutputName.equalsIgnoreCase("NULL"))
      // We want no logging.
      sessionErrOut_ = null;
    // Started before waiting for startup so the process's error output is consumed while PV-WAVE
    // starts.
    errLogPipe_ = new StreamPipe(errStream, sessionErrOut_, false);
    new Thread(errLogPipe_).start();
    BufferedReader procStream = new BufferedReader(new InputStreamReader(waveProcess_.getInputStream()));
    int timeout = jwaveManager_.getPropertyAsInt("SESSION_START_TIMEOUT")*1000;
    WaitForStartup_ waitForStartup = new WaitForStartup_(procStream);
    TaskTimer.timeOutTask(waitForStartup, timeout);
    // startupFailed() is true unless run() parsed a port. This includes the case where the task
    // never finished, which leaves the reason "Timeout Exceeded".
    if (waitForStartup.startupFailed()) {
      String msg = "Wave Startup Failed: "+waitForStartup.failReason();
      managerLog_.println(msg, Log.TERSE);
      sessionLog_.println(msg, Log.TERSE);
      destroyProcess();
      try { procStream.close(); } catch (IOException e) {}
      shutdown();
      throw new IOException(msg);
    }
    // Now start the logging thread.
    logPipe_ = new StreamPipe(procStream, sessionLog_.getLogOutput(), false);
    new Thread(logPipe_).start();
    running_ = true;
  }

  /** Simple internal method used to send a command to PV-WAVE within a timeout
    * and check for SUCCESS being passed back.  It is used to verify that the
    * connection is alive (ping) and to close the Wave Process.
    */
  protected boolean simpleCallWave(String command, long timeout) throws IOException {
    SimpleCallWaveWrapper wrapper = new SimpleCallWaveWrapper(command);
    // The call runs in another thread. An IOException it raised is rethrown here, and a timeout is
    // reported as false with an error message instead.
    boolean waveLive = TaskTimer.timeOutTask(wrapper, timeout);
    if (wrapper.except != null)
      throw wrapper.except;
    if (!waveLive) {
      StringBuffer err = new StringBuffer();
      err.append("PV-WAVE Timed Out.  Did not reply within ");
      err.append(timeout).append(" milliseconds.");
      simpleCallWaveError_ = err.toString();
      return false;
    } else {
      return wrapper.success;
    }
  }

  protected boolean simpleCallWave(String command) throws IOException {
    WaveBeginComponent wbc = new WaveBeginComponent(command, 0, sessionID_, true);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    callWave(wbc, bout);
    Component reply = Component.newComponent(new ByteArrayInputStream(bout.toByteArray()));
    // See if we got a valid reply.
    if (reply.getType() != Component.BEGIN_REPLY) {
      simpleCallWaveError_ = "Invalid reply from PV-WAVE.";
      return false;
    }
    if (!reply.getDescription().equals("SUCCESS")) {
      // On a non-SUCCESS reply, value 1 of the reply is taken as the error text.
      simpleCallWaveError_ = (String) reply.getValue(1).getData();
      return false;
    } else {
      simpleCallWaveError_ = null;
    }
    return true;
  }

  protected String getSimpleCallWaveError() {return simpleCallWaveError_;}

  protected class SimpleCallWaveWrapper implements Runnable {
    SimpleCallWaveWrapper(String cmd) {command_ = cmd;}
    // Stuff for communicating with the simpleCallWave thread.
    protected String command_;
    IOException except;
    boolean success=false;
    public void run() {
      success = false;
      except = null;
      try {
        success = simpleCallWave(command_);
      } catch (IOException e) {
        except = e;
      }
    }
  } // SimpleCallWaveWrapper

  protected class WaitForStartup_ implements Runnable {
    protected WaitForStartup_(BufferedReader in) {reader_ = in;}
    protected final String DELIM = ":";
    protected final String SUCCESSFUL_STARTUP = "WaveServer started on port:";
    protected final String FAILED_STARTUP = "WaveServer failed:";
    public void run() {
      successful_ = false;
      failReason_ = "Timeout Exceeded";
      String input="";
      try {
        do {
          input = reader_.readLine();
          // The output ended before a startup line.
          if (input == null) throw new EOFException("PV-WAVE ended its output before it started");
          sessionLog_.println(input);
        } while (!input.startsWith(SUCCESSFUL_STARTUP) && !input.startsWith(FAILED_STARTUP));
        successful_ = input.startsWith(SUCCESSFUL_STARTUP);
        String portStr=null;
        try {
          // Takes the text after the first colon. "WaveServer started on port: 5123" gives "5123",
          // and a failure line gives its reason text.
          portStr = input.substring(input.indexOf(DELIM)+1).trim();
        } catch (StringIndexOutOfBoundsException statusException) {
            successful_ = false;
            String msg = "Error parsing startup info from PV-WAVE output: "+statusException;
            managerLog_.println(msg, Log.TERSE);
            portStr = "Error reading startup information. " + statusException.getMessage();
        }
        if (successful_) {
          try {
            // wavePort_ is set only here. callWave connects to this port, so initialize() must
            // succeed before any call.
            wavePort_ = Integer.parseInt(portStr);
          } catch (NumberFormatException portNumberException) {
              successful_ = false;
              String msg = "Error parsing port number from PV-WAVE output: "+portNumberException;
              managerLog_.println(msg, Log.TERSE);
              failReason_ = "Error parsing port number. " + portNumberException.getMessage();
          }
        } else
          failReason_ = portStr;
      } catch (IOException ioe) {
          String msg = "Error reading initial PV-WAVE output: "+ioe;
          managerLog_.println(msg, Log.TERSE);
          failReason_ = ioe.getMessage();
      }
    } // run
    protected boolean startupFailed() {
      if (successful_) return false;
      return true;
    }
    protected String failReason() {
      return failReason_;
    }
    protected boolean successful_ = false;
    protected String failReason_;
    protected BufferedReader reader_;
  } // WaitForStartup_

  protected void updateConnectTime() {lastConnectTime_ = System.currentTimeMillis();}

  /**
   * Ends the process if the session is collected without an explicit shutdown(). The shutdown_
   * flag makes the repeat call harmless.
   */
  protected void finalize() throws Throwable {
    shutdown();
    super.finalize();
  }

  protected int sessionID_;
  protected int wavePort_;
  protected long lastConnectTime_;
  protected Socket waveSocket_;
  protected JWaveManager jwaveManager_;
  protected Process waveProcess_;
  protected static final String CLOSE_COMMAND = "$JWAVE_CLOSE";
  protected static final String PING_COMMAND = "$JWAVE_PING";
  protected String simpleCallWaveError_;

  /** A flag used to show that shutdown() has been called.
    */
  protected boolean shutdown_ = false;
  /** A flag set once PV-Wave has been successfully started. */
  protected boolean running_ = false;
  /** ManagerLog_ is a reference to the Log object that is a static member of the JWaveManager.
    * sessionLog_ is the Log that is opened from the SESSION_OUT_LOG property.
    * sessionErrOut_ is the initialized stream used  for PV-WAVE's error messages.
    * logPipe_ and errLogPipe_ are the threads that handle sending PV-WAVE out and error messages
    * to either a file or the Terminal (System.out by default).
    */
  protected Log managerLog_;
  protected Log sessionLog_ = new Log(System.out);
  protected OutputStream sessionErrOut_ = System.out;
  protected StreamPipe logPipe_;
  protected StreamPipe errLogPipe_;
}

/*
 * Abstract base thread for the servers a JWaveManager starts; it keeps the owning manager,
 * forwards property lookups to the manager's configuration, and logs through the manager's shared
 * static log.
 */
package com.obtaria.jserver;

import com.obtaria.util.Log;

/**
 * The base class for the main JWAVE servers.
 *
 *  @see com.obtaria.jserver.JWaveHttpServer
 *  @see com.obtaria.jserver.JWaveTcpipServer
 *
**/

abstract public class JWaveServer extends Thread {
  /**
   * JWaveManager.shutdown calls this on each server, then joins the thread for up to
   * SOCKET_CLOSE_DELAY ms.
   */
  abstract protected void shutdownServer();

  private JWaveManager jwaveManager_;
  protected JWaveManager getManager() {return jwaveManager_;}
  protected String getProperty(String key) {
    return jwaveManager_.getProperty(key);
  }
  protected int getPropertyAsInt(String key) {
    return jwaveManager_.getPropertyAsInt(key);
  }
  protected boolean getPropertyAsBoolean(String key) {
    return jwaveManager_.getPropertyAsBoolean(key);
  }
  /**
   * The log is skipped when null, which it becomes after JWaveManager.shutdown.
   */
  protected void log(String message) {
    Log managerLog = JWaveManager.getLog();
    if (managerLog!=null) {managerLog.println(message);}
  }
  protected void log(String message, int verbosity) {
    Log managerLog = JWaveManager.getLog();
    if (managerLog!=null) {managerLog.println(message, verbosity);}
  }
  protected JWaveServer(JWaveManager jwaveManager) {
    this.jwaveManager_ = jwaveManager;
  }
}

package com.obtaria.jserver;

import com.obtaria.jserver.admintool.JServerConfigTool;
import com.obtaria.jwave.JWaveAdmin;
import com.obtaria.jwave.JWaveConnection;
import com.obtaria.jwave.JWaveExecute;
import com.obtaria.jwave.Parameter;
import com.obtaria.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 *  The JWaveManager contains the "main" method for the manager front-end
 *  and the JWaveManager class to implement the JWV application server.
 *  <p>
 *  The JWaveManager reads the JWV configuration file, which defaults
 *  to "jwave.cfg" and responds to the Administration TP requests.
 *  The JWaveManager also manages the JWaveServers and the session data cache.
 *
 *  @see JWaveServer
 *  @see WaveSessionManager
**/
public class JWaveManager  {
  private static Log managerLog_ = new Log(System.out);

  /**
  *  The <code>main(String[] parm)</code> method is the front end for the JWAVE
  *  manager and performs several administration services.
  * @param parm Program arguments specifying the command and other relevant arguments.
  *  The format is as follows:
  *       <br> <b>Start JWAVE Manager</b> <code>manager start [config]</code>
  *       <br> <b>Send JWAVE Command</b> <code>manager [cmd] [param]</code>
  *       <br> &nbsp&nbsp<b>cmd</b> is one of: START PING GET_CONFIG REREAD_CONFIG
  *                               SESSION_INFO SHUTDOWN.
  *       <br> &nbsp&nbsp<b>param </b>is the password (if required) for SHUTDOWN.
  *       <br> &nbsp&nbsp<b>config</b> is the config file (if not default.)
**/
  public static void main(String[] parm) {
    String usage =
    "Usage: manager [cmd] [param]\n\t" +
      "cmd is one of: START PING CONFIG SHUTDOWN\n\t" +
      "cmd is not case sensitive.\n\t" +
      "param is the password (if required) for SHUTDOWN.\n\t" +
      "param is the config file (if not default) for START and CONFIG.";

    if (parm.length==0 || parm.length>2) {
      System.out.println(usage);
      System.exit(1);
    }

    String parmUC="PRINT USAGE";
    if (parm.length>0) {
      parmUC = parm[0].toUpperCase();
    }
    try {
      if (parmUC.equals("PING")) {
        JWaveAdmin admin = new JWaveAdmin(null);
        admin.ping();
        System.out.println(
          parmUC + " was successful with " + admin.getConnection());
      } else if (parmUC.equals("GET_CONFIG") || parmUC.equals("SYS_INFO")) {
        String configName = "";
        if (parm.length > 1) {configName = parm[1];}
        JWaveAdmin admin = new JWaveAdmin(configName);
        if (parmUC.equals("GET_CONFIG")) {
          admin.getConfig();
        }
        else {
          admin.getSysInfo();
        }
        Parameter[] returnParms = admin.getReturnParams();
        for (int i=0; i<returnParms.length; i++) {
          System.out.println(
            returnParms[i].getName() + "\t = " +
            returnParms[i].getValueAsData().toString());
        }
      } else if (parmUC.equals("SESSION_INFO")) {
        String configName = "";
        if (parm.length > 1) {configName = parm[1];}
        JWaveAdmin admin = new JWaveAdmin(configName);
        admin.getSessionInfo();
        System.out.println(admin.getReturnData("INFO"));
      } else if (parmUC.equals("REREAD_CONFIG")) {
        String configName = "";
        if (parm.length > 1) {configName = parm[1];}
        JWaveExecute execute = new JWaveAdmin(configName);
        execute.setFunction("REREAD_CONFIG");
        execute.execute();
        System.out.println("REREAD_CONFIG was successful.");
      } else if (parmUC.equals("SHUTDOWN")) {
        String configName = "";
        if (parm.length > 1) {configName = parm[1];}
        JWaveAdmin admin = new JWaveAdmin(configName);
        admin.shutdown();
        System.out.println("SHUTDOWN was successful.");
      } else if (parmUC.equals("CONFIG")) {
        String configName = "jwave.cfg";
        if (parm.length > 1) {configName = parm[1];}
        JServerConfigTool configTool = new JServerConfigTool(configName);
      } else if (parmUC.equals("START")) {
        // make sure the server is not already running...
        JWaveConnection connection = null;
        try {
          connection = JWaveConnection.getConnection();
          if (connection!=null) {connection.pingManager();}
        }catch (Exception ex) {
          // must not be running...
          connection = null; // just in case
        }
        if (connection!=null) {
          throw new RuntimeException("Can not start manager, it is already running: "+
                                     " " + connection);
        }
        String configName = "jwave.cfg";
        if (parm.length > 1) {configName = parm[1];}
        JWaveManager jwaveManager = new JWaveManager(configName);
        jwaveManager.startServers();
      } else {
        System.out.println(usage);
        System.exit(1);
      }
    }catch (Exception exc) {
      System.out.println(parmUC + " failed with the following reason:");
      System.out.println(exc.toString());
      System.exit(1);
    }
  }

/**
  *  The <code>getProperty(String key)</code> method gets the configuration
  *  file property corresponding to key.
  *
  * @param key The key string for the desired property as represented in
  *  the configuration file.
  * @return value The value for the key property.
**/
  public String getProperty(String key) {
    return config_.getProperty(key);
  }
  public int getPropertyAsInt(String key) {
    return config_.getPropertyAsInt(key);
  }
  public boolean getPropertyAsBoolean(String key) {
    return config_.getPropertyAsBoolean(key);
  }

/**
  * Constructor that accepts the name of a server configuration file.
  *
  * @param propertyFileName String the name of the configuration file.
**/
  JWaveManager(String propertyFileName) throws java.io.IOException {
    if (propertyFileName==null) {propertyFileName = "jwave.cfg";}
    config_ = new JServerConfig(new File(propertyFileName));
    if (!config_.isValid()) {
      throw new JWaveInvalidConfigException("Invalid CONFIG settings:\n\t"
                         + config_.getInvalidReasons());
    }
    // set up the JWaveServer common log
    String logName = getProperty("MANAGER_LOG");
    if (logName == null || logName.equals("")) {logName = "TERMINAL";}
    if (!logName.equalsIgnoreCase("TERMINAL") && !logName.equalsIgnoreCase("NULL")) {
      if (logName.startsWith("+")) {logName = logName.substring(1);}
      else {
        File logFile = new File(logName);
        if (logFile.exists()) {
          // if we are starting a fresh instance of the manager,
          // get rid of any pre-existing log file from a previous instance.
          logFile.delete();
        }
      }
      System.out.println("JWaveManager logging to "+logName);
      managerLog_ = new Log(logName);
    }
    if (logName.equalsIgnoreCase("NULL")) {
      managerLog_.setLogging(false);
    }
    else {
      String verbose = System.getProperty("VERBOSE", getProperty("VERBOSE"));
      managerLog_.setLogging(true);
      try {
        int verboseInt = Integer.parseInt(verbose);
        managerLog_.setVerbosity(verboseInt);
      }
      catch (Exception ex) {
        managerLog_.println("Invalid VERBOSE level: " + verbose, Log.TERSE);
      }
    }
    // create the session manager
    sessionManager_ = new WaveSessionManager(this);
  }

  private JServerConfig config_;
  private WaveSessionManager sessionManager_;
  protected void startServers() {
    // start the configured servers...
    if ( getPropertyAsBoolean("MANAGER_START_TCPIP") ) {
      try {
        JWaveTcpipServer jwaveServer = new JWaveTcpipServer(this);
        jwaveServers_.addElement(jwaveServer);
        jwaveServer.start();
      }catch (Exception ex) {
        managerLog_.println("Unable to start TCP/IP Socket Server: " + ex, Log.TERSE);
      }
    }
    if ( getPropertyAsBoolean("MANAGER_START_HTTP") ) {
      try {
        JWaveHttpServer jwaveServer = new JWaveHttpServer(this);
        jwaveServers_.addElement(jwaveServer);
        jwaveServer.start();
      }catch (Exception ex) {
        managerLog_.println("Unable to start HTTP Web Server: " + ex, Log.TERSE);
      }
    }
  }
  JServerConfig getServerConfig() {return config_;}

  Properties getSessionInfo() {
    return getWaveSessionManager().getSessionInfo();
  }

  /**
  *  Get the internal session manager.
   *
   * @return The WaveSessionManager contains the manager's WaveSession table and provides
   *          JWaveServer components access.
   *
  **/
  WaveSessionManager getWaveSessionManager() {
    return sessionManager_;
  }

  /**
  *  Get the manager Log.
   *
   * @return The server Log is the log file for all components of the
   *         manager and all servers.
   *
  **/
  static Log getLog() {
    return managerLog_;
  }

  protected void finalize() throws Throwable {
    shutdown();
    super.finalize();
  }

  /**
  *  Server shutdown for the JWV application server
  *  which stops the servers, closes all remaining sessions
  *  and closes the manager log.
**/
  void shutdown() {
    Enumeration e = jwaveServers_.elements();
    while (e.hasMoreElements()) {
      JWaveServer serverThread = (com.obtaria.jserver.JWaveServer) e.nextElement();
      serverThread.shutdownServer();
      try {
        serverThread.join(getPropertyAsInt("SOCKET_CLOSE_DELAY"));
      }
      catch (InterruptedException ex) {}
    }

    managerLog_.println("JWaveManager shutting down", Log.TERSE);
    if (sessionManager_!=null) {sessionManager_.shutdownAllSessions(); }
    sessionManager_ = null;
    if (managerLog_!=null) {managerLog_.close();}
    managerLog_ = null;
  }

  private Vector jwaveServers_ = new Vector();

}

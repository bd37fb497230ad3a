package com.obtaria.jserver;

import com.obtaria.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Class to process JWaveManager configuration parameters.
 **/ 
public class JServerConfig extends Hashtable
{
  /**
   * This is fixed once at class load from the "os.name" system property.
   */
  public static final boolean OS_IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");   
  // Help used for properties without a help text of their own.
  private String DEFAULT_HELP = "This parameter is passed to PV-WAVE as an environment variable.";
  
  /**
   * This is the path-list separator, ";" on Windows and ":" elsewhere. It is shown in the
   * WRAPPER_PATH help and used to build PATH.
   */
  private final static String COLON = OS_IS_WINDOWS ? ";" : ":";
  private final static String SLASH = File.separator;

  //*** Property Types:  ***
  // Here are the boolean types -- each one is a one bit mask (2**n)
  final int BOOLEAN    = 1 << 16;
  /**
   * Each flag is a distinct bit. A type is an OR of flags, and tests use (type & FLAG) != 0.
   */
  final int READ_ONLY  = 1 << 15;
  final int HIDDEN     = 1 << 14;
  final int EXPANDABLE = 1 << 13;
  // Here are the primitive types -- also one bit masks.
  final int STRING     = 1 << 12;
  final int EXECUTABLE = 1 << 11;
  // INTEGERS can be combinations of several masks
  final int ANYVAL_INT     = 1 << 10;
  final int POSITIVE_INT   = 1 << 9;
  final int NONNEGATIVE_INT = 1 << 8;
  /**
   * INTEGER is 1024|512|256 = 1792. Testing (type & INTEGER) != 0 matches any of the three integer
   * kinds.
   */
  final int INTEGER    = ANYVAL_INT | POSITIVE_INT | NONNEGATIVE_INT;
  // Here are the standard modifiers for the data types
  // These may be combined (for example) DIRECTORY | CAN_WRITE
  final int FILE       = 1 << 7;
  final int APPENDABLE = 1 << 6;
  final int HAS_POUND  = 1 << 5;
  final int DIRECTORY  = 1 << 4;
  final int CAN_WRITE  = 1 << 3;
  final int IS_LOG     = 1 << 2;
  final int LOG_FILE   = FILE|CAN_WRITE|IS_LOG;
  // The special modifiers for specific data types
  // valid for any STRING that can be blank (not for a log.)
  final int BLANK_OK   = 1 << 1;
  // valid for any STRING which is a valid port
  final int PORT       = 1 << 0;
  //
  // Type of user (not predefined) properties.
  int USER;
 
  /** Class to hold configuration parameters: value and type */                     
  private class ConfigProp
  {
    /**
     * This is null for user properties. isDefault() compares against it.
     */
    final String def;   // Default value
    final int type;     // Type bitfield      
    String value;       // String value
    String help;        // help string for the property
    
    /** Make Property from given value and type 
     *<PRE>
     *@param value input value
     *@param type input type for this property
     *@param help input help string    
     *
     *</PRE>
     */                               
    ConfigProp(String value, int type, String help)
    {
      this.value = value;
      // USER is never assigned, so it is 0. A property counts as a user property only when its
      // type is exactly 0. Every predefined property must therefore carry at least one flag, or it
      // loses its default and is handled as a user property.
      if (type == USER) def = null;  // No default for user properties.
      else              def = value; // Default is the value for predefined properties.
      this.type = type;
      this.help = help;
    }
                 
    /** Override Object.toString()
     **/                 
    public String toString()
    {
      // A null value falls back to the default, so clearing a predefined property reads back as
      // its default.
      if (value != null) return value;
      else               return def;
    }
  }
  
  // Constructor: create a configuration holding the default parameters.
  public JServerConfig()
  {
    super();
    initialize();
  }
     
  /**
   * This drops every entry, including user properties. SYSTEMROOT, PATH_BEFORE_SYS,
   * PATH_AFTER_SYS, PATH and WINDIR exist only when running on Windows.
   */
  public void initialize()
  {
    // Remove all current entries.
    clear();

    // 
    // Main installation Directory
    // Basic paths
    put("VNI_DIR", new ConfigProp( System.getProperty("VNI_DIR"), READ_ONLY|EXPANDABLE|DIRECTORY, "VNI installation directory.  Required system property."));
    // Values hold $NAME references that are resolved when read through getProperty(), not here.
    // VNI_DIR comes from the system property and is null when that property is unset.
    put("WAVE_DIR", new ConfigProp( "$VNI_DIR"+SLASH+"wave", READ_ONLY|EXPANDABLE|DIRECTORY, "Directory where PV-WAVE is installed."));
    put("WAVE_BIN", new ConfigProp( "$WAVE_DIR"+SLASH+"bin", READ_ONLY|HIDDEN|EXPANDABLE|DIRECTORY,
         "Directory containing the PV-WAVE binaries."));
    put("JWAVE_DIR", new ConfigProp( "$VNI_DIR"+SLASH+"jwave-3_0", READ_ONLY|EXPANDABLE|DIRECTORY, "Directory where JWAVE is installed."));
    put("JWAVE_BIN", new ConfigProp( "$JWAVE_DIR"+SLASH+"bin", READ_ONLY|HIDDEN|EXPANDABLE|DIRECTORY, "Directory containing the JWAVE binaries."));    // TCP/IP Server
    //  
    put("PORT", new ConfigProp( "6500", EXPANDABLE|PORT, "The socket port where the JWaveManager listens for client socket (TCP/IP)\nconnections.  Usually just a port number, but may also be\n\"hostname:port_number\" if you have multiple network addresses and want\nthe JWaveManager to listen on only one.\nOnly used if MANAGER_START_TCPIP is TRUE.\n\nSee also: MANAGER_START_TCPIP, HTTP_PORT"));    // HTTP Server
    put("HTTP_PORT", new ConfigProp( "6580", EXPANDABLE|PORT, "The port where the JWaveManager listens for client HTTP (web server)\nconnections.  Usually just a port number, but may also be\n\"hostname:port_number\" if you have multiple network addresses and want\nthe JWaveManager to listen on only one.\nOnly used if MANAGER_START_HTTP is TRUE.\n\nSee also: MANAGER_START_HTTP, PORT"));    
    //
    put("MANAGER_START_TCPIP", new ConfigProp( "TRUE", BOOLEAN, "If TRUE, then \"manager start\" will start a TCP/IP (socket) server\nto listen for JWAVE client requests (using the Socket Connection method).\nOne of MANAGER_START_TCPIP or MANAGER_START_HTTP should be TRUE, or\n\"manager start\" will not do anything.\n\nSee also: MANAGER_START_HTTP, PORT"));    
    put("MANAGER_START_HTTP", new ConfigProp( "TRUE", BOOLEAN, "If TRUE, then \"manager start\" will start an HTTP web server\nto listen for JWAVE client requests (using the Servlet Connection method).\nThis basic web server can be used to serve JWAVE if you do not have\na full-featured server available.\nOne of MANAGER_START_TCPIP or MANAGER_START_HTTP should be TRUE, or\n\"manager start\" will not do anything.\n\nSee also: MANAGER_START_TCPIP, HTTP_PORT"));    //
    //
    put("HTTP_CONFIG", new ConfigProp( "$JWAVE_DIR"+SLASH+"bin"+SLASH+"jwave_http.cfg", FILE,
         "The HTTP (Web server) configuration file.\nEdit this file to change the configuration the JWAVE Web Server,\nwhich will be started by \"manager start\" if MANAGER_START_HTTP is TRUE.\n\nSee also: MANAGER_START_HTTP, HTTP_PORT"));    //
    // Some parameters for the Java sockets
    put("SOCKET_BACKLOG", new ConfigProp( "50", POSITIVE_INT, "The maximum queue length for incoming connection requests (used by the\nServerSocket). If a connection request arrives when the queue is full,\nthe connection is refused."));
    put("SOCKET_CLOSE_DELAY", new ConfigProp( "2000", NONNEGATIVE_INT, "Delay (in milliseconds) after data is sent before the socket connection\nis closed by the server.  This delay will not slow down the server's\nprocessing, but simply allows clients some time to read all the\ndata before the socket is reset."));
    // Logging and the logging level        
    //
    put("MANAGER_LOG", new ConfigProp( "TERMINAL", EXPANDABLE|LOG_FILE|APPENDABLE, " The JWaveManager log file.\nUse \"TERMINAL\" to have the output printed to the terminal (stdout).\nUse \"NULL\" to cause the output to be discarded (turn logging off).\nPrefix the file with a \"+\" to append to the log when the manager is\nrestarted (otherwise will create new file).\n\nSee also: VERBOSE, SESSION_OUT_LOG, SESSION_ERR_LOG"));
    //
    //   
    put("SESSION_OUT_LOG", new ConfigProp( "$MANAGER_LOG", LOG_FILE|HAS_POUND|APPENDABLE, "Log file for output from individual PV-WAVE sessions.\nA \"#\" character in the parameter will be replaced by a session ID number.\nIf there is no \"#\", all sessions log to the same file.\nUse \"TERMINAL\" to have the output printed to the terminal (stdout).\nUse \"NULL\" to cause the output to be discarded (turn logging off).\n\nSee also: SESSION_ERR_LOG, MANAGER_LOG"));    //
    //
    put("SESSION_ERR_LOG", new ConfigProp( "$MANAGER_LOG", LOG_FILE|HAS_POUND|APPENDABLE, "Log file for ERROR output from individual PV-WAVE sessions.\nA \"#\" character in the parameter will be replaced by a session ID number.\nIf there is no \"#\", all sessions log to the same file.\nUse \"TERMINAL\" to have the output printed to the terminal (stdout).\nUse \"NULL\" to cause the output to be discarded (turn logging off).\n\nSee also: SESSION_OUT_LOG, MANAGER_LOG"));    
    //
    put("VERBOSE", new ConfigProp( Integer.toString(Log.NORMAL), NONNEGATIVE_INT, "Logging level for MANAGER_LOG.\nValid values are "+Log.MIN_VERBOSITY+" (silent) to "+Log.MAX_VERBOSITY+" (verbose)."+"\n\nSee also: MANAGER_LOG"));
    //    
    // Maximum number of Active JWAVE Sessions 
    put("MAX_SESSIONS", new ConfigProp( "100", POSITIVE_INT, "Maximum number of simultaneous PV-WAVE sessions that the JWaveManager\nwill allow.\nNote that the session limit is also controled by licensing, but this\nparameter may be useful for server performance tuning."));    //
    //    
    // PV-WAVE command line to start the session server
    String waveBinDir = "$WAVE_BIN"+SLASH;
    // On Windows the binaries sit in an extra platform subdirectory.
    if (OS_IS_WINDOWS) waveBinDir = waveBinDir+"bin.i386nt"+SLASH;
    String waveCmd = waveBinDir+"wave -r waveserver";
    // This is not EXPANDABLE, so other properties cannot reference it. Its own $WAVE_BIN is still
    // expanded when it is read.
    put("WAVESERVER_CMD", new ConfigProp( waveCmd, READ_ONLY|HIDDEN|EXECUTABLE, "Command used to start the PV-WAVE session server."));
    //
    // Path for the custom wrapper functions
    //       
    String wrapperPaths = "$JWAVE_DIR"+SLASH+"lib"+SLASH+"user";
    put("WRAPPER_PATH", new ConfigProp( wrapperPaths, STRING|BLANK_OK, "Directories where you put your custom JWAVE Wrapper functions (.cpr files).\nSeparate multiple directories with a \""+COLON+"\" character.\n"+"The standard PV-WAVE and JWAVE lib directories are automatically included\n"+"(in addition to WRAPPER_PATH)."+"\n\nSee also: ALLOWED_WRAPPERS"));
    //
    // Startup and shutdown procedures for the session
    put("WAVE_RT_STARTUP", new ConfigProp( "JWAVE_RT_STARTUP", READ_ONLY|HIDDEN|STRING, "Startup procedure (Runtime mode) for the PV-WAVE session.\n\nSee also: JWAVE_STARTUP"));    
    //  
    put("JWAVE_STARTUP", new ConfigProp("JWAVE_START", STRING|BLANK_OK, "Startup procedure (Runtime mode) for the PV-WAVE session.\nYou can use this procedure to do site-specific initialization\n"+         "for every PV-WAVE session.\n\nSee also: JWAVE_SHUTDOWN"));        
    //
    put("JWAVE_SHUTDOWN", new ConfigProp("JWAVE_SHUTDOWN", STRING|BLANK_OK,  "Shutdown procedure (Runtime mode) for the PV-WAVE session.\nYou can use this procedure to do site-specific shutdown\nafter every PV-WAVE session.\n\nSee also: JWAVE_STARTUP"));        //
    put("ALLOWED_WRAPPERS", new ConfigProp( "", STRING|BLANK_OK, "For security, you can specify a list of regular expressions to limit\nthe wrapper functions that the PV-WAVE session will execute.\nLeave this blank (empty string) to allow any function (that matches\nthe JWAVE Wrapper API).  Separate multiple expressions with a comma (,).\n\nSee also: WRAPPER_PATH"));        
    // 
    // Persistent Session IDs.  By default we have none.
    put("PERSISTENT_SESSION_IDS", new ConfigProp( "", STRING|BLANK_OK, "A list of persistent sessions.  The list should be positive numbers\n"+"separated by blanks and/or commas (,).\n"+"Sessions with IDs listed here will not time out.\n"+"This allows you to set a reasonable timeout for \"transient\"\n"+"sessions, and provide this list of known session IDs for sessions\n"+
            "that should never time out.\n"+"You may only specify known session IDs (positive numbers) here.\n"+"Leave this list blank and all sessions will be allowed to time out.\n"+"\nSee also: SESSION_IDLE_CHECK_INTERVAL, SESSION_IDLE_TIMEOUT"));      
    put("SESSION_POOL_SIZE", new ConfigProp("1", NONNEGATIVE_INT, "The maximum size of the PV-WAVE session pool.\nThe pool is a set of PV-WAVE sessions that are maintained to speed\nstartup of new client sessions.  When the manager is started, this\n"+
            "many sessions are automatically pre-started.  New client connections\n"+
            "will use these sessions rather than waiting for new sessions to be"+"start"+        
            "ed.\nAs the sessions in the pool are used, new sessions will be started\nto take their place (the pool is replenished every\n"+"SESSION_IDLE_CHECK_INTERVAL).\n"+
            "The pool size should be less than thanMAX_SESSIONS.\nSet to zero to disable the session pool."));    //
    //
    //                
    // Session start and ping parameters
    put("SESSION_START_TIMEOUT", new ConfigProp( "15", POSITIVE_INT, "The maximum time (in seconds) to wait for a PV-WAVE session to start.\nSessions that take longer will be killed, and an error exception\nreturned to the client.\nYou may wish to increase this value on slow or heavily loaded servers.\n\nSee also: PING_ATTEMPTS, PING_INTERVAL"));        //
    //
    put("PING_ATTEMPTS", new ConfigProp( "5", POSITIVE_INT, "After a PV-WAVE session is started, the JWaveManager attempts to contact\n(ping) it.  This is the number of ping attempts that will be made\nbefore the session is considered dead (and an error exception is returned\nto the client).\n\nSee also: PING_INTERVAL, SESSION_START_TIMEOUT"));    // 
    put("PING_INTERVAL", new ConfigProp( "500", POSITIVE_INT, "The delay (in milliseconds) between PING_ATTEMPTS.\n\nSee also: PING_ATTEMPTS, SESSION_START_TIMEOUT"));        
    //    
    // Timeout Idle Sessions
     put("SESSION_IDLE_TIMEOUT", new ConfigProp( "5", POSITIVE_INT, "How long (in minutes) idle (unused) PV-WAVE sessions remain alive.\nAfter this time, idle sessions are closed.  If a session is timed out,\nit is no longer available to its client.\n\nSee also: SESSION_IDLE_CHECK_INTERVAL"));        // 
    put("SESSION_IDLE_CHECK_INTERVAL", new ConfigProp( "1", POSITIVE_INT, "How often (in minutes) to check for idle (unused) PV-WAVE sessions.\n\nSee also: SESSION_IDLE_TIMEOUT"));        
    //    
    // Shutdown password
    put("PASSWORD", new ConfigProp( "", STRING|BLANK_OK, "Server password, for remote access to JWaveManager shutdown."));        
    //
    //*** System Properties 
    //
    put("WAVE_NO_LMQUEUE", new ConfigProp( "1", READ_ONLY|HIDDEN|ANYVAL_INT, "Prevents the PV-WAVE sessions from putting JWaveManager in a queue to wait for\navailable licenses.  This queue is an interactive feature of PV-WAVE, and\nshould be disabled for non-interactive uses like JWAVE.\nThis parameter should always be 1."));
    //   
    put("WAVE_NOD_UP", new ConfigProp( "1", READ_ONLY|HIDDEN|ANYVAL_INT, "Forces the license manager to check out new seat for each new PV-WAVE\nsession (and options).\nThis parameter should always be 1."));
    //
    if (OS_IS_WINDOWS)
    {       
      // Look for the Windows system directory; the first one is used if none is found.
      String sysrootArray[] = {"C:"+SLASH+"WINNT", "C:"+SLASH+"WINDOWS", "D:"+SLASH+"WINNT", "D:"+SLASH+"WINDOWS"};
      // If none of the candidates is an existing directory, the first candidate is used anyway.
      String sysroot = sysrootArray[0];
      File file;
      for (int i=0; i<sysrootArray.length; i++)
      {
        file = new File(sysrootArray[i]);
        if (file.isDirectory())
        {
          sysroot = sysrootArray[i];
          break;
        }
      }
      //
      put("SYSTEMROOT", new ConfigProp(sysroot, EXPANDABLE|DIRECTORY, "Required for servers running on Windows NT.\nSet to your Windows NT directory."));        
      // Entries placed around the system directory in the path
      put("PATH_BEFORE_SYS", new ConfigProp( "", EXPANDABLE|STRING|BLANK_OK, "Entries to be inserted in the system path BEFORE the system directory."));
      // PATH is built from these entries joined with the platform path separator. It is HIDDEN but
      // not EXPANDABLE, so other properties cannot reference it.
      put("PATH_AFTER_SYS", new ConfigProp( "", EXPANDABLE|STRING|BLANK_OK, "Entries to be inserted in the system path AFTER the system directory."));
      //
      put("PATH", new ConfigProp("$PATH_BEFORE_SYS"+COLON+"$SYSTEMROOT"+COLON+
              "$PATH_AFTER_SYS", HIDDEN, "System path."));        
      // 
      put("WINDIR", new ConfigProp( "$SYSTEMROOT", HIDDEN, "Windows directory."));
    }
  }

  // Additional constructor: read the given configuration file on top of the defaults.
  public JServerConfig(File cfile) throws IOException
  {
    // Defaults are installed first, so the file only overrides them. A null file leaves the
    // defaults only.
    this();
    if (cfile == null) return;
    read(cfile);
  }

  // Rigourously check that the configuration values make sense..      
  public boolean isValid()
  {
    // The reasons are reset on each call, so getInvalidReasons() reflects only the latest
    // isValid() run. Key order in the Hashtable is unspecified, so the order of reasons is too.
    error_ = null;
    String name = null;
    String value = null;
    Object obj = null;
    int type;
    
    for (Enumeration names = keys(); names.hasMoreElements(); )
    {
      name = (String) names.nextElement();
      obj = get(name);
      // check only ConfigProp props
      if (!(obj instanceof ConfigProp)) continue;
      type = ((ConfigProp) obj).type;
      value = getProperty(name);
      // Order matters here. A blank BLANK_OK value and a NULL or TERMINAL log value are accepted
      // before the empty check below. The type checks that follow use the first matching flag
      // only, in the order DIRECTORY, FILE, BOOLEAN, INTEGER, PORT, EXECUTABLE.
      if (((type & BLANK_OK) != 0) && value.equals("")) continue;
      // Special case: logs may be NULL or TERMINAL
      if (((type & IS_LOG) != 0) && 
          ( value.equalsIgnoreCase("NULL") || 
            value.equalsIgnoreCase("TERMINAL") )) continue;
      // User properties (type 0) get only this non-empty check. Because it runs first, the blank
      // value that nextToken() would reject never reaches the EXECUTABLE branch.
      if (value == null || value.equals(""))
      {
        addError(name+" has no value.");
      }
      // Check for Directory
      else if ((type & DIRECTORY) != 0)
      {
        File dir = new File(value);
        if (!dir.isDirectory())
        {
          addError(name+" ["+value+"] is not a directory.");
        }
        else if (!dir.isAbsolute())
        {
          addError(name+" ["+value+"] is not an absolute path.");
        }
        else
        {
          if (!dir.canRead())
          {
            addError(name+" ["+value+"] is not a readable directory.");
          }
          if (((type & CAN_WRITE) != 0) && !dir.canWrite())
          {
            addError(name+" ["+value+"] is not a writable directory.");
          }
        }
      }
      else if ((type & FILE) != 0)
      {
        // A leading '+' means append; check the file without it.
        if (((type & APPENDABLE) != 0) && value.startsWith("+"))
        {
          // This strips the "+" from the local copy only, so error messages show the path without
          // it.
          value = value.substring(1); // Check without the +
        }
        File file = new File(value);
        // Paths with "#" are checked with a sample session ID of 1. For example, "/logs/out#.log"
        // is tested as "/logs/out1.log".
        if ( (type & HAS_POUND) != 0 ) file = new File(value.replace('#','1'));
        
        if ((type & CAN_WRITE) != 0)  // Special Case: a file that can be created: check absolute and parent.
        {
          if (!file.isAbsolute())
          {
            addError(name+" ["+value+"] is not an absolute path.");
          }
          else if (file.isDirectory())
          {
            addError(name+" ["+value+"] is a directory, not a file.");
          }
          else if (!(new File(file.getParent()).canWrite()))
          {
            addError(name+" ["+value+"] is not in a writable directory.");
          }
        }  
        else  // Standard case: must be an existing, readable file.
        {
          if (!file.isFile() || !file.exists())
          {
            addError(name+" ["+value+"] is not a file.");
          }
          else if (!file.canRead())
          {
            addError(name+" ["+value+"] is not a readable file.");
          }
        }
        //
      }
      else if ((type & BOOLEAN) != 0)
      {
        if (!value.equalsIgnoreCase("TRUE") && !value.equalsIgnoreCase("FALSE"))
        {
          addError(name+" ["+value+"] is not a boolean (TRUE or FALSE).");
        }
      }
      else if ((type & INTEGER) != 0)
      {
        try
        {
          // This parses the raw, unexpanded value. A $NAME reference in an integer property is
          // reported as not an integer, and an ANYVAL_INT value passes as long as it parses.
          int val = getPropertyAsInt(name);
          if ((type & POSITIVE_INT) != 0)
          {
            if (val <= 0)
            {
              addError(name+" ["+val+"] is not a positive integer.");
            }
          }
          else if ((type & NONNEGATIVE_INT) != 0)
          {
            if (val < 0)
            {
              addError(name+" ["+val+"] can not be a negative integer.");
            }
          }
        }
        catch (NumberFormatException ex)
        { 
          addError(name+" ["+value+"] is not an integer.");
        }
      }
      else if ((type & PORT) != 0)
      {
        String addr = null;   // InetAddress
        String port = value;  // First guess
        // The split is at the first ':'. For example, "myhost:6500" gives host "myhost" and port
        // "6500", and a bare "6500" is used whole. A host that does not resolve is recorded, but
        // the port is still checked.
        int index = value.indexOf(':');
        if (index != -1)
        {
          addr = value.substring(0, index);
          try
          {
            InetAddress.getByName(addr);
          }
          catch (Exception ex)
          {
            addError(name+" ["+value+"] contains an unreachable host ["+addr+"].");
          }
          port = value.substring(index+1);
        }
        int number = -1;
        try
        { 
          number = Integer.parseInt(port);
          if (number <= 0)
          {
            addError(name+" ["+value+"] contains a non-positive port ["+number+"].");
          }
        }
        catch (NumberFormatException ex)
        { 
          addError(name+" ["+value+"] contains a non-integer port portion ["+port+"].");
        }
      }
      // Just check the first token.
      else if ((type & EXECUTABLE) != 0)
      {
        StringTokenizer tokens = new StringTokenizer(value);
        // Only the program token is checked. For example, "$WAVE_BIN/wave -r waveserver" checks
        // the expanded ".../wave". No check is made unless a SecurityManager is installed.
        String exec = tokens.nextToken(); // First token only
        SecurityManager sManager = System.getSecurityManager();
        if (sManager != null)
        {
          try
          { 
            sManager.checkExec(exec); 
          }
          catch (SecurityException ex)
          { 
            addError(name+" ["+value+"] is not executable.");
          }
        }
      }
    }
    // The configuration is valid exactly when no reason was recorded.
    if (getInvalidReasons() != null) return false;
    else                             return true;   
  }
  
  /** Get reason for invalid configuration.
   *<PRE>
   *@return String with reason(s) for invalid configuration.
   *
   *</PRE>
   */                                      
  public String getInvalidReasons() {  return error_; }

  /** Get help for given property.
   *<PRE>
   *@param key property name
   *@return String with help.
   *
   *</PRE>
   */
  public String getHelp(String key)
  {
    String ret = key+"\n\n";
    Object obj = get(key); ConfigProp prop=null;
    // Entries that are not ConfigProp get the generic help.
    if (!(obj instanceof ConfigProp)) return ret+DEFAULT_HELP;
    prop = (ConfigProp) obj;
    String help = prop.help;
    if (help == null || help.equals("")) help = DEFAULT_HELP;
    ret +=help;
    // User properties get only their help text, with no attributes or default.
    if (prop.type == USER) return ret;
    if ((prop.type & EXPANDABLE) != 0)
    {
      ret+="\n\n"+"This parameter can be referenced in other parameters by using $"+key;
    }
    ret+="\n\n"+"Parameter Attributes: ";
    if ((prop.type & HIDDEN) != 0) 
    {
      ret+="\n\tHidden";
    }
    if ((prop.type & READ_ONLY) != 0)
    {
      ret+="\n\tRead Only Parameter";
    }
    if ((prop.type & EXECUTABLE) != 0)
    {
      ret+="\n\tExecutable command";
    }
    if ((prop.type & PORT) != 0)   
    {
      ret+="\n\tPort";
    }
    if ((prop.type & STRING) != 0)   
    {
      ret+="\n\tString";
    }
    if ((prop.type & BOOLEAN) != 0)   
    {
      ret+="\n\tBoolean";
    }
    if ((prop.type & INTEGER) != 0)
    {
      ret+="\n\t";
      if ((prop.type & POSITIVE_INT) != 0)
      {
        ret+="Positive (>0) ";
      }
      if ((prop.type & NONNEGATIVE_INT) != 0)
      {
        ret+="Non-Negative (>=0) ";
      }
      ret+="Integer";
    }
    if ((prop.type & (DIRECTORY | FILE)) != 0)
    {
      ret+="\n\t";
      if ((prop.type & CAN_WRITE) != 0)
      {
        ret+="Writable ";
      }
      if ((prop.type & FILE) != 0)
      {
        ret+="File";
      }
      else
      {
        ret+="Directory";
      }
    }
    if ((prop.type & BLANK_OK) != 0)
    {
      ret+="\n\tBlank Value (\"\") allowed";
    }
    if ((prop.type & IS_LOG) != 0)
    {
      ret+="\n\t\"NULL\" or \"TERMINAL\" allowed";
    }
    ret+="\n\nDefault = ";
    // Integers are shown bare, booleans upper-cased, and everything else quoted. A null default
    // prints as "null".
    if ((prop.type & INTEGER) != 0)
    {
      ret+=prop.def;
    }
    else if ((prop.type & BOOLEAN) != 0)
    {
      ret+=prop.def.toUpperCase();
    }
    else
    {
      ret+="\""+prop.def+"\"";
    }
    return ret;
  }

  /** Set given property to default value.  This overrides the command line or config file property value.
   *<PRE>
   *@param key property name
   *
   *</PRE>
   */
  public void setDefault(String key)
  {
    Object obj = get(key); ConfigProp prop=null;
    if (obj instanceof ConfigProp)
    {
      prop = (ConfigProp) obj;
      // A user property has no default, so resetting it removes it.
      if (prop.type == USER) remove(key); //Remove non-predefined prop.
      else
      {
        prop.value = prop.def;
        put(key, prop);
      }
    }
    // Remove non-declared props from Hashtable
    else remove(key);
  }

  /** Get raw (unexpanded) property value.
   *<PRE>
   *@param key property name
   *
   *@return String with property value.
   *</PRE>
   */            
  public String getRawProperty(String key)
  {
    Object ret = get(key);
    if (ret == null) return null;
    return ret.toString();
  }

  /** Get property value.  Expands embeded $PROPERTY_NAME tags of expandable properties to subsitute in property value.
   *<PRE>
   *@param key property name
   *
   *@return String with property value.
   *</PRE>
   */                                                              
  public String getProperty(String key)
  {
    // Expansion applies to whatever key is read. EXPANDABLE only controls which names may be
    // referenced. Worked example: with VNI_DIR "/opt/vni" on a "/" platform, WAVE_BIN
    // "$WAVE_DIR/bin" becomes "$VNI_DIR/wave/bin" and then "/opt/vni/wave/bin".
    String ret = getRawProperty(key);
    if (ret == null) return null;
    Vector expanded = getExpandableNames();
    String name, val; int pos;
    boolean done = false;
    while(!done)
    {
      done = true;
      for (int i=0; i<expanded.size(); i++) // Go through names in array
      {
        name = (String) expanded.elementAt(i);
        // Skipping the property's own name keeps a value that contains its own $NAME from being
        // replaced with itself. Such a reference stays literal.
        if (key.equals(name)) continue;
        val = getRawProperty(name);
        // A referenced property with no value (value and default both null) is skipped, and its
        // $NAME text stays in the result. For example, WAVE_DIR keeps "$VNI_DIR" when the VNI_DIR
        // system property is unset.
        if (val == null) continue;
        pos = 0;
        String str = "$"+name;
        // A value that holds its own $NAME is not put in, since every pass would find that
        // reference again; the reference to it stays literal.
        if (val.indexOf(str) != -1) continue;
        // This matches text, not whole names, and every occurrence is replaced. Any substitution
        // forces another outer pass, because the inserted value may hold further $NAME references.
        while((pos=ret.indexOf(str)) != -1)
        {
          done = false;
          // The "+1-1" cancels out, so this resumes right after "$NAME" at pos+str.length().
          ret = ret.substring(0,pos) + val+ret.substring(pos+str.length()+1-1);
        }
      }
    }
    return ret;
  }

  /** Get property value as an integer
   *<PRE>
   *@param key property name
   *
   *@return int property value.
   *</PRE>
   */                                                              
  public int getPropertyAsInt(String key) throws NumberFormatException
  {
    // A missing key raises NumberFormatException rather than returning a sentinel.
    String ret = getRawProperty(key);
    if (ret == null) throw new NumberFormatException("Property not found.");
    return Integer.parseInt(ret);
  }

  /** Get property value as a boolean
   *<PRE>
   *@param key property name
   *
   *@return boolean property value.
   *</PRE>
   */                                                                
  public boolean getPropertyAsBoolean(String key)
  {
    // The result is true only for "true" in any case. Anything else, including a missing key,
    // gives false. The raw value is used, without expansion.
    return Boolean.valueOf(getRawProperty(key)).booleanValue();
  }

  /** Set property value as a String
   *<PRE>
   *@param key property name
   *@param val string with property value
   *
   *</PRE>
   */                                                                
  public void setProperty(String key, String val)
  {
    // The READ_ONLY flag is not consulted here. It only keeps the property out of write() and
    // shows in help.
    Object obj = get(key);
    if (obj instanceof ConfigProp)
    {
      ((ConfigProp)obj).value = val;
      put(key, obj);
    }
    else   // User-defined property
    {
      // Unknown names become user properties of type 0. They are never expanded into other values,
      // and isDefault() is false for them.
      put(key, new ConfigProp(val, USER, null));
    }
  }

  /** Read property file.  This sets the configFile_, so getConfigFile() will have a value after this call.  
  Succeeds even if some specified properties are not already in this instance.
  *<PRE>
  * @param propertiesFile If null, will reuse originally specified property file.  If non-existant and no
  * absolute path given, will look in $JWAVE_BIN
  *</PRE>
  */                                              
  public void read(File propertiesFile) throws IOException
  {
    // With no file given and none remembered, nothing is read.
    if ((propertiesFile == null) && (configFile_ == null)) return;
    if (propertiesFile == null) propertiesFile = configFile_;
    FileInputStream     inStream = null;
    try
    {
      // A relative path that exists from the working directory is used as given. Otherwise it is
      // resolved against the expanded JWAVE_BIN.
      if (!propertiesFile.exists() && !(propertiesFile.isAbsolute()))
      {
        String confDirStr = getProperty("JWAVE_BIN");
        propertiesFile = new File(confDirStr, propertiesFile.getPath());
      }
      inStream = new FileInputStream(propertiesFile);
      Properties props  = new Properties();
      props.load(inStream);
      String name = null;
      for (Enumeration names = props.propertyNames(); names.hasMoreElements(); )
      {
        name = (String)names.nextElement();
        // Every entry goes through setProperty(), so names not predefined become user properties
        // rather than being rejected.
        setProperty(name, props.getProperty(name));
      }
      // This is recorded only after a complete load. A failed read leaves the previous file name.
      configFile_ = propertiesFile;
    }
    finally
    {
      try 
      {
        if (inStream != null)
        {
          inStream.close();
        }
      }
      catch(IOException ignore) {}
    }
  }

  /** (Re)Read configuration file.  This causes all values
   *  to be reread.  This is useful if the configuration file is changed.
   *<P>
   *@exception IOException Thrown if the file cannot be found or read.
   *</P>
   */                                              
  public void reRead() throws IOException
  {
      // Defaults are restored and earlier setProperty() changes are lost, including user
      // properties, unless the file sets them again. configFile_ survives initialize(), so
      // read(null) reads the same file.
      initialize(); // re-initialize to the defaults -- user, too.
      read(null);  // Read the properties from the current configuration file.
  }
 
  /**
   * Save properties to current property file.
   *<PRE>
   *@exception IOException File cannot be opened for writing.
   *</PRE>
   */                                           
  public void write() throws IOException
  {
      write(null);
  }

  /**
   * Save properties to a file.  Only writes settable properties that have a
   * value different from the default.
   *<PRE>
   *@param propertiesFile If null, will reuse originally specified property file.  If non-existant and no
   * absolute path given, will look in $JWAVE_BIN
   *@exception IOException File cannot be opened or written.
   *</PRE>
   */                                     
  public void write(File propertiesFile) throws IOException
  {
    if ((propertiesFile == null) && (configFile_ == null)) return;
    if (propertiesFile == null) propertiesFile = configFile_;
    // Unlike read(), JWAVE_BIN is used only when it expands to a non-empty value. Otherwise the
    // relative path is kept.
    if (!propertiesFile.exists() && !propertiesFile.isAbsolute())
    {
        String confDirStr = getProperty("JWAVE_BIN");
      if ((confDirStr!=null) && !(confDirStr.equals("")))
    {
          propertiesFile = new File(confDirStr, propertiesFile.getPath());
    }
    }
    Properties props = new Properties();
    for (Enumeration names = keys(); names.hasMoreElements(); )
    {
      String name = (String)names.nextElement();
      if (!isSettable(name)) continue;
      // Raw values are saved, so $NAME references stay unexpanded in the file. User properties are
      // never default, so they are always written.
      if (!isDefault(name))
      {
        props.put(name, getRawProperty(name));
      }
    }      
    FileOutputStream outStream = null;
    try
    {
      outStream = new FileOutputStream(propertiesFile);
      // The file's header comment is its absolute path.
      props.store(outStream, propertiesFile.getAbsolutePath());
    }
    finally
    {
      if (outStream != null) outStream.close();
    }
    // This is reached only if opening and saving did not throw.
    configFile_ = propertiesFile;
  }

  /** Get Property names.  This differs from the Hashtable
   *keys() call, as it omits the hidden properties.
   *
   *@return Enumeration of property names.
   */                                     
  public Enumeration propertyNames()
  {
    // This is collected through a Properties so the Enumeration holds only names. HIDDEN entries
    // are left out, and user properties are included.
    Properties props = new Properties();
    for (Enumeration names = keys(); names.hasMoreElements(); )
    {
      String name = (String)names.nextElement();
      if (isHidden(name)) continue;
      props.put(name, getRawProperty(name));
    }
    return props.propertyNames();
  }
                                 
  /** Test if property is hidden.
   *<PRE>
   *@param key property name
   *
   *@return boolean true if property is hidden.
   *</PRE>
   */                                          
  public boolean isHidden(String key)
  {
    Object obj = get(key);
    if (obj instanceof ConfigProp)
    return (((ConfigProp)obj).type & HIDDEN) != 0 ? true : false;
    else return false;
  }
                                       
  /** Test if property value can be set.
   *<PRE> 
   *@param key property name
   *
   *@return boolean true if property value can be set.
   *</PRE>
   */
  public boolean isSettable(String key)  // non-read-only only
  {
    Object obj = get(key);
    // User properties are always settable.
    if (obj instanceof ConfigProp)
      return (((ConfigProp)obj).type & READ_ONLY) != 0 ? false : true;
    // User-defined Property
    else return true;
  }

  /** Test if property value can be expanded.
   *<PRE> 
   *@param key property name
   *
   *@return boolean true if property value can be expanded by $VAR_NAME keys.
   *</PRE>
   */                                          
  public boolean isExpandable(String key)  // declared expandable only
  {
    Object obj = get(key);
    if (obj instanceof ConfigProp)
      return (((ConfigProp)obj).type & EXPANDABLE) != 0 ? true : false;
    // Only predefined EXPANDABLE properties can be referenced as $NAME. User properties cannot.
    return false;
  }

  /** Test if property value is same as default value
   *<PRE>
   *@param key property name
   *
   *@return boolean true if property value the same as default value.
   *</PRE>
   */                                          
  public boolean isDefault(String key)
  {
    Object obj = get(key);
    if (obj instanceof ConfigProp)
    {
      ConfigProp prop = (ConfigProp)obj;
      // For a user property, def is null, so this is false.
      return prop.value.equals(prop.def);
    }
    return false;
  }
  
  /** Test if property is a user property.
   *<PRE>
   *@param key property name
   *
   *@return boolean true if property is a user property.
   *</PRE>
   */                                      
  public boolean isUser(String key)  // user properties are not declared
  {
    Object obj = get(key);
    if (obj instanceof ConfigProp)
    {
      ConfigProp prop = (ConfigProp)obj;
      if (prop.type == USER) return true;
    }
    return false;
  }
                                         
  /** Private call: get vector of property names whose values can be expanded by $VAR_NAME strings.
   *<PRE>
   *@return Vector containing of all property names whose values can be expanded by $VAR_NAME strings.
   *</PRE>
   */                                      
  private Vector getExpandableNames()
  {
    // This is rebuilt on every getProperty() call from the current keys.
    Vector expandables = new Vector();
    for (Enumeration names = keys(); names.hasMoreElements(); )
    {
      String name = (String) names.nextElement();
      if (isExpandable(name)) expandables.addElement(name);
    }
    return expandables;
  }
                     
  /** Private call: construct storage of reasons for invalid configuration    
   *<PRE>
   *@param err String detailing reasons for invalid configuration
   *</PRE>
   */                                           
  private void addError(String err)
  {
    // Reasons accumulate one per line.
    if (error_ == null) error_ = err;
    else                error_ += "\n"+err;
  }
                      
  /** Get name of configuration file that was last read or written.
   *<PRE>
   *@return String with full path name to configuration file.
   *</PRE>
   */                        
  public String getConfigFile()
  {
    // This is the file last read or written, as an absolute path, or null if neither has happened.
    if (configFile_ == null) return null;
    else return configFile_.getAbsolutePath();
  }
  
  private String error_;
  private File   configFile_;
}

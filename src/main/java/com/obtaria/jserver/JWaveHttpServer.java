/*
 * Runs the HTTP listener for the JWAVE server. The constructor binds a server socket from the
 * HTTP_PORT setting and builds the HTTP settings table. run then accepts connections in a loop and
 * hands each socket to a new JWaveHttpSlave thread. shutdownServer stops the loop by clearing a
 * volatile flag, which run notices within the one-second accept timeout. Slaves read settings
 * through getHttpProperty, which holds built-in defaults overlaid by an optional config file.
 */
package com.obtaria.jserver;

import com.obtaria.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

/**
 * the <code>JWaveHttpServer</code> class is the server for the JWAVE
 * Web Interface.  It waits on a socket for an incoming connection,
 * and then spawns a new instance of <code>JWaveHttpSlave</code>
 * to actually interact with the client via HTTP.
 */
public class JWaveHttpServer extends JWaveServer
{
   protected JWaveHttpServer(JWaveManager manager) throws IOException
   {
      super(manager);

      String httpString = getProperty("HTTP_PORT");
      String host = null;
      int port;
      { // Optional host:port syntax
        // HTTP_PORT may be a bare port or host:port, split at the first colon. For example,
        // localhost:8080 binds port 8080 on localhost's address, while 8080 alone binds on all
        // local addresses.
        int colon = httpString.indexOf(':');
        if (colon != -1)
        { // Found the colon, peel off host and port
          host = httpString.substring(0, colon);
          httpString = httpString.substring(colon + 1);
        }
      }
      // A non-numeric port throws NumberFormatException out of the constructor.
      port = Integer.parseInt(httpString);
      if (host == null)
        serverSocket_ = new ServerSocket(port, getPropertyAsInt("SOCKET_BACKLOG"));
      else
        serverSocket_ = new ServerSocket(port, getPropertyAsInt("SOCKET_BACKLOG"),
                                         InetAddress.getByName(host));
      initHttpProperties();
      log("JWaveManager HTTP daemon started - Port: " + httpString, Log.TERSE);
   }

   public void run()
   {
      Socket socket = null;

      log("Waiting for a JWAVE HTTP client connection...", Log.TERSE);
      try
      {
         // The timeout makes accept throw SocketTimeoutException, a kind of
         // InterruptedIOException, each second; the loop uses that to recheck running_.
         serverSocket_.setSoTimeout(1000); // Check every 1 second if we quit.
         while (running_)
         {
            socket = null;
            try
            {
               socket = serverSocket_.accept();
               socket.setTcpNoDelay(true);
            }
            catch (InterruptedIOException iioe)
            {
               continue;
            }
            catch (IOException ioe)
            {
               log("Could not accept socket: " + ioe, Log.TERSE);
               // The socket is non-null here only when accept succeeded but setTcpNoDelay failed,
               // so that connection is closed before waiting again.
               if (socket != null)
               {
                 try { socket.close(); } catch (IOException e) { }
               }
               socket = null;
               continue;
            }
            log("JWaveManager contacted via HTTP");
            new JWaveHttpSlave(this, socket).start(); // Self-starting thread
            // Cleared so the finally block will not close a socket the slave is using.
            socket = null; // The slave owns the socket now.
            log("Waiting for a JWAVE HTTP client connection...", Log.VERBOSE);
         }
      }
      catch (IOException e)
      {
         // Errors not caught inside the loop, such as one from setSoTimeout, end the listener
         // here, and the finally block still releases the server socket.
         log("Fatal HTTP Socket Error: " + e, Log.TERSE);
      }
      finally
      {
         if (socket != null)
         {
           try { socket.close(); } catch (IOException e) { }
           socket = null;
         }
         closeServerResources();
      }
   }

   /**
    * Also runs when the server object is collected; closeServerResources nulls the socket, so a
    * second call skips the close.
    */
   protected void finalize() throws Throwable
   {
     closeServerResources();
     super.finalize();
   }

   protected void shutdownServer()
   {
     // The flag is volatile, so the thread running run sees the change and leaves the loop after
     // at most about one accept timeout.
     running_ = false;
   }

   private void closeServerResources()
   {
      log("JWaveHttpServer shutting down", Log.TERSE);
      if (serverSocket_ != null)
      {
        try { serverSocket_.close(); } catch (IOException e) { }
      }
      serverSocket_ = null;
   }

   private void initHttpProperties()
   {
      // Need to grab JWAVE config
      String configFile = getProperty("HTTP_CONFIG");
      // An empty or missing HTTP_CONFIG falls back to jwave_http.cfg.
      if (configFile == null || (configFile.equals("")))
      {
        configFile = "jwave_http.cfg";
      }
      File fullConfig = new File(configFile);
      if (fullConfig.exists() == false)
      {
        // A missing relative path is retried under the JWAVE_BIN directory; a missing absolute
        // path is left as is and fails when opened.
        if (fullConfig.isAbsolute() == false)
        { // In jwave/bin
           String homeDir = getProperty("JWAVE_BIN");
           fullConfig = new File(homeDir, fullConfig.getPath());
        }
      }
      /*
      ** Now we have File object for httpConfig
      */
      httpConfig_.put("homeDir", getProperty("VNI_DIR") + File.separator + "classes");
      // Defaults are put before load, so entries in the file override them; if the file cannot be
      // read, these defaults stay in use.
      httpConfig_.put("indexFile", "index.html");
      httpConfig_.put("JWaveURL", "/JWave");
      httpConfig_.put("MimeDefault", "application/octet-stream");
      httpConfig_.put("dir.classes", getProperty("VNI_DIR") + File.separator + "classes");
      httpConfig_.put("mime.html", "text/html");
      httpConfig_.put("mime.htm", "text/html");
      httpConfig_.put("mime.jpeg", "image/jpeg");
      httpConfig_.put("mime.jpg", "image/jpeg");
      httpConfig_.put("mime.gif", "image/gif");
      httpConfig_.put("mime.png", "image/png");
      httpConfig_.put("mime.txt", "text/plain");
      httpConfig_.put("mime.class", "application/octet-stream");
      httpConfig_.put("mime.jar", "application/octet-stream");
      httpConfig_.put("mime.properties", "text/plain");

      FileInputStream mimeSource = null;
      try
      {
         mimeSource = new FileInputStream(fullConfig);
         httpConfig_.load(mimeSource);
         String prop;
         prop = httpConfig_.getProperty("JWaveURL");
         // For example, JWave/ becomes /JWave. This normalization runs only after a successful
         // load, and the default already has this form.
         if (prop != null)
         { // Must begin with a "/" - Must not end with "/".
           if (prop.startsWith("/") == false)
              prop = "/" + prop;
           if (prop.endsWith("/"))
              prop = prop.substring(0, (prop.length()-1));
           httpConfig_.put("JWaveURL", prop);
         }
      }
      catch (Exception ioe)
      {
         // Any failure, including a missing file, is only logged, and the server keeps running
         // with the defaults plus whatever was loaded.
         log("Error reading HTTP Config file " + fullConfig, Log.TERSE);
      }
      finally
      {
         try
         {
            if (mimeSource != null)
               mimeSource.close();
         }
         catch (IOException ioe) { }
      }
   }

   public String getHttpProperty(String key, String defValue)
   {
      // Returns defValue when the key is neither in the file nor among the defaults.
      return httpConfig_.getProperty(key, defValue);
   }

   public String getHttpProperty(String key)
   {
      return httpConfig_.getProperty(key);
   }

   private ServerSocket serverSocket_;
   private Properties httpConfig_ = new Properties();
   private volatile boolean running_ = true;
}

package com.obtaria.jserver;

import com.obtaria.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The JWaveTcpipServer implements the TCP/IP pipe version of the JServer.
 * The JWaveTcpipServer accepts incoming requests from various TCP/IP connections.
 *
 * <p>
 * The JWaveTcpipServer uses two configuration parameters as follows:
 * <pre>
 *   PORT=<i>[host:]port_number</i> # define the port the JWave Server listens on
 *   SOCKET_BACKLOG=         # Set the socket backlog to the requested value.
 *     </pre>
 * </p>
 *
 *  @see com.obtaria.jserver.JWaveHttpServer
 *
**/
public class JWaveTcpipServer  extends JWaveServer {

/**
*  Default constructor for the TCP/IP Socket-based server
 * <br><b>INPUT:</b>
 *   <ul>
 *   <li>jwaveManager
 *    </ul>
 *
**/

  public JWaveTcpipServer(JWaveManager jwaveManager) throws IOException {
    super(jwaveManager);
    String port = null;

    // get the port to use for server connections...
    port = getProperty("PORT");
    int sep = port.indexOf(':');
    InetAddress localAddr = null;
    if (sep!=-1) {
      localAddr = InetAddress.getByName(port.substring(0,sep));
      port = port.substring(sep+1);
    }
    int localPort =
    Integer.parseInt(port);

    // Open the server socket
    jwaveServerSocket_ = new ServerSocket(
    localPort,
                         getPropertyAsInt("SOCKET_BACKLOG"),
                         localAddr);
    log("JWaveManager TCP/IP daemon started - Port: " + port, Log.TERSE);
  }

  static class ProcessTransaction extends Thread {
    public ProcessTransaction(JWaveTcpipServer jwaveTcpipServer, Socket clientSocket) {
      this.tcpipServer = jwaveTcpipServer;
      this.myClientSocket_ = clientSocket;
    }
    public void run() {
      try {
         TransactionProcessor processor =
           TransactionProcessor.newInstance(tcpipServer.getManager(), myClientSocket_);
        // process the transaction in this thread
        processor.run();
      }catch (Exception ex) {
        tcpipServer.log("Could not process transaction: "+ex, Log.TERSE);
        // close the socket so that reply (with error) will exit
        try {
          if (myClientSocket_==null) {return;}
          myClientSocket_.close();
        }catch (IOException ex2) {}
      }
    }
    private JWaveTcpipServer tcpipServer;
    private Socket myClientSocket_;
  }


  public void run() {
    Socket myClientSocket = null;
    log("Waiting for a JWAVE TCP/IP client connection...", Log.TERSE);
    try {

      // Use a non-zero accept timeout so the waiting TCP/IP server
      // wakes up every second to check whether it has been shut down
      jwaveServerSocket_.setSoTimeout(1000);

      while (running_) {
        myClientSocket = null;
        try {
          myClientSocket = jwaveServerSocket_.accept();
          myClientSocket.setTcpNoDelay(true);
        }catch (InterruptedIOException iioEx) {
          // accept timed out; loop to check running_ again
          continue;
        }
        catch (IOException ioEx) {
          log("Could not accept socket: "+ioEx, Log.TERSE);
          if (myClientSocket!=null) {
            try{myClientSocket.close();}
            catch (IOException ex2){}
          }
          myClientSocket = null;
          continue;
        }
        log("JWaveManager contacted via TCP/IP");
        (new ProcessTransaction(this, myClientSocket)).start();
        // The worker thread owns the socket now.
        myClientSocket = null;
        log("Waiting for a JWAVE TCP/IP client connection...", Log.VERBOSE);
      }
    } catch (IOException ioex) {
      log("Fatal TCP/IP Socket Error: " + ioex, Log.TERSE);
    } finally {
      if (myClientSocket!=null) {
        try{myClientSocket.close();}
        catch (IOException ioEx){}
      }
      closeServerResources();
    }
  }


  protected void finalize() throws Throwable {
    closeServerResources();
    super.finalize();
  }

  protected void shutdownServer() {
    running_ = false;
  }

  private volatile boolean running_ = true;
  private ServerSocket jwaveServerSocket_;

  private void closeServerResources() {
      log("JWaveTcpipServer shutting down", Log.TERSE);
      if (jwaveServerSocket_!=null) {
        try {jwaveServerSocket_.close();}
        catch (IOException ioEx) {}
      }
      jwaveServerSocket_ = null;
  }
}

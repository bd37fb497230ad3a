/*
 * Builds per-connection transaction handlers. newInstance reads the first Component from the input
 * stream, loads the class that component names, checks it is a TransactionProcessor, creates it
 * through its no-argument constructor and then hands it the manager, socket and streams. Callers
 * run the returned processor, and subclasses reach this state through the protected getters and
 * release it with shutdown.
 */
package com.obtaria.jserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
*  The TransactionProcessor base class; the concrete subclass is named by
*  the first component read from the input stream.
**/

abstract public class TransactionProcessor
  extends Thread
{
  /**
   * Used by the TCP/IP server; the servlet calls the other overload with a null socket and the
   * request and response streams.
   */
  public static final TransactionProcessor newInstance(JWaveManager jwaveManager,
                                                       Socket clientSocket)
  throws TransactionException, IOException {
    return
    newInstance(jwaveManager, clientSocket,
                clientSocket.getInputStream(),
                clientSocket.getOutputStream() );
  }

  public static final TransactionProcessor newInstance(JWaveManager jwaveManager,
                                                       Socket clientSocket,
                                                       InputStream inpStream,
                                                       OutputStream outStream)
  throws TransactionException {
    try {
      // The first component is consumed from the stream here, so subclasses get it through
      // getFirstComponent rather than reading it again.
      Component firstComponent = Component.newComponent(inpStream);
      String tpClassName = firstComponent.getTPClassName();
      // Passing false defers static initialization, and the subtype check runs before any instance
      // is created.
      Class tpClass = Class.forName(tpClassName, false,
                                    TransactionProcessor.class.getClassLoader());
      if (!TransactionProcessor.class.isAssignableFrom(tpClass)) {
        throw new TransactionException("Not a TransactionProcessor: " + tpClassName);
      }
      // Needs an accessible no-argument constructor; a missing class or constructor ends up in the
      // generic catch as an instantiation error.
      TransactionProcessor tp =
        (TransactionProcessor) tpClass.newInstance();
      tp.initializeTP(jwaveManager,
                      firstComponent, clientSocket,
                      inpStream, outStream);

      return tp;
    }catch (java.io.IOException ex) {
      throw new TransactionException("Error reading first component:" + ex.getMessage());
    }
    catch (Exception ex) {
      throw new TransactionException("Error instantiating class:" + ex.getMessage());
    }
  }
  /**
   * Class.newInstance calls this constructor; the fields are filled in afterwards by initializeTP.
   */
  protected TransactionProcessor() {}

  private final void initializeTP(JWaveManager jwaveManager,
                            Component firstComponent,
                            Socket clientSocket,
                            InputStream inpStream, OutputStream outStream) {
    firstComponent_ = firstComponent;
    clientSocket_ = clientSocket;
    inputStream_ = inpStream;
    outputStream_ = outStream;
    jwaveManager_ = jwaveManager;
  }

  protected Component getFirstComponent()              {return firstComponent_;}
  protected InputStream getInputStream()               {return inputStream_;}
  protected OutputStream getOutputStream()            {return outputStream_;}
  protected JWaveManager getJWaveManager()     {return jwaveManager_;}

  /**
   * With sleepAWhile set, the close waits SOCKET_CLOSE_DELAY ms first, or not at all when the
   * delay is zero or less, so the client can read the last data.
   */
  protected void shutdown(boolean sleepAWhile) {
    if (sleepAWhile) {
      // First sleep a bit before closing the socket...
      // give the client time to read the last of the socket data.
      int delay = getJWaveManager().getPropertyAsInt("SOCKET_CLOSE_DELAY");
      try {
        if (delay > 0) {Thread.sleep(delay);}//...(milliseconds!)
      } catch (InterruptedException ex) {}
    }
    shutdown();
  }

  /**
   * Closes input, output, then socket, ignoring errors, and nulls each so later calls such as from
   * finalize do nothing; with the servlet's null socket only the streams close.
   */
  protected void shutdown() {
    if (inputStream_!=null) {
      try {inputStream_.close();}catch (java.io.IOException ioEx) {}
    }
    if (outputStream_!=null) {
      try {outputStream_.close();} catch (java.io.IOException ioEx) {}
    }
    if (clientSocket_!=null) {
      try {clientSocket_.close();} catch (java.io.IOException ioEx) {}
    }
    inputStream_ = null;
    outputStream_ = null;
    clientSocket_ = null;
  }

  private Component firstComponent_;
  private Socket clientSocket_;
  private InputStream inputStream_;
  private OutputStream outputStream_;
  private JWaveManager jwaveManager_;

  protected void finalize() throws Throwable {
    shutdown();
    super.finalize();
  }
}

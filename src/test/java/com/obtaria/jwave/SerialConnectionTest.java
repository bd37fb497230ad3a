/*
 * Runs a one-shot socket server that answers any request with a fixed list of components. It
 * checks how JWaveExecute over a SocketConnection turns those replies into exceptions, a session
 * ID and return parameters. Small builders make the begin-reply, end and parameter components.
 */
package com.obtaria.jwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.data.LocalProxyImpl;
import com.obtaria.jserver.Component;
import com.obtaria.jserver.Value;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** How SerialConnection reads replies, against a server that sends the given components. */
public class SerialConnectionTest {
  /** Answers one transaction with the given components and returns a connection to it. */
  static SocketConnection server(final Component... reply) throws IOException {
    // Port 0 picks a free port; the thread serves one connection and then closes the server
    // socket.
    final ServerSocket server = new ServerSocket(0);
    new Thread() {
      public void run() {
        try (Socket s = server.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          // Reads the first component, then discards the rest up to END, so the reply follows the
          // whole request.
          Component.newComponent(in);
          while (Component.newComponent(in).getType() != Component.END);
          OutputStream out = new BufferedOutputStream(s.getOutputStream());
          for (Component c : reply) c.write(out);
          out.flush();
        } catch (IOException e) {
        } finally {
          try { server.close(); } catch (IOException e) {}
        }
      }
    }.start();
    return new SocketConnection("localhost", server.getLocalPort());
  }

  /**
   * The session ID comes first, then any message and origin strings for a FAIL reply.
   */
  static Component begin(String status, int session, String... more) {
    Component c = new Component(Component.BEGIN_REPLY, status);
    c.addValue(new Value(Integer.valueOf(session)));
    for (String s : more) c.addValue(new Value(s));
    return c;
  }

  static Component end() {
    return new Component(Component.END, "END");
  }

  /**
   * The data ID is named without "$"; with no data, the client sees a value kept on the server.
   */
  static Component param(String name, Object data) {
    Component c = new Component(Component.PARAMETER, name);
    c.addValue(new Value(new ServerDataID(name.replace("$", ""), "$GLOBAL")));
    if (data != null) c.addValue(new Value(data));
    return c;
  }

  /**
   * Returns the exception that execute throws; if execute throws none, the test fails.
   */
  static Exception failure(Component... reply) throws IOException {
    try {
      new JWaveExecute(server(reply), "F").execute();
    } catch (JWaveException e) {
      return e;
    }
    throw new AssertionError("no failure");
  }

  @Test
  public void failOriginsChooseTheException() throws Exception {
    // Origin WRAPPER gives JWaveWrapperException, while SERVER or no origin gives
    // JWaveServerException, each with the message. A reply that does not open with a begin-reply
    // is a connection error.
    Exception e = failure(begin("FAIL", -1, "bad wrapper", "WRAPPER"), end());
    assertTrue(e instanceof JWaveWrapperException);
    assertEquals("bad wrapper", e.getMessage());
    assertTrue(failure(begin("FAIL", -1, "m", "SERVER"), end()) instanceof JWaveServerException);
    e = failure(begin("FAIL", -1, "no origin"), end());
    assertTrue(e instanceof JWaveServerException);
    assertEquals("no origin", e.getMessage());
    e = failure(param("X", "not a reply"), end());
    assertTrue(e instanceof JWaveConnectionException);
    assertEquals("Invalid Reply from Server", e.getMessage());
  }

  @Test
  public void sessionIdIsTakenOnceAndThenChecked() throws Exception {
    // A connection with no session ID yet takes -4 from the reply.
    SocketConnection connection = server(begin("SUCCESS", -4), end());
    new JWaveExecute(connection, "F").execute();
    assertEquals(-4, connection.getSessionID());
    SocketConnection other = server(begin("SUCCESS", -5), end());
    // With -4 already set, a reply for -5 is refused.
    other.setSessionID(-4);
    try {
      new JWaveExecute(other, "F").execute();
      fail("a reply of another session was taken");
    } catch (JWaveConnectionException e) {
      assertTrue(e.getMessage().contains("The SessionID of the reply (-5) does not match this one (-4)"));
    }
  }

  @Test
  public void replyParametersBecomeLocalOrServerProxies() throws Exception {
    // VALUE carries data, KEPT only an ID, and $SYS is a system parameter; the RETURN_PARAM_MODE
    // component adds nothing to the result.
    SocketConnection connection = server(begin("SUCCESS", -1),
        param("VALUE", Double.valueOf(2)), param("KEPT", null), param("$SYS", "s"),
        new Component(Component.RETURN_PARAM_MODE, "IGNORED"), end());
    JWaveExecute execute = new JWaveExecute(connection, "F");
    execute.execute();
    assertTrue(execute.getReturnProxy("VALUE") instanceof LocalProxyImpl);
    assertEquals(Double.valueOf(2), execute.getReturnData("value"));
    JWaveDataProxy kept = (JWaveDataProxy) execute.getReturnProxy("KEPT");
    assertEquals(connection, kept.getConnection());
    assertEquals("$GLOBAL:KEPT", kept.getServerDataID().toString());
    // System parameters are held apart from the user's return parameters.
    assertEquals(2, execute.getReturnParams().length);
    // The system value is asked for without its "$", and it is not among the ordinary return data.
    assertEquals("s", execute.getReturnSystemData("SYS"));
    assertNull(execute.getReturnData("$SYS"));
  }
}

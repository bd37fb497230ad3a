/*
 * Starts one manager for the whole class and runs the client library against it. Data proxies
 * store, retrieve, rename, copy and destroy values, and JWaveExecute calls return results as
 * proxies. The same store and retrieve also runs over HTTP and over compressed connections.
 */
package com.obtaria.jwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.jserver.ManagerProcess;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client library against a running manager and its engine sessions. */
public class ClientTest {
  /**
   * Shared by every test; started before the first and stopped after the last.
   */
  static ManagerProcess mp;

  @BeforeClass
  public static void startManager() throws Exception {
    mp = new ManagerProcess("");
    mp.startManager();
  }

  @AfterClass
  public static void stopManager() throws Exception {
    mp.stopManager("");
  }

  /** Stores and retrieves a matrix and a string through the given connection. */
  static void storeAndRetrieve(JWaveConnection connection) {
    JWaveDataProxy matrix = new JWaveDataProxy(connection, "MATRIX");
    double[][] data = {{1, 2, 3}, {4, 5, 6}};
    matrix.store(data);
    // The last exception is the failure message, so a failed store shows its cause.
    assertFalse(String.valueOf(matrix.getLastException()), matrix.checkError());
    assertArrayEquals(data, (double[][]) matrix.retrieve());
    JWaveDataProxy text = new JWaveDataProxy(connection, "label", "mydomain");
    text.store("a label");
    assertEquals("a label", text.retrieve());
    // Ends the session, so callers pass in a connection they will not use afterwards.
    connection.shutdown();
  }

  @Test
  public void dataProxyStoreRetrieveRenameCopyDestroy() {
    JWaveConnection connection = JWaveConnection.getConnection();
    storeAndRetrieve(connection);

    // A new connection, since storeAndRetrieve shut the first one down.
    connection = JWaveConnection.getConnection();
    JWaveDataProxy proxy = new JWaveDataProxy(connection, "first");
    proxy.store(new int[] {1, 2, 3});
    proxy.rename("second");
    assertFalse(proxy.checkError());
    // Names are held upper-case, so "second" becomes "SECOND"; the old name then holds no data.
    assertEquals("SECOND", proxy.getName());
    assertNull(new JWaveDataProxy(connection, "first").retrieve());
    JWaveDataProxy copy = proxy.copy("third");
    // The copy lands in the default $GLOBAL domain under the upper-cased new name.
    assertEquals("$GLOBAL:THIRD", copy.getServerDataID().toString());
    assertArrayEquals(new int[] {1, 2, 3}, (int[]) copy.retrieve());
    // Destroy itself reports no error; the later retrieve finds nothing, returns null and records
    // the server's failure as the last exception.
    proxy.destroy();
    assertFalse(proxy.checkError());
    assertNull(proxy.retrieve());
    assertTrue(proxy.checkError());
    assertTrue(proxy.getLastException() instanceof JWaveServerException);

    // An invalid new name is refused before any server call.
    JWaveDataProxy unused = new JWaveDataProxy(JWaveConnection.getConnection(), "x");
    unused.rename("1bad");
    assertTrue(unused.getLastException() instanceof JWaveInvalidNameException);
    assertNull(unused.copy("bad name"));
    // No transaction was made on this connection, because both bad names were refused locally.
    assertFalse(unused.getConnection().isUsed());
    connection.shutdown();
  }

  @Test
  public void executeReturnsProxiesAndSendsThemById() throws Exception {
    JWaveConnection connection = JWaveConnection.getConnection();
    new JWaveDataProxy(connection, "SOURCE").store(new double[] {1.5, 2.5});

    JWaveExecute execute = new JWaveExecute(connection, "WaveDataManager");
    execute.setParam("COMMAND", "GET_VALUE");
    execute.setParam("DATA_NAME", new String[] {"$GLOBAL", "SOURCE"});
    // False leaves DATA on the server, so the reply carries only its data ID and getReturnProxy
    // yields a server-side proxy.
    execute.setReturnParamMode("DATA", false);
    execute.execute();
    assertEquals(JWaveExecute.EXECUTED, execute.getStatus());
    // "data" finds the returned DATA parameter whatever the case.
    JWaveDataProxy result = (JWaveDataProxy) execute.getReturnProxy("data");
    assertArrayEquals(new double[] {1.5, 2.5}, (double[]) result.retrieve(), 0);

    // The proxy of the same connection goes by its ID; the session resolves it.
    JWaveExecute store = new JWaveExecute(connection, "WaveDataManager");
    store.setParam("COMMAND", "STORE");
    store.setParam("DATA_NAME", new String[] {"$GLOBAL", "TARGET"});
    store.setParam("VALUE", result);
    store.execute();
    assertArrayEquals(new double[] {1.5, 2.5},
        (double[]) new JWaveDataProxy(connection, "TARGET").retrieve(), 0);

    try {
      // An unknown function fails with origin WRAPPER, which the client raises as
      // JWaveWrapperException.
      new JWaveExecute(connection, "NO_SUCH_FUNCTION").execute();
      fail("an unknown function ran");
    } catch (JWaveWrapperException e) {
      assertTrue(e.getMessage().contains("NO_SUCH_FUNCTION"));
    }
    connection.shutdown();
  }

  @Test
  public void httpAndCompressedConnections() throws Exception {
    // The same round trip over the manager's HTTP address, then compressed HTTP, then a compressed
    // socket on port 16500.
    storeAndRetrieve(new HttpConnection("http://localhost:16580/JWave"));
    HttpConnection http = new HttpConnection("http://localhost:16580/JWave");
    http.setCompression(true);
    storeAndRetrieve(http);
    SocketConnection socket = new SocketConnection("localhost", 16500);
    socket.setCompression(true);
    storeAndRetrieve(socket);

    // The manager builds no streams but the compression streams of this library.
    Class in = SerialConnection.ZIP_INPUT_STREAM_, out = SerialConnection.ZIP_OUTPUT_STREAM_;
    // Plain buffered streams in place of the compression classes leave the two ends disagreeing,
    // so the store must report an error. Finally puts the static fields back for later
    // connections.
    SerialConnection.ZIP_INPUT_STREAM_ = java.io.BufferedInputStream.class;
    SerialConnection.ZIP_OUTPUT_STREAM_ = java.io.BufferedOutputStream.class;
    try {
      socket = new SocketConnection("localhost", 16500);
      socket.setCompression(true);
      JWaveDataProxy text = new JWaveDataProxy(socket, "TEXT");
      text.store("other streams");
      assertTrue(text.checkError());
    } finally {
      SerialConnection.ZIP_INPUT_STREAM_ = in;
      SerialConnection.ZIP_OUTPUT_STREAM_ = out;
    }
  }
}

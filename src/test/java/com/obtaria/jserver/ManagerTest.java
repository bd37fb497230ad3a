/*
 * Starts one manager for the whole class, with a password and an HTTP config that serves a files
 * directory holding two non-ASCII names, and runs each admin command in a JVM of its own as a user
 * would. The tests share that running manager, so the config rewritten by
 * rereadConfigShowsTheEditedFile stays in effect afterwards, which is why the rewrite keeps the
 * same ports and password. The HTTP cases send raw requests over a socket, so unencoded and
 * malformed paths reach the server unchanged.
 */
package com.obtaria.jserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The manager's START and admin commands, and its HTTP server, run as their users run them. */
public class ManagerTest {
  /**
   * Shared by all tests; it is started once in startManager and stopped in stopManager.
   */
  static ManagerProcess mp;

  @BeforeClass
  public static void startManager() throws Exception {
    mp = new ManagerProcess("PASSWORD=secret\nHTTP_CONFIG=http.cfg\n");
    mp.write("http.cfg", "dir.files=files\n");
    // One name fits in ISO 8859-1 and one does not, for the listing and decoding checks below.
    mp.write("files/caf\u00e9.txt", "coffee");
    mp.write("files/\u65e5\u672c.txt", "japan");
    mp.startManager();
  }

  @AfterClass
  public static void stopManager() throws Exception {
    // SHUTDOWN needs the configured password.
    mp.stopManager("secret");
  }

  @Test
  public void startLogsAndIsRefusedWhileRunning() throws Exception {
    assertTrue(mp.getLog(), mp.getLog().contains("TCP/IP daemon started - Port: 16500"));
    assertTrue(mp.getLog(), mp.getLog().contains("HTTP daemon started - Port: 16580"));
    // A second START while the manager runs must be refused.
    String out = mp.run("START");
    assertTrue(out, out.contains("Can not start manager, it is already running"));
  }

  @Test
  public void adminCommandsAndPassword() throws Exception {
    // PING succeeds without a password.
    assertTrue(mp.run("PING").contains("PING was successful with SocketConnection(localhost:16500)"));
    String config = mp.run("GET_CONFIG", "secret");
    assertTrue(config, config.contains("HTTP_PORT\t = 16580"));
    assertTrue(mp.run("sys_info", "secret").contains("JAVA_VERSION\t = "));
    assertTrue(mp.run("SESSION_INFO", "secret").contains("persistent sessions"));
    // A wrong or missing password fails the command but leaves the manager running, as the PING
    // after it shows.
    String bad = mp.run("GET_CONFIG", "wrong");
    assertTrue(bad, bad.contains("GET_CONFIG failed") && bad.contains("Bad Password."));
    assertTrue(mp.run("SHUTDOWN").contains("Bad Password."));
    assertTrue(mp.run("PING").contains("PING was successful"));
    // An unknown command prints the usage text.
    assertTrue(mp.run("NO_SUCH_COMMAND").startsWith("Usage: manager [cmd] [param]"));
  }

  @Test
  public void rereadConfigShowsTheEditedFile() throws Exception {
    // The setting must be absent before the edit, so a later match can only come from
    // REREAD_CONFIG.
    assertFalse(mp.run("GET_CONFIG", "secret").contains("EDITED_SETTING"));
    // The rewrite keeps the ports and password, so the running manager and the later tests still
    // match it.
    mp.write("jwave.cfg", "PORT=16500\nHTTP_PORT=16580\nSOCKET_CLOSE_DELAY=200\n"
        + "PASSWORD=secret\nEDITED_SETTING=42\n");
    assertTrue(mp.run("REREAD_CONFIG", "secret").contains("REREAD_CONFIG was successful."));
    assertTrue(mp.run("GET_CONFIG", "secret").contains("EDITED_SETTING\t = 42"));
  }

  @Test
  public void httpServerPagesFilesAndErrors() throws Exception {
    String status = ManagerProcess.http("GET /JWave HTTP/1.0");
    assertTrue(status, status.startsWith("HTTP/1.0 200 OK") && status.contains("JWAVE HTTP Server"));
    // homeDir is $VNI_DIR/classes, the compiled classes.
    String file = ManagerProcess.http("GET /JWaveConnectInfo.properties HTTP/1.0");
    assertTrue(file, file.contains("Content-type: text/plain") && file.contains("METHODS="));
    String list = ManagerProcess.http("GET /com/obtaria/ HTTP/1.0");
    // A directory path that ends in / gets an index page with links to its entries.
    assertTrue(list, list.contains("Index of /com/obtaria/") && list.contains("jwave/</A>"));
    String moved = ManagerProcess.http("GET /com/obtaria HTTP/1.0");
    // Without the trailing slash, the server redirects to the slash form.
    assertTrue(moved, moved.startsWith("HTTP/1.0 301") && moved.contains("Location: /com/obtaria/"));
    assertTrue(ManagerProcess.http("GET /no/such/file HTTP/1.0").startsWith("HTTP/1.0 404"));
    // A path that climbs above the home directory gets 404 and not a file from outside it.
    assertTrue(ManagerProcess.http("GET /../../pom.xml HTTP/1.0").startsWith("HTTP/1.0 404"));
    // PUT is answered with 501.
    assertTrue(ManagerProcess.http("PUT /JWave HTTP/1.0").startsWith("HTTP/1.0 501"));
  }

  @Test
  public void httpPagesEscapeMarkupAndDecodeNames() throws Exception {
    String missing = ManagerProcess.http("GET /no/<b>x</b> HTTP/1.0");
    // The requested path is echoed in the page with its markup escaped.
    assertTrue(missing, missing.contains("URL /no/&lt;b&gt;x&lt;/b&gt; was not found"));
    String list = ManagerProcess.http("GET /files/?<b>q</b>/ HTTP/1.0");
    assertTrue(list, list.contains("<TITLE>Index of /files/?&lt;b&gt;q&lt;/b&gt;/</TITLE>"));
    // A name beyond ISO 8859/1 is listed as character references, and the page is whole.
    assertTrue(list, list.contains(">&#26085;&#26412;.txt</A>"));
    assertTrue(list, list.endsWith("</PRE></BODY></HTML>\r\n"));
    // Percent-encoded UTF-8 is decoded; a broken escape is an error, not an empty page.
    String file = ManagerProcess.http("GET /files/caf%C3%A9.txt HTTP/1.0");
    assertTrue(file, file.startsWith("HTTP/1.0 200") && file.endsWith("coffee"));
    // A % without two hex digits after it gives 404.
    assertTrue(ManagerProcess.http("GET /files/ab% HTTP/1.0").startsWith("HTTP/1.0 404"));
  }

  @Test
  public void adminOverHttpAndCompressed() throws Exception {
    // runWith puts each of these directories first on the class path, so the command connects as
    // that directory's JWaveConnectInfo.properties says.
    mp.write("http/JWaveConnectInfo.properties",
        "METHODS=HttpConnection\nHttpConnection=http://localhost:16580/JWave\n");
    mp.write("zip/JWaveConnectInfo.properties",
        "METHODS=SocketConnection\nSocketConnection=localhost:16500\nSocketConnection.Compression=true\n");
    mp.write("httpzip/JWaveConnectInfo.properties", "METHODS=HttpConnection\n"
        + "HttpConnection=http://localhost:16580/JWave\nHttpConnection.Compression=true\n");
    // With several METHODS, the first that answers a ping is taken.
    mp.write("several/JWaveConnectInfo.properties", "METHODS=SocketConnection#1 HttpConnection\n"
        + "SocketConnection#1=localhost:16599\nHttpConnection=http://localhost:16580/JWave\n");
    assertTrue(mp.runWith(mp.dir + "/several", "PING").contains(
        "PING was successful with HttpConnection(http://localhost:16580/JWave)"));
    String[] dirs = {"http", "zip", "httpzip"};
    // Plain HTTP, compressed socket and compressed HTTP must each carry both a ping and a command
    // that checks the password.
    for (int i = 0; i < dirs.length; i++) {
      String cp = mp.dir + "/" + dirs[i];
      assertTrue(dirs[i], mp.runWith(cp, "PING").contains("PING was successful"));
      String config = mp.runWith(cp, "GET_CONFIG", "secret");
      assertTrue(dirs[i] + ": " + config, config.contains("PORT\t = 16500"));
    }
  }
}

/*
 * Copies the JWaveCGI program into a temporary cgi-bin directory and serves it through Python's
 * CGI web server. The manager's connect info is pointed at that URL, and a ping and a
 * store/retrieve must pass through it. Once the manager stops, the same ping must return the CGI
 * program's failure reason. The finally block stops both processes and removes the temporary
 * files.
 */
package com.obtaria.jwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtaria.jserver.ManagerProcess;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

/** CGIConnection through the JWaveCGI stand-in under Python's CGI web server. */
public class CGIConnectionTest {
  @Test
  public void pingStoreRetrieveAndTheCgiProgramsReason() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port, which is read and released for the web
    // server to take.
    try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
    // Run as root, the CGI web server runs JWaveCGI as nobody: serve a copy all users may enter.
    Path root = Files.createTempDirectory("jwavecgi");
    Path bin = Files.createDirectory(root.resolve("cgi-bin"));
    Path script = Files.copy(Paths.get("stubs/cgi-bin/JWaveCGI"), bin.resolve("JWaveCGI"));
    for (Path p : new Path[] {root, bin, script}) {
      Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
    }
    ProcessBuilder web = new ProcessBuilder("python3", "-m", "http.server", "--cgi",
        "--bind", "127.0.0.1", "--directory", root.toString(), Integer.toString(port));
    // The CGI program finds the manager through this variable, which the web server passes on to
    // the programs it runs.
    web.environment().put("JWAVE_MANAGER", "localhost:16500");
    Process cgi = web.redirectErrorStream(true).start();
    ManagerProcess mp = new ManagerProcess("");
    try {
      // Waits up to 200 tries, 50 ms apart, for the web server to accept connections before any
      // request is made.
      for (int i = 0; i < 200; i++) {
        try (Socket s = new Socket("localhost", port)) { break; } catch (java.io.IOException e) { Thread.sleep(50); }
      }
      String url = "http://localhost:" + port + "/cgi-bin/JWaveCGI";
      mp.write("cgi/JWaveConnectInfo.properties", "METHODS=CGIConnection\nCGIConnection=" + url + "\n");
      mp.startManager();
      String ping = mp.runWith(mp.dir + "/cgi", "PING");
      assertTrue(ping, ping.contains("PING was successful with CGIConnection(" + url + ")"));
      JWaveDataProxy proxy = new JWaveDataProxy(new CGIConnection(url), "TEXT");
      proxy.store("through CGI");
      assertEquals("through CGI", proxy.retrieve());

      mp.stopManager("");
      ping = mp.runWith(mp.dir + "/cgi", "PING");
      assertTrue(ping, ping.contains("CGI Connection failed with the reason: "
          + "Cannot reach the JWaveManager at localhost:16500: Connection refused"));
    } finally {
      mp.stopManager("");
      cgi.destroy();
      // The file goes first and the root last, since a directory must be empty to be deleted.
      for (Path p : new Path[] {script, bin, root}) Files.delete(p);
    }
  }
}

/*
 * Runs JWaveServlet inside an embedded Jetty server on a free port, once as the web application
 * under target/webapp and once with no init parameters. The first case reads the status page,
 * pings, and stores and retrieves a matrix over HTTP, then checks that stopping the container ends
 * every child process of this JVM. The second checks that start-up fails when VNI_DIR is not
 * given.
 */
package com.obtaria.jserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtaria.jwave.HttpConnection;
import com.obtaria.jwave.JWaveAdmin;
import com.obtaria.jwave.JWaveDataProxy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** JWaveServlet loaded by an embedded Jetty from the build's web.xml. */
public class JWaveServletTest {
  /**
   * Reads the body from the error stream for statuses of 400 and up, because getInputStream throws
   * for those.
   */
  static String get(String url, int status) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    assertEquals(status, c.getResponseCode());
    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
    return new String(in.readAllBytes());
  }

  static int port(Server server) {
    // Server(0) binds a free port, and the first connector reports which one.
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  static long engines() {
    // Counts the live child processes of this JVM, taken here as the engines the servlet started.
    return ProcessHandle.current().children().filter(ProcessHandle::isAlive).count();
  }

  @Test
  public void statusPageTransactionsAndShutdownWithTheContainer() throws Exception {
    Server server = new Server(0);
    WebAppContext webapp = new WebAppContext("target/webapp", "/");
    // Loads classes from the parent loader first, so the servlet uses the classes on the test's
    // class path.
    webapp.setParentLoaderPriority(true);
    // Makes a failure in a servlet's start-up fail server.start() instead of leaving the context
    // unavailable.
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
    try {
      String url = "http://localhost:" + port(server) + "/JWave";
      assertTrue(get(url, 200).contains("The JWaveServlet is ready to accept JWAVE connections."));
      new JWaveAdmin(new HttpConnection(url), "").ping();
      HttpConnection connection = new HttpConnection(url);
      JWaveDataProxy proxy = new JWaveDataProxy(connection, "M");
      proxy.store(new double[][] {{1, 2}, {3, 4}});
      assertArrayEquals(new double[][] {{1, 2}, {3, 4}}, (double[][]) proxy.retrieve());
      // At least one engine must be running once data has been stored and retrieved.
      assertTrue(engines() >= 1);
    } finally {
      server.stop();
    }
    // Polls up to 100 times at 50 ms, about five seconds, for the engines to end after the
    // container stops.
    for (int i = 0; i < 100 && engines() > 0; i++) Thread.sleep(50);
    assertEquals(0, engines());
  }

  @Test
  public void missingVniDirFailsTheServletsStart() throws Exception {
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    // The servlet is added with no init parameters, so it has no VNI_DIR.
    context.addServlet(new ServletHolder(new JWaveServlet()), "/JWave");
    server.setHandler(context);
    try {
      server.start();
      fail("the servlet started without VNI_DIR");
    } catch (ServletException e) {
      assertEquals("Initialization parameter VNI_DIR is required for JWaveServlet", e.getMessage());
    } finally {
      server.stop();
    }
  }
}

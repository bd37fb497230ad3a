package com.obtaria.jserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs JWaveManager commands in JVMs of their own, as a user runs them, in a working directory
 * that holds the test's jwave.cfg (ports 16500 and 16580, as in the tests' JWaveConnectInfo).
 */
public class ManagerProcess {
  public static final String VNI_DIR = new File("stubs/vni").getAbsolutePath();
  public static final String CLASS_PATH = new File("target/test-classes").getAbsolutePath()
      + File.pathSeparator + new File("target/classes").getAbsolutePath();

  public final File dir;
  private Process manager;
  private final StringBuffer log = new StringBuffer();

  public ManagerProcess(String config) throws IOException {
    dir = Files.createTempDirectory("jwave").toFile();
    write("jwave.cfg", "PORT=16500\nHTTP_PORT=16580\nSOCKET_CLOSE_DELAY=200\n" + config);
  }

  public File write(String name, String text) throws IOException {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    try (FileWriter w = new FileWriter(file)) { w.write(text); }
    return file;
  }

  /** Starts "java JWaveManager args"; a non-null classPathDir goes first on the class path. */
  public Process start(String classPathDir, String... args) throws IOException {
    List<String> cmd = new ArrayList<>(Arrays.asList("java", "-DVNI_DIR=" + VNI_DIR, "-cp",
        (classPathDir == null ? "" : classPathDir + File.pathSeparator) + CLASS_PATH,
        "com.obtaria.jserver.JWaveManager"));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
  }

  /** Runs a command to its end and returns what it printed. */
  public String run(String... args) throws Exception {
    return runWith(null, args);
  }

  public String runWith(String classPathDir, String... args) throws Exception {
    Process p = start(classPathDir, args);
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor(60, TimeUnit.SECONDS);
    return out;
  }

  /** Starts the manager and waits until both of its servers have started. */
  public void startManager() throws Exception {
    manager = start(null, "START");
    final InputStream in = manager.getInputStream();
    new Thread() {
      public void run() {
        try {
          for (int c; (c = in.read()) != -1; ) log.append((char) c);
        } catch (IOException e) {}
      }
    }.start();
    for (int i = 0; i < 600 && log.indexOf("HTTP daemon started") < 0; i++) {
      if (!manager.isAlive()) throw new IllegalStateException("manager ended:\n" + log);
      Thread.sleep(50);
    }
  }

  public Process getManager() { return manager; }

  public String getLog() { return log.toString(); }

  /** Sends SHUTDOWN and waits for the manager to end; returns whether it ended. */
  public boolean stopManager(String password) throws Exception {
    if (manager == null || !manager.isAlive()) return true;
    run("SHUTDOWN", password);
    boolean ended = manager.waitFor(30, TimeUnit.SECONDS);
    if (!ended) manager.destroyForcibly();
    return ended;
  }

  /** Sends a raw HTTP request to the manager's HTTP server and returns the whole reply. */
  public static String http(String request) throws IOException {
    try (Socket s = new Socket("localhost", 16580)) {
      OutputStream out = s.getOutputStream();
      out.write((request + "\r\n\r\n").getBytes("ISO-8859-1"));
      out.flush();
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      s.getInputStream().transferTo(reply);
      return reply.toString("ISO-8859-1");
    }
  }
}

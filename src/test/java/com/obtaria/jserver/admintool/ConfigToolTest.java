/*
 * Drives the configuration window through its own components on a real display. It finds the
 * parameter list, the value field and the buttons by walking the component tree, selects rows the
 * way a click does, and answers modal MessageDialogs from a helper thread. Calls that may open a
 * modal dialog run on the event thread, so the answer is handled inside the dialog's loop. The
 * tests cover row order and flags, set, default, new and delete, help that follows the selection,
 * saving with and without validation errors, the exit prompt, refusal to save while a manager
 * answers, and ManagerPanel's own main.
 */
package com.obtaria.jserver.admintool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtaria.jserver.ManagerProcess;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The CONFIG command's window, driven as a user drives it (run under Xvfb). */
public class ConfigToolTest {
  /**
   * Each test writes a one-line config into a new temporary directory, so saved() shows exactly
   * what the tool wrote.
   */
  File file;
  JServerConfigTool tool;
  ManagerPanel panel;
  List list;
  TextField value;

  @Before
  public void openTool() throws Exception {
    System.setProperty("VNI_DIR", ManagerProcess.VNI_DIR);
    file = new File(Files.createTempDirectory("tool").toFile(), "jwave.cfg");
    Files.write(file.toPath(), "PORT=6500\n".getBytes());
    tool = new JServerConfigTool(file.getPath());
    // The panel is the frame's only child; the first List and the first TextField under it are the
    // parameter list and the value field.
    panel = (ManagerPanel) tool.getComponent(0);
    list = find(panel, List.class).get(0);
    value = find(panel, TextField.class).get(0);
  }

  @After
  public void closeTool() {
    // Disposes every window, help windows and dialogs included, so the next test finds only its
    // own.
    for (Window w : Window.getWindows()) w.dispose();
  }

  /**
   * Depth-first search that returns the matches in component order, nested containers included.
   */
  static <T> ArrayList<T> find(Container c, Class<T> type) {
    ArrayList<T> found = new ArrayList<>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(find((Container) child, type));
    }
    return found;
  }

  Button button(String label) {
    for (Button b : find(panel, Button.class)) if (b.getLabel().equals(label)) return b;
    throw new AssertionError("no button " + label);
  }

  /** Selects the row of a parameter, as a click does. */
  void select(String name) {
    String[] rows = list.getItems();
    for (int i = 0; i < rows.length; i++)
      if (rows[i].substring(6).startsWith(name + " ")) {
        list.select(i);
        // list.select sends no item event, so the panel's handler is called by hand with a null
        // event.
        panel.itemStateChanged(null);
        return;
      }
    throw new AssertionError("no row " + name);
  }

  String row(String name) {
    for (String r : list.getItems()) if (r.substring(6).startsWith(name + " ")) return r;
    return null;
  }

  String saved() throws Exception {
    return new String(Files.readAllBytes(file.toPath()));
  }

  /**
   * Runs a call that may open a modal dialog on the event thread, as a click in the program does,
   * so that an answer posted to the event queue is handled only inside the dialog's modal loop.
   */
  static <T> T onEventThread(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    // Runs the call on the event thread; get waits up to 60 s for it.
    EventQueue.invokeLater(task);
    try {
      return task.get(60, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // Rethrows the call's own exception, so a test sees for example the SecurityException from
      // System.exit and not an ExecutionException.
      throw (Exception) e.getCause();
    }
  }

  void buttonOnEventThread(String command) throws Exception {
    onEventThread(() -> { panel.buttonCommand(command); return null; });
  }

  /**
   * Answers the next modal MessageDialog with the button labelled answer, pressed through the event
   * queue; text() is its message.
   */
  static class Answer extends Thread {
    final String answer;
    volatile String text;

    Answer(String answer) {
      this.answer = answer;
      setDaemon(true);
      start();
    }

    /**
     * Polls every 50 ms, up to 400 times (about 20 s), for a showing MessageDialog; it reads the
     * dialog's message, posts the matching button's action, and stops at the first dialog found,
     * even if no button matched.
     */
    public void run() {
      for (int i = 0; i < 400; i++) {
        for (Window w : Window.getWindows())
          if (w instanceof MessageDialog && w.isShowing()) {
            text = find(w, TextArea.class).get(0).getText();
            for (Button b : find(w, Button.class))
              if (b.getLabel().equals(answer))
                EventQueue.invokeLater(() ->
                    ((MessageDialog) w).actionPerformed(new ActionEvent(b, 0, b.getActionCommand())));
            return;
          }
        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
      }
    }

    String text() throws InterruptedException {
      // Waits up to 20 s for the thread; the text is null if no dialog appeared.
      join(20000);
      return text;
    }
  }

  @Test
  public void listSetDefaultNewDeleteHelpSaveAndClose() throws Exception {
    // Hidden parameters are left out; read-only ones come first, each group sorted.
    String[] rows = list.getItems();
    assertEquals(null, row("WAVE_BIN"));
    // Read-only rows, flagged R and $, come first in sorted order.
    assertTrue(rows[0], rows[0].startsWith("R $   JWAVE_DIR"));
    assertTrue(rows[1].startsWith("R $   VNI_DIR") && rows[2].startsWith("R $   WAVE_DIR"));
    // D in the flag column marks a value at its default.
    assertTrue(row("MAX_SESSIONS").matches("D +MAX_SESSIONS += 100"));
    select("VNI_DIR");
    assertFalse(value.isEditable());
    assertFalse(button("Set").isEnabled());

    select("MAX_SESSIONS");
    assertEquals("100", value.getText());
    value.setText("50");
    panel.buttonCommand("Set");
    // After Set the value is no longer the default, so the flag column is blank.
    assertTrue(row("MAX_SESSIONS").matches("  +MAX_SESSIONS += 50"));
    assertTrue(button("Save Configuration").isEnabled());
    panel.buttonCommand("Set to Default");
    assertTrue(row("MAX_SESSIONS").matches("D +MAX_SESSIONS += 100"));

    // The lower-case name is stored upper-cased and appended after the predefined rows, flagged U.
    assertTrue(panel.addProperty("my_param", "v"));
    rows = list.getItems();
    assertTrue(rows[rows.length - 1], rows[rows.length - 1].matches("U +MY_PARAM += v"));
    Answer answer = new Answer("OK");
    // A name that starts with a digit is refused with a message.
    assertFalse(onEventThread(() -> panel.addProperty("1bad", "v")));
    assertTrue(answer.text(), answer.text().startsWith("This new parameter name is not valid."));
    answer = new Answer("OK");
    // The new name is compared after upper-casing, so port clashes with PORT.
    assertFalse(onEventThread(() -> panel.addProperty("port", "1")));
    assertTrue(answer.text().contains("a parameter with\nthat name already exists"));
    answer = new Answer("OK");
    // A hidden name such as WAVE_BIN, though absent from the list, can not be reused.
    assertFalse(onEventThread(() -> panel.addProperty("wave_bin", "1")));
    assertTrue(answer.text().contains("a hidden parameter"));
    select("MY_PARAM");
    assertTrue(button("Delete").isEnabled());
    panel.buttonCommand("Delete");
    assertEquals(null, row("MY_PARAM"));

    // The help window follows the selection while it is open.
    select("PORT");
    panel.buttonCommand("Parameter Help...");
    TextDialog help = null;
    // The TextDialog found here is the help window the button opened.
    for (Window w : Window.getWindows()) if (w instanceof TextDialog) help = (TextDialog) w;
    assertTrue(help.isVisible());
    TextArea helpText = find(help, TextArea.class).get(0);
    assertTrue(helpText.getText().startsWith("PORT\n\nThe socket port"));
    select("SESSION_POOL_SIZE");
    // Selecting another row changes the text of the open help window.
    assertTrue(helpText.getText().startsWith("SESSION_POOL_SIZE\n"));

    // Save writes the non-default settable values only.
    select("MAX_SESSIONS");
    value.setText("60");
    panel.buttonCommand("Set");
    assertTrue(panel.addProperty("new_one", "1"));
    panel.buttonCommand("Save Configuration");
    assertTrue(saved().contains("MAX_SESSIONS=60") && saved().contains("NEW_ONE=1"));
    // PORT=6500 equals its default, so it is not written, though the original file held it.
    assertFalse(saved().contains("PORT"));
    assertFalse(panel.needsSave());

    // An invalid configuration is saved only when the user says so.
    select("MAX_SESSIONS");
    value.setText("x");
    panel.buttonCommand("Set");
    answer = new Answer("Cancel");
    // Saving validates first, and answering Cancel leaves the file as it was.
    buttonOnEventThread("Save Configuration");
    assertTrue(answer.text().contains("MAX_SESSIONS [x] is not an integer."));
    assertTrue(saved().contains("MAX_SESSIONS=60"));
    answer = new Answer("Save");
    buttonOnEventThread("Save Configuration");
    // Joins the answer thread; the save itself has already been handled when buttonOnEventThread
    // returns.
    answer.text();
    assertTrue(saved().contains("MAX_SESSIONS=x"));

    // Closing with unsaved changes offers to save, then exits.
    value.setText("70");
    panel.buttonCommand("Set");
    answer = new Answer("Save");
    SecurityManager none = System.getSecurityManager();
    // A security manager that allows everything but exit turns System.exit(0) into a
    // SecurityException, so the test JVM survives the close.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission p) {}
      public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      // The closing event is dispatched on the event thread, where the save prompt is modal.
      onEventThread(() -> { tool.dispatchEvent(new WindowEvent(tool, WindowEvent.WINDOW_CLOSING)); return null; });
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(none);
    }
    assertTrue(answer.text().contains("Save it before exiting?"));
    // With Save answered, the new value is written before the exit.
    assertTrue(saved().contains("MAX_SESSIONS=70"));
  }

  @Test
  public void saveIsRefusedWhileAManagerAnswers() throws Exception {
    ManagerProcess mp = new ManagerProcess("");
    mp.startManager();
    try {
      select("MAX_SESSIONS");
      value.setText("60");
      panel.buttonCommand("Set");
      Answer answer = new Answer("OK");
      // With a manager answering on the configured port, saving is refused; the file keeps its one
      // original line and needsSave stays true.
      buttonOnEventThread("Save Configuration");
      assertTrue(answer.text(), answer.text().startsWith("A JWAVE Manager is running."));
      assertTrue(answer.text().contains("SocketConnection(localhost:16500)"));
      assertEquals("PORT=6500\n", saved());
      assertTrue(panel.needsSave());
    } finally {
      mp.stopManager("");
    }
  }

  @Test
  public void managerPanelMainOpensTheWorkingDirectoryConfiguration() {
    // Opens a frame titled Test ManagerPanel on the configuration found from the working
    // directory.
    ManagerPanel.main(new String[0]);
    Frame frame = null;
    for (Frame f : Frame.getFrames()) if (f.getTitle().equals("Test ManagerPanel")) frame = f;
    ManagerPanel main = (ManagerPanel) frame.getComponent(0);
    String fileLabel = null;
    for (Label l : find(main, Label.class)) if (l.getText().startsWith("File: ")) fileLabel = l.getText();
    // ./jwave.cfg is not in the repository root, so it is found in $JWAVE_BIN.
    assertEquals("File: " + new File(ManagerProcess.VNI_DIR, "jwave-3_0/bin/jwave.cfg").getPath(), fileLabel);
  }
}

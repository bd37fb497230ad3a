/*
 * Builds an AWT panel for editing the parameters of a JServerConfig loaded from a file, showing
 * one padded row per parameter with a type code, the name and the raw value. Selecting a row loads
 * its value into a text field and turns buttons on or off. The Set, Delete, Set to Default and New
 * Parameter actions change the config and then redraw the affected rows. Saving writes the file
 * only after a validity check and after a ping finds no running manager. The sorted vector
 * listParamNames holds the names in the same order as the list rows, so every edit must update
 * both at the same index.
 */
package com.obtaria.jserver.admintool;

import com.obtaria.jserver.JServerConfig;
import com.obtaria.jwave.JWaveConnection;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * ManagerPanel is a Panel containing a full graphical user interface
 * for configuring a JWAVE Manager.
 */
public class ManagerPanel extends Panel implements ActionListener, KeyListener, ItemListener
{
   /**
    * Test entry point that shows the panel in its own frame, editing jwave.cfg from the working
    * directory, and ends the process when the window closes.
    */
   public static void main(String[] argv)
   {
      Frame f = new Frame("Test ManagerPanel");
      f.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e)
         {
            System.exit(0);
         }
      });
      f.add(new ManagerPanel(f, new File("jwave.cfg")));
      f.pack();
      f.setVisible(true);
   }

   /**
    * If the config file cannot be loaded, the exception is printed and the process exits with
    * status 1, so the rest of the constructor always has a config.
    */
   public ManagerPanel(Frame parentFrame, File configFile)
   {
      this.parentFrame = parentFrame;
      try
      {
         config = new JServerConfig(configFile);
      } catch (Exception e)
      {
         System.out.println(e);
         System.exit(1);
      }

      // One pass over the names counts the rows for the List and widens paramLength to the longest
      // name, so the name column fits every parameter present at startup.
      Enumeration props = config.propertyNames();
      int propCnt = 0;
      while (props.hasMoreElements())
      {
         propCnt++;
         String k = (String)props.nextElement();
         int len = k.length();
         if (len > paramLength) paramLength = len;
      }
      setLayout(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.insets = new Insets(5,5,0,5);

      // A panel with no parent usually has no font yet, so a 12 point SansSerif font is set to
      // give the monospaced fonts a size.
      Font baseFont = getFont();
      if (baseFont == null)
      {
         baseFont = new Font("SansSerif", Font.PLAIN, 12);
         setFont(baseFont);
      }

      // Monospaced fonts make the space-padded columns from paramString line up between the header
      // and the rows.
      Font monoPlain = new Font("Monospaced", Font.PLAIN, baseFont.getSize());
      Font monoBold  = new Font("Monospaced", Font.BOLD,  baseFont.getSize());

      // The header is built by the same paramString as the rows, so it keeps the same column
      // widths.
      Label paramHeader = new Label(paramString(TYPE_HEADER, PARAM_HEADER, VAL_HEADER));
      paramHeader.setFont(monoBold);
      // The single constraints object is reused for every add; GridBagLayout keeps a copy at each
      // add, so later changes only affect later components.
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;
      add(paramHeader, constraints);

      paramList = new List(propCnt);
      paramList.setFont(monoPlain);
      paramList.addItemListener(this);
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.insets.top = 0;
      constraints.insets.bottom = 5;
      add(paramList, constraints);

      constraints.weighty = 0.0;
      constraints.weightx = 1.0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.CENTER;
      Panel sp = new Panel(new BorderLayout());
      sp.add(new Label(VALUE_FIELD_LABEL), "West");
      valField = new TextField();
      valField.setFont(monoPlain);
      valField.addKeyListener(this);
      sp.add(valField);
      add(sp, constraints);

      sp = new Panel(new BorderLayout());
      addButton = new Button(ADD_BUTTON_LABEL);
      addButton.addActionListener(this);
      addButton.addKeyListener(this);
      sp.add(addButton, "West");
      Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 5, 0));
      // Delete, Set to Default and Set start disabled because nothing is selected yet; updateText
      // turns them on for a selection.
      delButton = new Button(DELETE_BUTTON_LABEL);
      delButton.setEnabled(false);
      delButton.addKeyListener(this);
      delButton.addActionListener(this);
      buttonPanel.add(delButton);
      defButton = new Button(DEFAULT_BUTTON_LABEL);
      defButton.setEnabled(false);
      defButton.addKeyListener(this);
      defButton.addActionListener(this);
      buttonPanel.add(defButton);
      setButton = new Button(SET_BUTTON_LABEL);
      setButton.setEnabled(false);
      setButton.addKeyListener(this);
      setButton.addActionListener(this);
      buttonPanel.add(setButton);
      sp.add(buttonPanel);
      helpButton = new Button(HELP_BUTTON_LABEL);
      helpButton.addActionListener(this);
      helpButton.addKeyListener(this);
      sp.add(helpButton, "East");
      constraints.weightx = 1.0;
      constraints.weighty = 0.0;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      add(sp, constraints);

      // Without a config file the label reads "<no file>", and setNeedsSave then never enables the
      // save button.
      String s = FILE_LABEL_PREFIX;
      String file = config.getConfigFile();
      if (file != null)
         s = s + file;
      else
         s = s + NO_FILE_LABEL;
      Label l = new Label(s);
      l.setFont(monoPlain);
      constraints.weighty = 0.0;
      constraints.weightx = 0.0;
      constraints.insets.top = 20;
      constraints.insets.bottom = 5;
      constraints.gridwidth = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.WEST;
      add(l, constraints);

      saveFileButton = new Button(SAVE_FILE_BUTTON_LABEL);
      saveFileButton.addActionListener(this);
      saveFileButton.addKeyListener(this);
      saveFileButton.setEnabled(false);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.fill = GridBagConstraints.NONE;
      constraints.anchor = GridBagConstraints.EAST;
      add(saveFileButton, constraints);

      // Fills listParamNames and the List from the config, and sets the value field and buttons
      // for the empty selection.
      resetList();
   }

   public void actionPerformed(ActionEvent e)
   {
      buttonCommand(e.getActionCommand());
   }

   /**
    * Matches the command against each button's action command, which AWT takes from the label
    * unless one is set. Delete and Set to Default both call removeProperty; updateText enables
    * only the one that fits the selected parameter.
    */
   public void buttonCommand(String cmd)
   {
      if (cmd.equals(setButton.getActionCommand()))
      {
         setProperty();
         return;
      }
      if (cmd.equals(delButton.getActionCommand()))
      {
         removeProperty();
         return;
      }
      if (cmd.equals(defButton.getActionCommand()))
      {
         removeProperty();
         return;
      }
      if (cmd.equals(addButton.getActionCommand())) 
      {
         addProperty();
         return;
      }
      if (cmd.equals(helpButton.getActionCommand())) 
      {
         helpOnProperty(true);
         return;
      }
      if (cmd.equals(saveFileButton.getActionCommand())) 
      {
         saveConfigFile();
         return;
      }
   }

   /**
    * Enter on a focused button runs that button's command. Enter in the value field acts as Set,
    * which works because the Set button's action command is its label.
    */
   public void keyPressed(KeyEvent e)
   {
      if (!(e.getKeyCode() == KeyEvent.VK_ENTER)) return;
      Component c = e.getComponent();
      if (c instanceof Button) 
      {
         Button b = (Button)c;
         buttonCommand(b.getActionCommand());
         return;
      }
      if (c instanceof TextField)
      {
         buttonCommand(SET_BUTTON_LABEL);
         return;
      }
   }

   public void keyReleased(KeyEvent e)
   {
   }
   public void keyTyped(KeyEvent e)
   {
   }

   /**
    * A selection change in the parameter list refreshes the value field, the buttons and any open
    * help dialog.
    */
   public void itemStateChanged(ItemEvent e)
   {
      updateText();
   }

   /**
    * Checks run in order: an invalid config needs a Save answer to go on, then a running manager
    * stops the save outright. The dirty flag is cleared only if the write succeeds, and a failed
    * write is reported in a dialog. The finally block restores the cursor on every early return.
    */
   public void saveConfigFile()
   {
      try 
      {
         waitCursor();
         if (!config.isValid())
         {
            if (!MessageDialog.getYesNoAnswer(parentFrame, ERROR_DIALOG_TITLE, CONFIG_ERROR_MESSAGE + "\n\n" +
                                              config.getInvalidReasons() + "\n\n" +
                                              SAVE_ANYWAY_QUESTION, SAVE_BUTTON_LABEL, CANCEL_BUTTON_LABEL))
               return;
         }
         // managerIsRunning restores the normal cursor in its own finally, so config.write runs
         // under the normal cursor.
         if (managerIsRunning())
         {
            String s = getRunningManagerInfo();
            MessageDialog.postMessage(parentFrame, ERROR_DIALOG_TITLE, MANAGER_RUNNING_MESSAGE +
                                      "\n\n" + MANAGER_CONTACT + s + "\n", OK_BUTTON_LABEL);
            return;
         }
         try 
         {
            config.write();
            setNeedsSave(false);
         } catch (Exception e)
         {
            MessageDialog.postMessage(parentFrame, ERROR_DIALOG_TITLE, FILE_SAVE_ERROR_MESSAGE + "\n\n" + e, OK_BUTTON_LABEL);
         }
      } finally { normalCursor(); }
   }

   /**
    * True only for unsaved changes that can go to a file; with no config file it is always false.
    */
   public boolean needsSave()
   {
      if (dirty && config.getConfigFile() != null)
         return true;
      else
         return false;
   }

   /**
    * Clears the cached info, then fills it only after pingManager returns. A missing connection or
    * any exception from the ping counts as not running. getRunningManagerInfo returns what the
    * last call stored.
    */
   public boolean managerIsRunning()
   {
      try {
         waitCursor();
         runningManagerInfo = null;
         try 
         {
            JWaveConnection jh = JWaveConnection.getConnection();
            if (jh != null)
            {
               jh.pingManager();
               runningManagerInfo = jh.toString();
            }
         } catch (Exception e) {}
         return (runningManagerInfo != null);
      } finally { normalCursor(); }
   }

   public String getRunningManagerInfo()
   {
      return runningManagerInfo;
   }

   /**
    * Does nothing with no selection or when the text equals the raw value, so the file is not
    * marked dirty without a change.
    */
   private void setProperty()
   {
      try {
         waitCursor();
         String s = getSelectedParam();
         if (s == null) return;
         String t = valField.getText();
         if (config.getRawProperty(s).equals(t)) return;
         config.setProperty(s, t);
         updateList();
         setNeedsSave(true);
      } finally { normalCursor(); }
   }

   /**
    * Shared by Delete and Set to Default; a parameter already at its default is left alone. After
    * setDefault, a key the config still holds gets its row redrawn, while a key that is gone loses
    * its vector entry and list row at the same index.
    */
   private void removeProperty()
   {
      try {
         waitCursor();
         String s = getSelectedParam();
         if (s == null) return;
         if (config.isDefault(s)) return;
         config.setDefault(s);
         setNeedsSave(true);
         if (config.containsKey(s))
            updateList();
         else
         {
            int i = listParamNames.indexOf(s);
            listParamNames.removeElementAt(i);
            paramList.delItem(i);
         }
      } finally { normalCursor(); }
   }

   /**
    * With showHelp true the dialog is created on first use, or else given the new text and shown.
    * With showHelp false, as called from updateText, the text is updated only when the dialog
    * exists and is visible.
    */
   private void helpOnProperty(boolean showHelp)
   {
      try {
         waitCursor();
         String s = getSelectedParam();
         String h = "Select a parameter in the main window for help on that parameter.";
         if (s != null) {
            h = config.getHelp(s);
         }
         if (showHelp && helpDialog == null)
         {
            helpDialog = new TextDialog(parentFrame, HELP_DIALOG_TITLE, HELP_DIALOG_ROWS, HELP_DIALOG_COLS, h);
            return;
         }
         if (helpDialog == null) 
            return;
         if (!helpDialog.isVisible() && !showHelp)
            return;
         helpDialog.setText(h);
         if (showHelp) helpDialog.show();
      } finally { normalCursor(); }
   }

   /**
    * Package-private entry that returns whether the parameter was added. The name is trimmed and
    * uppercased, so " port" and "PORT" are the same parameter. A blank name fails without a
    * message, and an invalid or existing name posts an error.
    */
   boolean addProperty(String prop, String val)
   {
      try {
         waitCursor();
         String s = prop.toUpperCase().trim();
         if (s.equals("")) return false;
         if (!isValidName(s)) 
         {
            MessageDialog.postMessage(parentFrame, ERROR_DIALOG_TITLE, BAD_PARAM_MESSAGE, OK_BUTTON_LABEL);
            return false;
         }
         if (config.getProperty(s) != null) 
         {
            MessageDialog.postMessage(parentFrame, ERROR_DIALOG_TITLE, (config.isHidden(s) ? PARAM_HIDDEN_MESSAGE : PARAM_EXISTS_MESSAGE), OK_BUTTON_LABEL);
            return false;
         }
         // The config must hold the new key before insertElement, because its sort key asks the
         // config whether the key is a user parameter.
         config.setProperty(s, val);
         setNeedsSave(true);
         listParamNames.insertElement(s);
         int i = listParamNames.indexOf(s);
         // The raw name is put in the list at the index the sorted vector chose, keeping both in
         // step. updateList then replaces it with the formatted row.
         paramList.add(s, i);
         paramList.select(i);
         updateList();
         return true;
      } finally { normalCursor(); }
   }

   /**
    * Only opens the New Parameter dialog; the add itself goes through addProperty(String, String).
    */
   private void addProperty()
   {
      try {
         waitCursor();
         NewPropertyDialog d = new NewPropertyDialog(parentFrame, this);
      } finally { normalCursor(); }
   }

   /**
    * Maps the selected row to its name through listParamNames, so this is only right while the
    * vector and the List keep the same order.
    */
   private String getSelectedParam()
   {
      int i = paramList.getSelectedIndex();
      if (i < 0) return null;
      return (String)listParamNames.elementAt(i);
   }

   /**
    * Set only while a config file exists, so asking for a save without a file leaves the button
    * disabled.
    */
   private void setNeedsSave(boolean b)
   {
      dirty = (b && (config.getConfigFile() != null));
      saveFileButton.setEnabled(dirty);
   }

   /**
    * Rejects null or empty names and needs a first character A-Z, then only letters, digits or
    * underscores; for example "X_2" passes while "2X" and "A-B" fail. Matching is done on the
    * uppercased name, so lowercase input is accepted.
    */
   private static boolean isValidName(String name)
   {
      if (name == null || name.length() == 0) return false;
      name = name.toUpperCase();
      String alphaAll  = ALPHABET + "0123456789_";
      if (ALPHABET.indexOf(name.charAt(0)) == -1) return false;
      if (name.length() == 1) return true;
      char[] chars = name.substring(1).toCharArray();
      for (int i = 0; i < chars.length; i++)
         if (alphaAll.indexOf(chars[i]) == -1) return false;
      return true;
   }

   private void waitCursor()
   {
      parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }

   private void normalCursor()
   {
      parentFrame.setCursor(Cursor.getDefaultCursor());
   }

   /**
    * Rebuilds the vector in sorted order first, then adds one formatted row per vector entry, so
    * row i always shows element i.
    */
   private void resetList()
	{
      listParamNames.removeAllElements();
      Enumeration props = config.propertyNames();
      int i = 0;
      while (props.hasMoreElements()) 
         listParamNames.insertElement((String)props.nextElement());
      paramList.removeAll();
      for (i = 0; i < listParamNames.size(); i++)
         paramList.add(paramString(i));
      updateText();
      delButton.setEnabled(false);
      defButton.setEnabled(false);
	}

   /**
    * Redraws only the selected row from the current config. It selects the row again because
    * replacing an item can drop the selection.
    */
   private void updateList()
   {
      updateText();
      int i = paramList.getSelectedIndex();
      if (i < 0) return;
      paramList.replaceItem(paramString(i), i);
      paramList.select(i);
   }

   /**
    * Non-settable parameters, and the no-selection case, get a read-only field and no edit
    * buttons. For settable ones Set is enabled. User parameters get Delete, and the others get Set
    * to Default only when not already at their default.
    */
   private void updateText()
   {
      String s = getSelectedParam();
      if (s == null) {
         valField.setText("");
      } else {
         String t = config.getRawProperty(s);
         valField.setText(t);
      }
      if (s == null || !config.isSettable(s)) 
      {
         valField.setEditable(false);
         setButton.setEnabled(false);
         delButton.setEnabled(false);
         defButton.setEnabled(false);
      } else {
         valField.setEditable(true);
         setButton.setEnabled(true);
         if (config.isUser(s)) {            
            delButton.setEnabled(true);
            defButton.setEnabled(false);
         } else {
            defButton.setEnabled(!config.isDefault(s));
            delButton.setEnabled(false);
         }
      }
      helpOnProperty(false);
   }

   /**
    * Fills a buffer of the final length with spaces, then inserts the fields at their column
    * starts, which pushes the padding right, and cuts back to the final length. With paramLength
    * 10, type "U", name "PORT" and value "80", strlen is 6+10+3+2 = 21, giving "U", five spaces,
    * "PORT", six spaces, then " = 80".
    */
   private String paramString(String strtype, String strparm, String strval)
	{
      // A name longer than paramLength widens its own row only, so the value column of that row
      // starts later than the others.
      int plen = Math.max(strparm.length(), paramLength);
      int strlen = TYPE_HEADER.length() + plen + EQUALS.length() + strval.length();
      StringBuffer line = new StringBuffer(strlen);
      line.setLength(strlen);
      int curpos = 0;
      for (int i = 0; i < strlen; i++) line.setCharAt(i, ' ');
      line.insert(curpos, strtype);
      curpos += TYPE_HEADER.length(); 
      line.insert(curpos, strparm);
      curpos += plen; 
      line.insert(curpos, EQUALS + strval);
      line.setLength(strlen);
      return line.toString();
	}

   /**
    * Later checks override earlier ones: default beats user and read-only beats both. So a
    * non-settable user parameter shows "R", and an expandable one adds " $", as in "D $".
    */
   private String paramString(int i)
   {
      String key = (String)listParamNames.elementAt(i);
      String type  = TYPE_OTHER;
      if (config.isUser(key)) 
         type = TYPE_USER;
      if (config.isDefault(key))
         type = TYPE_DEFAULT;
      if (!config.isSettable(key))
         type = TYPE_READONLY;
      if (config.isExpandable(key))
         type = type + TYPE_EXPANDS;

      return paramString(type, key, config.getRawProperty(key));
   }

   /**
    * Its length sets the width of the type column for every row, so any type code plus " $" must
    * fit in these six characters.
    */
   private static final String TYPE_HEADER = "Type  ";
   /**
    * Its ten characters match the starting value of paramLength, so the header's name column lines
    * up with rows of short names.
    */
   private static final String PARAM_HEADER = "Parameter ";
   private static final String EQUALS = " = ";
   private static final String VAL_HEADER = "Value";
   private static final String VALUE_FIELD_LABEL = "Value:";
   private static final String ADD_BUTTON_LABEL = "New Parameter...";
   private static final String DEFAULT_BUTTON_LABEL = "Set to Default";
   private static final String DELETE_BUTTON_LABEL = "Delete";
   private static final String SET_BUTTON_LABEL = "Set";
   private static final String HELP_BUTTON_LABEL = "Parameter Help...";
   private static final String SAVE_FILE_BUTTON_LABEL = "Save Configuration";
   private static final String FILE_LABEL_PREFIX = "File: ";
   private static final String NO_FILE_LABEL = "<no file>";
   private static final String HELP_DIALOG_TITLE = "Help on Parameters";
   private static final String DEFAULT_HELP = "Select a parameter in the main window for help on that parameter.";

   private static int     HELP_DIALOG_ROWS = 15;
   private static int     HELP_DIALOG_COLS = 80;
   private static String  TYPE_USER     = "U";
   private static String  TYPE_DEFAULT  = "D";
   private static String  TYPE_READONLY = "R";
   private static String  TYPE_OTHER    = " ";
   private static String  TYPE_EXPANDS  = " $";

   private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
   private static final String OK_BUTTON_LABEL     = "OK";
   private static final String ERROR_DIALOG_TITLE  = "Error";
   private static final String BAD_PARAM_MESSAGE   =
      "This new parameter name is not valid.\n" +
      "Parameter names are not case sensitive.  They must begin with\n"+
      "a letter (A-Z), and they may contain only letters, numbers (0-9)\n" +
      "and underscore characters (_).";
   private static final String PARAM_EXISTS_MESSAGE = 
      "This new parameter can not be added because a parameter with\n"+
      "that name already exists.";
   private static final String PARAM_HIDDEN_MESSAGE = 
      "This new parameter can not be added because a hidden parameter with\n"+
      "that name already exists.\n"+
      "Hidden parameters are used internally by the Manager and may not be changed.";
   private static final String CONFIG_ERROR_MESSAGE = "Error in configuration:";
   private static final String SAVE_ANYWAY_QUESTION = "Save configuration with errors?";
   private static final String SAVE_BUTTON_LABEL    = "Save";
   private static final String CANCEL_BUTTON_LABEL  = "Cancel";
   private static final String FILE_SAVE_ERROR_MESSAGE = "Error while saving file:";
   private static final String MANAGER_RUNNING_MESSAGE = 
      "A JWAVE Manager is running.\n\n" +
      "You may not save while the manager is running.\n\n" +
      "Shutdown the manager and try again.";
   private static final String MANAGER_CONTACT = "The manager was contacted as: ";

   /**
    * Width of the name column, starting at 10 and raised in the constructor to the longest name
    * loaded.
    */
   private int paramLength = 10;
   
   private Frame parentFrame;
   private JServerConfig config;
   private List paramList;
   private Button setButton;
   private Button delButton;
   private Button defButton;
   private Button helpButton;
   private Button addButton;
   private Button saveFileButton;
   private TextDialog helpDialog;

   private TextField valField;
   /**
    * Marks unsaved changes; setNeedsSave only sets it while a config file exists.
    */
   private boolean dirty = false;
   /**
    * Set by managerIsRunning from the connection after a successful ping, and null otherwise.
    */
   private String runningManagerInfo;
   /**
    * Names in display order, kept parallel to paramList so a row index gives a parameter name.
    */
   private SortedParams listParamNames = new SortedParams(this);

   /**
    * Vector that keeps parameter names ordered by a category prefix and then by the default-locale
    * Collator. Where an element sits is fixed when it is inserted.
    */
   private static class SortedParams extends Vector
   {
      Collator c;
      private ManagerPanel owner;      

      /**
       * Scans for the first element whose sort key is greater and inserts before it, so names that
       * compare equal go after existing ones. If none is greater, the name is added at the end.
       */
      public void insertElement(String s)
      {
         String t = sortKey(s);
         for (int i = 0; i < size(); i++) 
         {
            String u = sortKey((String)elementAt(i));
            if (c.compare(t, u) < 0)
            {
               insertElementAt(s, i);
               return;
            }
         }
         addElement(s);
      }

      /**
       * Prefixes "a" for non-settable, "b" for settable non-user and "c" for user parameters. This
       * puts read-only parameters first and user parameters last, so "bPORT" sorts before "cX1".
       */
      private String sortKey(String s)
      { // user params at the end
         if (owner.config.isUser(s)) {
            s = "c" + s;
         } else if (owner.config.isSettable(s)) {
            s = "b" + s;
         } else {
            s = "a" + s;
         }
         return s;
      }

      /**
       * The owner gives sortKey access to the panel's config, which the constructor has already
       * loaded by the time names are inserted.
       */
      SortedParams(ManagerPanel owner)
      {
         super();
         this.owner = owner;
         c = Collator.getInstance();
      }
   }
}

package com.obtaria.jserver.admintool;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

/**
The window of the "manager CONFIG [file]" command: a Frame holding a ManagerPanel
on the given configuration file.  Closing it offers to save unsaved changes, then exits.
**/

public class JServerConfigTool extends Frame
{
//---------------------  JServerConfigTool  ------------------------
//------------------------------------------------------------------

public JServerConfigTool(String configFile)
	{
	super(TITLE+configFile);
	managerPanel = new ManagerPanel(this, new File(configFile));
	add(managerPanel);

	addWindowListener(new WindowAdapter()
		{
		public void windowClosing(WindowEvent e)
			{
			if (managerPanel.needsSave() &&
			    MessageDialog.getYesNoAnswer(JServerConfigTool.this, TITLE+configFile,
			                                 SAVE_QUESTION, SAVE_LABEL, DISCARD_LABEL))
				managerPanel.saveConfigFile();
			System.exit(0);
			}
		});

	pack();
	show();
	}

private static final String TITLE = "JWAVE Manager Configuration - ";
private static final String SAVE_QUESTION = "The configuration has been changed.\nSave it before exiting?";
private static final String SAVE_LABEL = "Save";
private static final String DISCARD_LABEL = "Don't Save";

private ManagerPanel managerPanel;
}

package com.obtaria.jserver.admintool;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
A non-modal dialog that shows a block of read-only text, such as parameter help.
It is shown as soon as it is built; closing it only hides it, so it can be shown again.
**/

public class TextDialog extends Dialog
{
//---------------------  TextDialog  -------------------------------
//------------------------------------------------------------------

public TextDialog(Frame parent, String title, int rows, int columns, String text)
	{
	super(parent,title,false);
	textArea = new TextArea(text,rows,columns,TextArea.SCROLLBARS_VERTICAL_ONLY);
	textArea.setEditable(false);
	add(textArea);

	addWindowListener(new WindowAdapter()
		{
		public void windowClosing(WindowEvent e)
			{
			setVisible(false);
			}
		});

	pack();
	show();
	}

//---------------------  setText  ----------------------------------
//------------------------------------------------------------------

public void setText(String text)
	{
	textArea.setText(text);
	}

private TextArea textArea;
}

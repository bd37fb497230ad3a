/*
 * Shows a modal AWT dialog holding a read-only message and one button per choice, and returns the
 * index of the button pressed. The static helpers build the choice array and call the private
 * constructor. The constructor lays out the dialog, centers it over the parent and calls show().
 * Because the dialog is modal, that call returns only after doButton disposes it, so the helpers
 * read answer only once the user has chosen. Each button's action command carries its choice index
 * as text, which doButton parses back into answer.
 */
package com.obtaria.jserver.admintool;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
A modal dialog that presents text and then solicits a response.

The text area is sized to fit the text.
 
The response buttons are placed along the bottom.
**/

public class MessageDialog extends Dialog implements ActionListener, KeyListener
{
public static int getAnswer(Frame parent, String title, String message, String[] choices)
	{
	MessageDialog thisMessage = new MessageDialog(parent,title,message,choices);
	// show() in the constructor blocks until the dialog is disposed, so answer is settled here; it
	// stays -1 if no button set it.
	return thisMessage.answer;
	}

public static boolean getYesNoAnswer(Frame parent, String title, String message,
                        			             String positive, String negative)
	{
	int answer = getAnswer(parent,title,message,new String[] {positive, negative});
	// Only the first choice, the positive label, yields true; any other result, including -1,
	// yields false.
	return answer==0;
	}
	
public static void postMessage(Frame parent, String title, String message, String label)
	{
	// The returned index is dropped; the call only blocks until the dialog closes.
	getAnswer(parent,title,message,new String[] {label});
	}
	
/**
Shows the message with one button per choice and waits (modal) until
a button is chosen.

//---------------------  MessageDialog  ----------------------------
//------------------------------------------------------------------
**/
private MessageDialog(Frame parent, String title, String message, String[] choices)
	{
	super(parent,title,true);
	/*
	Layout: one big message at top, a row of buttons at the bottom.
	*/
	int rows = 1;
	int columns = 1;
	// rows counts the lines plus one spare, and columns the widest line plus one; e.g. "ab\ncdef"
	// gives rows 3 and columns 6 (widths 2, then 5 counted from the first newline, plus one).
	int index = message.indexOf("\n");
	if (index!=-1)
		{
		int lastIndex = 0;
		while (index != -1)
			{
			rows++;
			// For lines after the first, the span includes the preceding newline, so each counts
			// one character more than its text.
			columns = Math.max(columns, index-lastIndex);
			lastIndex = index;
			index = message.indexOf("\n",lastIndex+1);
			}
		columns = Math.max(columns, message.length()-lastIndex);
		columns++;
		rows++;
		}
	else
		columns = message.length();
	TextArea messageArea = new TextArea(message,rows,columns,TextArea.SCROLLBARS_NONE);
	messageArea.setEditable(false);
	add(messageArea);
	
	Button first = null;
	Container buttons = new Panel();
	for (int i=0; i<choices.length; i++)
		{
		Button b = new Button(choices[i]);
		// The index as action command is what doButton later turns back into answer.
		b.setActionCommand(Integer.toString(i));
		b.addActionListener(this);
		// The key listener lets Enter on a focused button act like a click.
		b.addKeyListener(this);
		buttons.add(b);
		if (i==0)
			first = b;
		}
	add(buttons,BorderLayout.SOUTH);
	
	// getLocationOnScreen needs the parent to be showing on screen; the dialog is centered on the
	// parent's center point.
	Point where = parent.getLocationOnScreen();
	Dimension frameSize = parent.getSize();
	where.x += frameSize.width/2;
	where.y += frameSize.height/2;
	// pack() must come before getSize(), otherwise the size used for centering would not reflect
	// the laid-out contents.
	pack();
	Dimension mySize = getSize();
	where.x -= mySize.width/2;
	where.y -= mySize.height/2;
	// A dialog larger than the space left of or above that center would get a negative position;
	// it is moved to 5 pixels from that edge instead.
	if (where.x < 0)
		where.x = 5;
	if (where.y < 0)
		where.y = 5;
	setLocation(where);
	// Modal, so this call blocks until doButton disposes the dialog.
	show();
	}

// ---------------------  actionPerformed  -------------------------
// -------------------------------------------------------------------

public void actionPerformed(ActionEvent e)
	{
	doButton(e.getActionCommand());
	}

// ---------------------  keyPressed  ------------------------------
// -------------------------------------------------------------------

public void keyPressed(KeyEvent ke)
	{
	if (ke.getKeyCode() == KeyEvent.VK_ENTER)
		{
		Component c = ke.getComponent();
		if (c instanceof Button)
			{
			// Enter on a button is handled exactly like clicking it.
			doButton(((Button)c).getActionCommand());
			}
		}
	}

// ---------------------  keyTyped  --------------------------------
// -------------------------------------------------------------------

public void keyTyped(KeyEvent ke)
	{
	// n/a;
	}

// ---------------------  keyReleased  -----------------------------
// -------------------------------------------------------------------

public void keyReleased(KeyEvent ke)
	{
	// n/a
	}

// ---------------------  doButton  --------------------------------
// -------------------------------------------------------------------

private void doButton(String actCmd)
	{
	try
		{
		// A non-numeric command leaves answer unchanged and keeps the dialog open.
		answer = Integer.parseInt(actCmd);
		dispose();
		}
	catch (NumberFormatException nfe)
		{
		}
	}


       /**
        * -1 until a button is chosen; this initializer runs before the constructor body, so it
        * cannot overwrite a chosen answer.
        */
       private int     answer = -1;
	
}

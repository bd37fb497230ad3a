/*
 * Prompts in a modal dialog for the name and value of a new parameter and hands them to the owning
 * ManagerPanel. The constructor builds name and value fields above Set and Cancel buttons and
 * calls show(), which blocks until the dialog is disposed. Clicks and Enter key presses go through
 * buttonCommand, and the window close box disposes directly. Set closes the dialog only when
 * ManagerPanel.addProperty accepts the pair, so a rejected entry leaves the dialog open for
 * correction.
 */
package com.obtaria.jserver.admintool;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class NewPropertyDialog extends Dialog
                        implements ActionListener, KeyListener
{

/**
     Setup the dialog.
 **/
public NewPropertyDialog(Frame Parent, ManagerPanel ParentPanel)
	{
	super(Parent,"Define New Parameter",true);
	// Kept so buttonCommand can pass the entered pair to it.
	managerPanel = ParentPanel;

	// Display header label
	add(new Label("Enter a name and value for the new parameter."),"North");

	Container datap = new Panel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets = new Insets(5,5,5,5);
	gbc.weighty=0.; gbc.weightx=1.;
	// REMAINDER puts each labeled field panel on a row of its own, stretched across by the
	// HORIZONTAL fill and weightx 1.
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.anchor = GridBagConstraints.CENTER;
	
	// Prop Name
	Container p = new Panel(new BorderLayout());
	p.add(new Label("Name:"),BorderLayout.WEST);
	nameField = new TextField();
	// Key listeners on both fields route Enter through keyPressed.
	nameField.addKeyListener(this);
	p.add(nameField);
	datap.add(p,gbc);

	// Prop Value
	gbc.gridwidth=GridBagConstraints.REMAINDER;
	p = new Panel(new BorderLayout());
	p.add(new Label("Value:"),BorderLayout.WEST);
	valueField = new TextField();
	valueField.addKeyListener(this);
	p.add(valueField);
	datap.add(p,gbc);
	add(datap);

	p = new Panel();
	setButton = new Button("Set");
	setButton.addActionListener(this);
	setButton.addKeyListener(this);
	p.add(setButton);
	cancelButton = new Button("Cancel");
	cancelButton.addActionListener(this);
	cancelButton.addKeyListener(this);
	p.add(cancelButton);
	add(p,"South");

	// Establish what happens if user clicks (X) from window menu
	addWindowListener(new WindowAdapter()
		{
		public void windowClosing(WindowEvent e)
			{
			// Closing the window discards the entry without calling addProperty.
			dispose();
			}
		});

	pack();
	// Modal, so the constructor returns only once the dialog is disposed.
	show();
	}

//---------------------------  buttonCommand  ------------------------
//------------------------------------------------------------------

/**
    Respond appropriately depending on which button was pressed.
 **/
public void buttonCommand(String action)
	{
	// No action command is set on the buttons, so AWT reports their labels, "Set" and "Cancel";
	// comparing against each button's own command keeps this in step with the labels.
	if (action.equals(setButton.getActionCommand()))
		{
       	// addProperty's result decides whether the dialog closes; on false it stays open.
       	if (managerPanel.addProperty(nameField.getText(), valueField.getText()))
			dispose();
		}
	else if (action.equals(cancelButton.getActionCommand()))
		dispose();
	}

//---------------------------  keyPressed  --------------------------
//------------------------------------------------------------------

/**
    Enter on a button presses it; Enter on the name field moves focus
    to the value field; Enter on the value field presses Set.
 **/
public void keyPressed(KeyEvent e)
	{
	if (e.getKeyCode() == KeyEvent.VK_ENTER)
     	{
		Component c = e.getComponent();
		if ((c instanceof Button))
			buttonCommand(((Button)c).getActionCommand());
		else if (c instanceof TextField)
			{
			if (c == nameField)
				valueField.requestFocus();
			else if (c == valueField)
				buttonCommand(setButton.getActionCommand());
			}
		}
	}

public void keyReleased(KeyEvent e) { }
public void keyTyped(KeyEvent e) { }

//---------------------------  actionPerformed  ---------------------
//------------------------------------------------------------------

public void actionPerformed(ActionEvent e)
	{
	buttonCommand(e.getActionCommand());
	}

private ManagerPanel   managerPanel;
private TextField      nameField;
private TextField      valueField;
private Button         setButton;
private Button         cancelButton;

//EOF
}

/*
 * Gives typed access to a begin-admin component. Its four values sit at fixed slots: client ID,
 * session ID, reply flag and password, while the command text travels in the description. One
 * constructor builds a fresh component for sending. The other, reached through newComponent,
 * re-wraps a component read from a stream so that processing code can use the typed getters.
 */
package com.obtaria.jserver;

import java.io.IOException;
import java.io.InputStream;

public class AdminBeginComponent extends Component
{
   protected static final int CLIENT_ID_INDEX = 0;
   protected static final int SESSION_ID_INDEX = 1;
   protected static final int REPLY_EXPECTED_INDEX = 2;
   protected static final int PASSWORD_INDEX = 3;

   public AdminBeginComponent(String command,
                              int clientID,
                              int sessionID,
                              boolean replyExpected,
                              String password)
   {
      // make a new Component with a type of BEGIN_ADMIN
      super(BEGIN_ADMIN_COMMAND);
      setCommand(command);
      // Pads the value list with four null slots so the index-based setters below can fill them in
      // any order; without this, setElementAt would fail on the empty list.
      setNumberOfValues(4);
      setClientID(clientID);
      setSessionID(sessionID);
      setPassword(password);
      setReplyExpected(replyExpected);
   }

   // construct an instance of type BeginAdminComponent based on 
   // the data in a type BEGIN_ADMIN plain Component.
   public AdminBeginComponent(Component component)
   {
      super(BEGIN_ADMIN_COMMAND);
      if (component.getType() != BEGIN_ADMIN_COMMAND)
      {
         throw new RuntimeException
            ("Invalid Component argument - not a BEGIN_ADMIN_COMMAND");
      }
      setDescription(component.getDescription());
      // Replaces the admin processor class name chosen by the super call with whatever the source
      // component carries.
      setTPClassName(component.getTPClassName());
      setValues(component.getValues());
   }


   public static Component newComponent(InputStream iStream)
      throws IOException
   {
      Component comp = null;

      comp = Component.newComponent(iStream);

      {  // Create a Subtype Object
         AdminBeginComponent adminComponent = null;
         try
         {
            adminComponent = new AdminBeginComponent(comp);
         }
         catch (RuntimeException e)
         {
            // Turns the wrong-type rejection into an IOException, so stream readers handle it like
            // any other protocol error.
            throw new IOException("Can't create new AdminBeginComponent: " +
                                  e.getMessage());
         }
         return adminComponent;
      }
   }

   public boolean isValid()
   {
      if (!super.isValid())
         return false;
      return true;
   }

   public String getCommand()
   {
      // The command is stored as the description, so calling setDescription on an instance also
      // changes the command.
      return getDescription();
   }

   public int getClientID()
   {
      // Unboxes the data in slot 0. A value holding anything other than an Integer throws
      // ClassCastException, and a component with no such slot throws on the index.
      return ((Integer)getValue(CLIENT_ID_INDEX).getData()).intValue();
   }

   public int getSessionID()
   {
      return ((Integer)getValue(SESSION_ID_INDEX).getData()).intValue();
   }

   public boolean getReplyExpected()
   {
      return ((Boolean)getValue(REPLY_EXPECTED_INDEX).getData()).booleanValue();
   }

   public String getPassword()
   {
      return (String)getValue(PASSWORD_INDEX).getData();
   }

   public void setReplyExpected(boolean replyExpected)
   {
      setValue(new Value(new Boolean(replyExpected)), REPLY_EXPECTED_INDEX);
   }

   protected void setCommand(String command)
   {
      setDescription(command);
   }

   public void setClientID(int clientID)
   {
      setValue(new Value(new Integer(clientID)), CLIENT_ID_INDEX);
   }

   public void setSessionID(int sessionID)
   {
      setValue(new Value(new Integer(sessionID)), SESSION_ID_INDEX);
   }

   public void setPassword(String password)
   {
      setValue(new Value(password, Value.PASSWORD), PASSWORD_INDEX);
   }
}

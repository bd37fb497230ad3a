/*
 * Handles one administration transaction. It decodes the first component as an admin request,
 * checks the password, runs the named command and, if asked, writes a reply before ending the
 * transaction. The property-dumping commands write their whole reply through sendProperties and
 * clear the reply flag, so the shared tail only sends a begin-reply and an end component for the
 * other commands. The outcome is kept in wasSuccessful_ and failReason_, which sendBeginReply
 * reads.
 */
package com.obtaria.jserver;

import com.obtaria.jwave.ServerDataID;
import com.obtaria.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.DeflaterOutputStream;

public class AdminTransactionProcessor extends TransactionProcessor
{
   public void run()
   {
      manager_ = getJWaveManager();
      managerLog_ = JWaveManager.getLog();
      managerLog_.println("Processing JWAVE Administration transaction.");
      managerLog_.flush();

      boolean shutdown = false;

      AdminBeginComponent abComp = new AdminBeginComponent(getFirstComponent());
      sessionID_ = abComp.getSessionID();
      String command = abComp.getCommand();
      String password = abComp.getPassword();
      String configPass = manager_.getProperty("PASSWORD");
      boolean replyRequested = abComp.getReplyExpected();

      if (command.equals("PING"))
      {
         // PING needs no password
      }
      else if (password.equals(configPass) == false)
      {
         // Every command except PING reaches this check first, so a bad password skips all later
         // branches and leaves only the failure reply.
         wasSuccessful_ = false;
         failReason_ = "Bad Password.";
         managerLog_.println("Unauthorized client request:  Bad Password", Log.TERSE);
      }
      else if (command.equals("SHUTDOWN"))
      {
         shutdown = true;
      }
      else if (command.equals("GET_CONFIG"))
      {
         if (replyRequested)
         {
            // Cleared because sendProperties writes a complete reply itself; left set, the tail
            // below would append a second begin-reply and end after it.
            replyRequested = false;
            sendProperties(manager_.getServerConfig());
         }
      }
      else if (command.equals("SYS_INFO"))
      {
         if (replyRequested)
         {
            replyRequested = false;
            sendProperties(System.getProperties());
         }
      }
      else if (command.equals("SESSION_INFO"))
      {
         if (replyRequested)
         {
            replyRequested = false;
            sendProperties(manager_.getSessionInfo());
         }
      }
      else if (command.equals("REREAD_CONFIG"))
      {
         try
         {
            manager_.getServerConfig().reRead();
         }
         catch (Exception e)
         {
            wasSuccessful_ = false;
            failReason_ = "Problem re-reading CONFIG_FILE: " + e;
            managerLog_.println(failReason_);
         }
      }
      else
      {
         wasSuccessful_ = false;
         failReason_ = "Unknown Command: " + command;
      }

      // send reply if requested
      if (replyRequested)
      {
         try
         {
            sendBeginReply();
            sendEnd();
         }
         catch (IOException e)
         {
            managerLog_.println("Error constructing reply:  ");
            managerLog_.println("   Exception:  " + e);
            if (!wasSuccessful_)
               managerLog_.println("   Reply text:  " + failReason_);
         }
      }

      // Passes true unless an authorized SHUTDOWN was received; the manager is then shut down only
      // after any reply has been written.
      shutdown(shutdown == false);
      if (shutdown)
         manager_.shutdown();
   }

   protected void sendBeginReply() throws IOException
   {
      Component beginComp = new Component(Component.BEGIN_REPLY);
      beginComp.addValue(new Value(new Integer(sessionID_), Value.WAVE_LONG));
      // Reply layout: the session ID is the first value, SUCCESS or FAIL is the description, and
      // the failure text is added as a second value only when one was set.
      beginComp.setDescription(wasSuccessful_ ? "SUCCESS" : "FAIL");
      if (failReason_ != null)
         beginComp.addValue(new Value(failReason_, Value.WAVE_STRING));
      beginComp.write(getOutputStream());
   }

   protected void sendEnd() throws IOException
   {
      Component endComponent = new Component(Component.END, "END_REPLY");
      OutputStream os = getOutputStream();
      endComponent.write(os);
      // a compressed reply must be finished before the socket is closed
      if (os instanceof DeflaterOutputStream)
         ((DeflaterOutputStream)os).finish();
      os.flush();
   }


   protected void sendProperties(Hashtable props)
   {
      try
      {
         // Forces a SUCCESS reply, since the property listing itself is the answer.
         wasSuccessful_ = true;
         failReason_ = null;
         sendBeginReply();

         // One placeholder value is shared by every parameter component and written before each
         // property's string.
         Value temp = new Value(new ServerDataID("NONE","$NONE"));
         Enumeration keys = props.keys();
         while (keys.hasMoreElements())
         {
            String key = (String)keys.nextElement();
            String value = props.get(key).toString();
            Component comp;
            // Dots become underscores in the parameter name, so a key such as java.version is sent
            // as java_version; each value is sent as its toString text.
            comp = new Component(Component.PARAMETER,key.replace('.','_'));
            comp.addValue(temp);
            comp.addValue(new Value(value, Value.WAVE_STRING));
            comp.write(getOutputStream());
         }
         sendEnd();
      }
      catch (IOException e)
      {
         // An I/O failure here is only logged, and any components already written stay on the
         // stream.
         managerLog_.println("Error constructing reply:  ");
         managerLog_.println("   Exception:  " + e);
      }
   }

   private JWaveManager manager_;
   private Log managerLog_;
   private int sessionID_;
   private boolean wasSuccessful_ = true;
   private String failReason_;
}

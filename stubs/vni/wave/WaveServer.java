/*
 * Stand-in for the numeric engine's session server, a whole host program that cannot be had
 * here.  It prints "WaveServer started on port: N", listens on N and answers one transaction a
 * connection in the manager's component protocol: $JWAVE_PING, $JWAVE_CLOSE (answer, then exit)
 * and WAVEDATAMANAGER (GET_VALUE, STORE, RENAME, COPY, REMOVE) over a data table held by this
 * session.  Any other function fails with origin WRAPPER.  Started by stubs/vni/wave/bin/wave.
 */
import com.obtaria.jserver.Component;
import com.obtaria.jserver.Value;
import com.obtaria.jwave.ServerDataID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public class WaveServer
{
   // The session's data, keyed by "DOMAIN:NAME" as ServerDataID.toString() gives it.
   private static Hashtable table = new Hashtable();

   public static void main(String[] args) throws IOException
   {
      ServerSocket server = new ServerSocket(0);
      System.out.println("WaveServer started on port: " + server.getLocalPort());
      System.out.flush();
      // The manager never writes to standard input; its end means the manager is gone.
      new Thread() {
         public void run()
         {
            try { while (System.in.read() != -1); } catch (IOException e) {}
            System.exit(0);
         }
      }.start();
      while (true)
      {
         Socket socket = server.accept();
         boolean close = false;
         try
         {
            close = serve(socket);
         }
         catch (Exception e)
         {
            System.err.println("WaveServer: " + e);
         }
         socket.close();
         if (close) System.exit(0);
      }
   }

   // Reads one transaction and answers it; returns true for $JWAVE_CLOSE.
   static boolean serve(Socket socket) throws IOException
   {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      Component begin = Component.newComponent(in);
      Integer sessionID = (Integer)begin.getValue(1).getData();
      Hashtable params = new Hashtable();
      Hashtable modes = new Hashtable();
      Component c;
      while ((c = Component.newComponent(in)).getType() != Component.END)
      {
         if (c.getType() == Component.PARAMETER)
         {
            // The value, or else the parameter's own data ID; a data ID is looked up here.
            Object v = c.getValue(c.getNumberOfValues() > 1 ? 1 : 0).getData();
            if (v instanceof ServerDataID) v = table.get(v.toString());
            if (v != null) params.put(c.getDescription(), v);
         }
         else if (c.getType() == Component.RETURN_PARAM_MODE)
            modes.put(c.getDescription(), c);
      }
      // The begin component names the function; the manager's own calls end with "END".
      String function = begin.getDescription().toUpperCase();

      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      Component reply = new Component(Component.BEGIN_REPLY, "SUCCESS");
      reply.addValue(new Value(sessionID));
      Hashtable results = new Hashtable();
      try
      {
         call(function, params, results);
         reply.write(out);
         for (Enumeration e = results.keys(); e.hasMoreElements(); )
         {
            String name = (String)e.nextElement();
            writeResult(out, name, results.get(name), (Component)modes.get(name));
         }
      }
      catch (Failure f)
      {
         reply.setDescription("FAIL");
         reply.addValue(new Value(f.getMessage()));
         reply.addValue(new Value(f.origin));
         reply.write(out);
      }
      new Component(Component.END, "END").write(out);
      out.flush();
      return function.equals("$JWAVE_CLOSE");
   }

   // Return state false keeps the result in the table under the mode's data ID
   // (default $GLOBAL:name) and sends that ID alone; otherwise the value is sent.
   static void writeResult(DataOutputStream out, String name, Object result, Component mode)
      throws IOException
   {
      Component param = new Component(Component.PARAMETER, name);
      if (mode != null && !((Boolean)mode.getValue(0).getData()).booleanValue())
      {
         ServerDataID id = (mode.getNumberOfValues() > 1) ?
            (ServerDataID)mode.getValue(1).getData() : new ServerDataID(name, ServerDataID.GLOBAL);
         table.put(id.toString(), result);
         param.addValue(new Value(id));
      }
      else
      {
         param.addValue(new Value(new ServerDataID(name, ServerDataID.NONE)));
         param.addValue(new Value(result));
      }
      param.write(out);
   }

   static void call(String function, Hashtable params, Hashtable results) throws Failure
   {
      if (function.equals("$JWAVE_PING") || function.equals("$JWAVE_CLOSE")) return;
      if (!function.equals("WAVEDATAMANAGER"))
         throw new Failure("Unknown function: " + function, "WRAPPER");
      String command = (String)params.get("COMMAND");
      String[] id = (String[])params.get("DATA_NAME");
      if (command == null || id == null)
         throw new Failure("WaveDataManager needs COMMAND and DATA_NAME", "SERVER");
      String key = id[0] + ":" + id[1];
      Object data = table.get(key);
      if (command.equals("STORE"))
      {
         if (params.get("VALUE") == null) throw new Failure("No VALUE to store", "SERVER");
         table.put(key, params.get("VALUE"));
         return;
      }
      if (data == null) throw new Failure("No data named " + key, "SERVER");
      if (command.equals("GET_VALUE"))
         results.put("DATA", data);
      else if (command.equals("REMOVE"))
         table.remove(key);
      else if (command.equals("RENAME") || command.equals("COPY"))
      {
         String newName = (String)params.get("NEW_VAR_NAME");
         if (newName == null) throw new Failure("No NEW_VAR_NAME", "SERVER");
         if (command.equals("RENAME")) table.remove(key);
         table.put(id[0] + ":" + newName, data);
      }
      else
         throw new Failure("Unknown WaveDataManager command: " + command, "SERVER");
   }

   static class Failure extends Exception
   {
      String origin;
      Failure(String message, String origin)
      {
         super(message);
         this.origin = origin;
      }
   }
}

/*
 * Defines the wire unit of the JWAVE protocol: a typed component carrying a description string and
 * an ordered list of Values. newComponent reads one from a stream and write sends one in the same
 * layout: an unsigned type byte, a version short only for the newer begin types, a size int, the
 * description, and a counted list of values. Each component also carries the class name of the
 * transaction processor that should handle it. That name comes from its type or, for generic
 * components, from its first value.
 */
package com.obtaria.jserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

public class Component implements Serializable
{
   public static final short BEGIN_ADMIN_COMMAND = (short)129; // was 1
   public static final short BEGIN_WAVE_COMMAND = (short)130;  // was 2
   public static final short BEGIN_REPLY = (short)3;
   public static final short BEGIN_GENERIC = (short)143; // was 15
   // Types that dictate version
   public static final short BEGIN_ADMIN_COMMAND_OLD = (short)1;
   public static final short BEGIN_WAVE_COMMAND_OLD = (short)2;
   public static final short BEGIN_GENERIC_OLD = (short)15;
   // Version Number.
   public static final short THIS_VERSION = 2;

   public static final short PARAMETER = (short)17;
   public static final short RETURN_PARAM_MODE = (short)33;
   public static final short END = 255;

   protected static final String WAVE_TP_CLASSNAME =
      "com.obtaria.jserver.WaveTransactionProcessor";
   protected static final String ADMIN_TP_CLASSNAME =
      "com.obtaria.jserver.AdminTransactionProcessor";

   /**
    * Only the three newer begin types carry a version short after the type byte; every other type
    * is written and read without one.
    */
   protected static final boolean hasVersion(short type)
   {
      if (type == BEGIN_ADMIN_COMMAND || type == BEGIN_WAVE_COMMAND ||
          type == BEGIN_GENERIC)
        return true;
      return false;
   }
  
   protected static final boolean isGoodVersion(short type, short ver)
   {
      // Old types are rejected; new types must carry the current version.
      if (type == BEGIN_ADMIN_COMMAND_OLD ||
          type == BEGIN_WAVE_COMMAND_OLD ||
          type == BEGIN_GENERIC_OLD) {
        return false;
      } else if (ver != THIS_VERSION) {
          return false;
      }
      return true;
   }
   
   public Component(short type)
   {
      type_ = type;
      initTPClassName(type);
   }
   
   public Component(short type, String description)
   {
      this(type);
      setDescription(description);
   }
   
   public static Component newComponent(InputStream iStream)
      throws IOException
   {
      short type;
      // Types without a version field are checked against this default, so they pass unless they
      // are one of the old begin types. For example, type 17 passes, type 1 fails, and type 130
      // followed by version 1 fails.
      short ver = THIS_VERSION;
      String description;
      DataInputStream dis;
      
      if (iStream instanceof DataInputStream)
        dis = (DataInputStream)iStream;
      else
        dis = new DataInputStream(iStream);
      
      // The type byte is read unsigned, so values from 128 to 255, such as 129 and END, stay
      // positive in the short.
      type = (short)dis.readUnsignedByte();
      if (hasVersion(type))
         ver = dis.readShort();

      if (isGoodVersion(type, ver) == false)
         throw new IOException("JWAVE Protocol Version Mismatch");

      dis.readInt(); // size, not needed
      description = Value.readString(dis);
      
      Component comp = new Component(type, description);
      int nvals = dis.readInt();
      
      for (int i = 0; i < nvals; i++)
         comp.addValue(Value.newValue(dis));
         
      if (type == BEGIN_GENERIC || type == BEGIN_GENERIC_OLD)
      { // generic components name their TP class in the first value
         // The first value must exist and hold a String, or this line throws before the class
         // check runs.
         String tpClassName = (String)comp.getValue(0).getData();
         if (!isTransactionProcessorClass(tpClassName))
            throw new IOException("Invalid transaction processor class: " +
                                  tpClassName);
         comp.setTPClassName(tpClassName);
      }

      return comp;
   }

   private static boolean isTransactionProcessorClass(String className)
   {
      if (className == null)
         return false;
      try
      {
         // Loads the class without initializing it, so no static code in the named class runs
         // during the check; only subclasses of TransactionProcessor are accepted.
         Class c = Class.forName(className, false,
                                 Component.class.getClassLoader());
         return TransactionProcessor.class.isAssignableFrom(c);
      }
      catch (ClassNotFoundException e)
      {
         return false;
      }
      catch (LinkageError e)
      {
         return false;
      }
   }

   public boolean isValid()
   {
      return true;
   }
   
   public void write(OutputStream oStream)
      throws IOException
   {
      DataOutputStream dos;
      
      if (oStream instanceof DataOutputStream)
         dos = (DataOutputStream)oStream;
      else
         dos = new DataOutputStream(oStream);
         
      dos.writeByte(getType());
      if (hasVersion(getType()))
         dos.writeShort(THIS_VERSION);
      // The size written is getSize, which covers the description, the value count and the values,
      // not the header fields written before it.
      dos.writeInt(getSize());
      Value.writeString(getDescription(), dos);
      Value[] values = getValues();
      dos.writeInt(values.length);
      for (int i = 0; i < values.length; i++)
      {
         values[i].write(dos);
      }
   }
   
   public String getDescription()
   {
      return description_;
   }
   
   public int getSize()
   {
      int size = 0;
      size += Value.getSize(getDescription(), Value.STRING);
      size += 4;  // number_of_values_
      Value[] values = getValues();
      for (int i = 0; i < values.length; i++)
      {
         size += values[i].getTotalSize();
      }
      
      return size;
   }
   
   public int getTotalSize()
   {
      // Adds the one-byte type and the four-byte size field that write places in front of the
      // body.
      return getSize() + 5;
   }
   
   public String getTPClassName()
   {
      return transactionProcessorClassName_;
   }
   
   public short getType()
   {
      return type_;
   }
   
   public int getNumberOfValues()
   {
      return values_.size();
   }
   
   public Value getValue(int i)
   {
      return (Value)values_.elementAt(i);
   }
   
   public Value[] getValues()
   {
      // Returns a new array on each call, so callers can replace its entries without touching the
      // component's list; the Value objects themselves are shared.
      Value[] values = new Value[values_.size()];
      values_.copyInto(values);
      return values;
   }
   
   public void addValue(Value val)
   {
      values_.addElement(val);
   }
   
   public void setValues(Value[] values)
   {
      // Clears first, so the list ends up holding exactly the given entries in order.
      values_.removeAllElements();
      for (int i = 0; i < values.length; i++)
      {
         values_.addElement(values[i]);
      }
   }
   
   public void setDescription(String desc)
   {
      description_ = desc;
   }
   
   protected void initTPClassName(short type)
   {
      // Only the wave and admin begin types get a processor class here. All others start with an
      // empty name, which newComponent overwrites for generic components after their values are
      // read.
      switch (type)
      {
         case Component.BEGIN_WAVE_COMMAND:
            setTPClassName(Component.WAVE_TP_CLASSNAME);
            break;
         case Component.BEGIN_ADMIN_COMMAND:
            setTPClassName(Component.ADMIN_TP_CLASSNAME);
            break;
         default:
            setTPClassName("");
      }
   }
   
   protected void setNumberOfValues(int numValues)
   {
      // Vector.setSize pads with nulls or truncates, which lets setValue address slots by index;
      // values already present beyond the new size are dropped.
      values_.setSize(numValues);
   }

   protected void setValue(Value val, int idx)
   {
      values_.setElementAt(val, idx);
   }
   
   protected void setTPClassName(String transactionProcessorClassName)
   {
      transactionProcessorClassName_ = transactionProcessorClassName;
   }
   
   private short type_;
   private String description_;
   private Vector values_ = new Vector();
   private String transactionProcessorClassName_;
}

/*
 * Wraps an object held in this VM behind the Proxy interface. It records the object's class name
 * at construction, so className still answers after destroy drops the reference.
 */
package com.obtaria.data;

import java.io.Serializable;

public class LocalProxyImpl implements Proxy, Serializable
{
   public LocalProxyImpl(Object data_object)
   {
      this.data_object = data_object;
      data_object_className = data_object.getClass().getName();
   }

   public String className()
   {
      return data_object_className;
   }

   public Object retrieve()
   {
      return data_object;
   }

   public void destroy()
   {
      data_object = null;
   }

   public Object source()
   {
      // Returns the fixed label joined to this object's toString text, as a String.
      return data_object_source + this;
   }

   Object data_object;
   String data_object_className;
   String data_object_source = "Local_VM_Variable";
}

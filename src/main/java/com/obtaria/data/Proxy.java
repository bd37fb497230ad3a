/*
 * Declares how to name, fetch, release and report the source of a held object.
 */
package com.obtaria.data;

public interface Proxy
{
   String className();

   Object retrieve();

   void destroy();

   Object source();
}

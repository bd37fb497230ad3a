/*
 * Handles a compressed transaction: the first component names an input and an output stream class,
 * and only InflaterInputStream and DeflaterOutputStream are accepted. Each is built by reflection
 * around this processor's raw stream, and a new TransactionProcessor then runs over the wrapped
 * pair on the same thread. Any failure along the way is logged and ends in shutdown.
 */
package com.obtaria.jserver;

import com.obtaria.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class ZipTransactionProcessor extends TransactionProcessor {

  public ZipTransactionProcessor() {
  }

  public void run() {
    getJWaveManager();
    Log jwlog = JWaveManager.getLog();

    jwlog.println("Uncompressing transaction...", Log.VERBOSE);

    Component c = this.getFirstComponent();
    // Values 1 and 2 of the first component hold the two class names as strings.
    String inputStreamClassStr =
        (String)(c.getValue(1).getData());
    String outputStreamClassStr =
        (String)(c.getValue(2).getData());
    jwlog.println("\tInputStream:  " + inputStreamClassStr, Log.VERBOSE);
    jwlog.println("\tOutputStream: " + outputStreamClassStr, Log.VERBOSE);
    InputStream is = null;
    // Create the proper InputStream
    TransactionProcessor tp = null;
    // One argument array and one type array serve both constructor lookups; slot 0 is overwritten
    // for the output side.
    Object[] initargs = new Object[1];
    Class[] argtypes = new Class[1];
    try {
      initargs[0] = this.getInputStream();
      argtypes[0] = InputStream.class;
      // Only the compression stream that the client library sends is built.
      if (!inputStreamClassStr.equals(InflaterInputStream.class.getName()))
        throw new ClassNotFoundException(inputStreamClassStr + " is not allowed");
      // The name check comes before Class.forName, so no other named class is loaded or
      // instantiated.
      Class clz = Class.forName(inputStreamClassStr);
      // Looks up the one-argument InputStream constructor, which then wraps the raw input stream.
      Constructor cst = clz.getConstructor(argtypes);
      is = (InputStream)cst.newInstance(initargs);
    } catch (Exception e) {
      jwlog.println("Could not create compressed input stream: " + e, Log.TERSE);
      shutdown();
      return;
    }

    // Get the OutputStream
    OutputStream os = null;
    try {
      initargs[0] = this.getOutputStream();
      argtypes[0] = OutputStream.class;
      if (!outputStreamClassStr.equals(DeflaterOutputStream.class.getName()))
        throw new ClassNotFoundException(outputStreamClassStr + " is not allowed");
      Class clz = Class.forName(outputStreamClassStr);
      Constructor cst = clz.getConstructor(argtypes);
      // Same steps as on the input side, using the one-argument OutputStream constructor.
      os = (OutputStream)cst.newInstance(initargs);
    } catch (Exception e) {
      jwlog.println("Could not create compressed output stream: " + e, Log.TERSE);
      shutdown();
      return;
    }

    try {
      // tp.run() is called directly, so the inner transaction completes before this processor
      // shuts down.
      tp = TransactionProcessor.newInstance(getJWaveManager(), null, is, os);
      tp.run();
    } catch (Exception e) {
      jwlog.println("Could not create TransactionProcessor: " + e, Log.TERSE);
      shutdown();
      return;
    }

    shutdown();
  }


}

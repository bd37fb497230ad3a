package com.obtaria.jwave;

/**
 * Superclass of all JWaves exceptions.
 */
public class JWaveException extends Exception {
  /**
   * Creates a new JWaveException.
   * @param msg a String containing the exception message.
   */
  public JWaveException(String msg){super(msg);}
}

/*
 * Checked JWaveException subtype; JWaveDataProxy catches exceptions from execute and marks itself
 * invalid.
 */
package com.obtaria.jwave;

public class JWaveWrapperException extends JWaveException {
  public JWaveWrapperException(String msg){super(msg);}
}

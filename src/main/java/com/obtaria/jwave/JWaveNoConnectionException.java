/*
 * Unchecked exception carrying only a message, so callers need not catch it.
 */
package com.obtaria.jwave;

public class JWaveNoConnectionException extends RuntimeException {
  public JWaveNoConnectionException(String msg){ super(msg); }
}

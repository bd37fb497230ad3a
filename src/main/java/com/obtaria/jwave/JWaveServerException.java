/*
 * Checked JWaveException subtype; execute resets status to UNEXECUTED before rethrowing any such
 * exception.
 */
package com.obtaria.jwave;

public class JWaveServerException extends JWaveException {
  public JWaveServerException(String msg){super(msg);}
}

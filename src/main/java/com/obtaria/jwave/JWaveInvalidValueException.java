/*
 * Unchecked exception carrying only a message, so no throws clause is needed.
 */
package com.obtaria.jwave;

public class JWaveInvalidValueException extends RuntimeException {
	public JWaveInvalidValueException(String msg){ super(msg); }
}

/*
 * Unchecked exception thrown when a parameter name or proxy domain is rejected.
 */
package com.obtaria.jwave;

public class JWaveInvalidNameException extends RuntimeException {
	public JWaveInvalidNameException(String msg){ super(msg); }
}

/*
 * Signals a failure while opening a JWave transport connection, carrying only a message.
 */
package com.obtaria.jwave;

public class JWaveConnectionException extends JWaveException
{


public		JWaveConnectionException(String msg)
	{
	super(msg);
	}
}

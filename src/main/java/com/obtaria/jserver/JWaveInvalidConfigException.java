package com.obtaria.jserver;

/**
 * Thrown when the server configuration is invalid.
 *
 **/
public class JWaveInvalidConfigException extends RuntimeException {
  /**
   * Basic constructor
   **/
  public JWaveInvalidConfigException(String msg) {
    super(msg);
  }
}

package com.obtaria.jserver;

import com.obtaria.jwave.JWaveException;

/**
 * The TransactionException class implements a JServer exception.
 *
**/

public class TransactionException extends JWaveException {
  public TransactionException(String reason) {
    super(reason);
  }
}

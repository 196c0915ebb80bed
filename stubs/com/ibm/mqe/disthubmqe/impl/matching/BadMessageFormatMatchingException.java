/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching;

/**
 * Thrown when a message cannot be read while a selector is evaluated against it.
 */
public class BadMessageFormatMatchingException extends Exception {

  public BadMessageFormatMatchingException(String message) {
    super(message);
  }
}

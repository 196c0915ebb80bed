/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching;

/**
 * Thrown when a field named in a selector cannot be read from a message. It is a kind of
 * BadMessageFormatMatchingException, so evaluation reports it the same way.
 */
public class NoSuchFieldNameException extends BadMessageFormatMatchingException {

  public NoSuchFieldNameException(String message) {
    super(message);
  }
}

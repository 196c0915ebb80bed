/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

/**
 * An exception of the queue manager, carrying a numeric reason code.
 */
public class MQeException extends Exception {

  private final int code;

  public MQeException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int code() {
    return code;
  }
}

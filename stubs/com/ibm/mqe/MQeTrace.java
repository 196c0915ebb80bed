/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

/**
 * Trace point sink. Nothing is kept unless the trace is switched on with the system property
 * com.ibm.mqe.trace; then each call prints its numeric code and arguments to standard error.
 * A code is never turned into text.
 */
public class MQeTrace {

  private static final boolean on = Boolean.getBoolean("com.ibm.mqe.trace");

  public static void trace(Object source, short code, long flags, Object... data) {
    if (on) {
      StringBuffer line = new StringBuffer().append(code).append(' ').append(flags);
      for (int i = 0; i < data.length; i++) {
        line.append(' ').append(data[i]);
      }
      System.err.println(line);
    }
  }
}

/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching.selector;

/**
 * A selector truth value: true, false or NULL (unknown, also used for a field with no value).
 */
public class BooleanValue {

  public static final BooleanValue NULL = new BooleanValue(null);

  private static final BooleanValue TRUE = new BooleanValue(Boolean.TRUE);
  private static final BooleanValue FALSE = new BooleanValue(Boolean.FALSE);

  /** Boolean.TRUE, Boolean.FALSE or, for NULL, null. */
  final Boolean value;

  private BooleanValue(Boolean value) {
    this.value = value;
  }

  /**
   * Gives NULL for null.
   */
  public static BooleanValue valueOf(Boolean value) {
    if (value == null) {
      return NULL;
    }
    return value.booleanValue() ? TRUE : FALSE;
  }

  /**
   * NULL answers false.
   */
  public boolean booleanValue() {
    return value != null && value.booleanValue();
  }
}

/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching.selector;

/**
 * A selector numeric value.
 */
public class NumericValue {

  private final Number number;

  public NumericValue(Number number) {
    this.number = number;
  }

  public Number numberValue() {
    return number;
  }
}

/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching.selector;

import org.apache.activemq.artemis.selector.filter.BooleanExpression;

/**
 * A parsed selector, as given by MatchParser.getSelector.
 */
public class Selector {

  /** The type of a selector whose text did not parse. */
  static final int INVALID = 2;

  /** INVALID (2) if the text did not parse, otherwise 0. */
  public int type;

  /** The parsed expression; null when type is INVALID. */
  final BooleanExpression expression;

  Selector(int type, BooleanExpression expression) {
    this.type = type;
    this.expression = expression;
  }
}

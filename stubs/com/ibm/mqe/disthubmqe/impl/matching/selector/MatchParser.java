/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 * Parsing is handed on to artemis-selector.
 */
package com.ibm.mqe.disthubmqe.impl.matching.selector;

import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.impl.SelectorParser;

/**
 * Parses the text of one selector.
 */
public class MatchParser {

  private final String text;

  private MatchParser(String text) {
    this.text = text;
  }

  /**
   * Gives a parser for the selector text. The first and last arguments are not used here.
   */
  public static MatchParser prime(Object parser, String text, boolean selector) {
    return new MatchParser(text);
  }

  /**
   * Parses the text. Text that does not parse gives a Selector whose type is 2.
   */
  public Selector getSelector() {
    try {
      return new Selector(0, SelectorParser.parse(text));
    } catch (FilterException e) {
      return new Selector(Selector.INVALID, null);
    }
  }
}

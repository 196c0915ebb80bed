/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 * Loading this class is what turns SQL selectors on in MQeConnectionFactory.
 */
package com.ibm.mqe.disthubmqe.impl.matching;

/**
 * Carries the message a selector is evaluated against.
 */
public class MatchingContext {

  private FormattedMessage message = null;

  public MatchingContext() {
  }

  public void setMessage(FormattedMessage message) {
    this.message = message;
  }

  /**
   * Used by selector.Evaluator.
   */
  public FormattedMessage getMessage() {
    return message;
  }
}

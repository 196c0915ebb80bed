/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 * Evaluation is handed on to artemis-selector.
 */
package com.ibm.mqe.disthubmqe.impl.matching.selector;

import com.ibm.mqe.disthubmqe.impl.matching.BadMessageFormatMatchingException;
import com.ibm.mqe.disthubmqe.impl.matching.FormattedMessage;
import com.ibm.mqe.disthubmqe.impl.matching.MatchingContext;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.selector.filter.FilterException;
import org.apache.activemq.artemis.selector.filter.Filterable;

/**
 * Evaluates a parsed selector against the message of a MatchingContext.
 */
public class Evaluator {

  /**
   * Gives BooleanValue true when the message is selected, otherwise false (an unknown result
   * selects nothing). The debug flag is not used here.
   */
  public static Object eval(Selector selector, MatchingContext context, boolean debug)
    throws BadMessageFormatMatchingException {

    Fields fields = new Fields(context.getMessage());
    boolean matched;
    try {
      matched = selector.expression.matches(fields);
    } catch (FilterException e) {
      throw new BadMessageFormatMatchingException(e.toString());
    }
    if (fields.failure != null) {
      throw fields.failure;
    }
    return BooleanValue.valueOf(Boolean.valueOf(matched));
  }

  /**
   * Answers artemis-selector's property look-ups from FormattedMessage.getFieldValue. Artemis
   * compares strings only as java.lang.String, so a String is handed over unchanged.
   */
  private static class Fields implements Filterable {

    private final FormattedMessage message;

    /** The first failure reading a field; getProperty itself cannot throw it. */
    BadMessageFormatMatchingException failure = null;

    Fields(FormattedMessage message) {
      this.message = message;
    }

    public Object getProperty(SimpleString name) {
      Object value;
      try {
        value = message.getFieldValue(name.toString());
      } catch (BadMessageFormatMatchingException e) {
        if (failure == null) {
          failure = e;
        }
        return null;
      }
      if (value instanceof BooleanValue) {
        return ((BooleanValue) value).value;
      }
      if (value instanceof NumericValue) {
        return ((NumericValue) value).numberValue();
      }
      return value;
    }

    public <T> T getBodyAs(Class<T> type) {
      return null;
    }

    public Object getLocalConnectionId() {
      return null;
    }
  }
}

/*
 * Stand-in for the missing selector engine: holds only what the project calls.
 */
package com.ibm.mqe.disthubmqe.impl.matching;

/**
 * A message as the selector engine reads it. Selector identifiers are answered by getFieldValue.
 */
public interface FormattedMessage {

  boolean isValidHeaderValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException;

  Object getHeaderValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException;

  Object getHeaderStringValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException;

  Object getHeaderNumberValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException;

  String getPropertiesTopic()
    throws BadMessageFormatMatchingException;

  /**
   * Gives a String, a selector.BooleanValue (BooleanValue.NULL when the field has no value) or a
   * selector.NumericValue.
   */
  Object getFieldValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException;
}

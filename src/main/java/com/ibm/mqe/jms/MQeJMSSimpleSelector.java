package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.nio.charset.StandardCharsets;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * A class to convert simple message selectors into an MQeFields filter
 * that the queue manager matches by field equality.
 *
 * <P>A simple selector is made only of terms of the form
 * <code>identifier = literal</code> joined by <code>AND</code>, for example
 * <pre><code>
 * JMSCorrelationID = 'order-7' AND JMSPriority = 5 AND colour = 'red'
 * </code></pre>
 * The literal is a string, a whole number, <code>TRUE</code> or
 * <code>FALSE</code>. The only JMS header fields allowed are
 * JMSCorrelationID (compared with a string) and JMSPriority (compared with
 * a whole number). Terms on any other identifier are put into a nested
 * MQeFields named "MQeJMSPropertyFields".
 *
 * <p><b>Remember that in SQL strings
 * are delimited by single quotes, and you must enclose single quotes inside of
 * strings using two consecutive single quotes.</b>
 */

public class MQeJMSSimpleSelector {
    /**
     * The versioning information for this class.
     */
    public static short[] version = { 2, 0, 2, 16 };

    private String text = null;
    private int position = 0;

    /**
     * Constructor for reading one selector string.
     * @param s The message selector.
     */
    private MQeJMSSimpleSelector (String s) {
        text = s;
    }

    /**
     * Convert a simple selector into an MQeFields filter.
     * Example:
     * <pre><code>
     * MQeFields filter = MQeJMSSimpleSelector.generateFilter("JMSPriority = 5");
     * </code></pre>
     * @param selector The message selector.
     * @return An empty MQeFields, matching every message, for a null or
     * blank selector; otherwise the filter. The filter contains
     * "MQeJMSPropertyFields" when the selector tests message properties.
     * @throws JMSException The selector is not a simple selector
     * (InvalidSelectorException), or the filter cannot be built.
     */
    public static MQeFields generateFilter (String selector) throws JMSException {
        MQeTrace.trace ((Object) null, (short) -7401, 65540L, selector);
        try {
            MQeFields filter = new MQeFields ();

            if ((selector == null) || (selector.trim ().equals (""))) {
                return filter;
            }

            MQeJMSSimpleSelector reader = new MQeJMSSimpleSelector (selector);
            MQeFields properties = new MQeFields ();
            boolean anyProperties = false;

            while (true) {
                String name = reader.readWord ();
                if ((name == null) || isKeyword (name) || !reader.readEquals ()) {
                    throw reader.invalid ();
                }
                Object value = reader.readLiteral ();

                if (name.startsWith ("JMS")) {
                    if (name.equals ("JMSCorrelationID") && (value instanceof String)) {
                        if (filter.contains ("\u00b0")) {
                            throw reader.invalid ();
                        }
                        filter.putArrayOfByte ("\u00b0", ((String) value).getBytes (StandardCharsets.UTF_8));
                    } else if (name.equals ("JMSPriority") && (value instanceof Integer)
                               && (((Integer) value).intValue () == ((Integer) value).byteValue ())) {
                        if (filter.contains ("\u00b3")) {
                            throw reader.invalid ();
                        }
                        filter.putByte ("\u00b3", ((Integer) value).byteValue ());
                    } else {
                        throw reader.invalid ();
                    }
                } else {
                    if (properties.contains (name)) {
                        throw reader.invalid ();
                    }
                    if (value instanceof String) {
                        properties.putUnicode (name, (String) value);
                    } else if (value instanceof Integer) {
                        properties.putInt (name, ((Integer) value).intValue ());
                    } else {
                        properties.putBoolean (name, ((Boolean) value).booleanValue ());
                    }
                    anyProperties = true;
                }

                if (reader.atEnd ()) {
                    break;
                }
                if (!"AND".equalsIgnoreCase (reader.readWord ())) {
                    throw reader.invalid ();
                }
            }

            if (anyProperties) {
                filter.putFields (MQeJMSMsgFieldNames.MQe_JMS_PROPERTIES, properties);
            }

            MQeTrace.trace ((Object) null, (short) -7402, 2162688L, filter);
            return filter;
        } catch (JMSException e) {
            throw e;
        } catch (Exception e) {
            JMSException ee = new JMSException ("exception building selector filter");
            ee.setLinkedException (e);
            MQeTrace.trace ((Object) null, (short) -7403, 98304L, ee, e);
            throw ee;
        } finally {
            MQeTrace.trace ((Object) null, (short) -7404, 65544L);
        }
    }

    /**
     * Boolean method to determine whether a word is a word of the
     * selector syntax, which MQeMessage refuses as a property name;
     * the case of the word is ignored.
     */
    private static boolean isKeyword (String word) {
        for (int i = 0; i < MQeMessage.INVALID_PROPERTY_NAMES.length; i++) {
            if (MQeMessage.INVALID_PROPERTY_NAMES[i].equalsIgnoreCase (word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skip white space.
     * @return true if the whole selector has been read.
     */
    private boolean atEnd () {
        while ((position < text.length ()) && Character.isWhitespace (text.charAt (position))) {
            position++;
        }
        return position >= text.length ();
    }

    /**
     * Read an identifier or a word of the selector syntax.
     * @return The word, or null if no word starts here.
     */
    private String readWord () {
        if (atEnd () || !MQeJMSUtilityMethods.isJavaIdentifierStart (text.charAt (position))) {
            return null;
        }
        int start = position;
        while ((position < text.length ()) && MQeJMSUtilityMethods.isJavaIdentifierPart (text.charAt (position))) {
            position++;
        }
        return text.substring (start, position);
    }

    /**
     * Read an equals sign.
     * @return false if there is no equals sign here.
     */
    private boolean readEquals () {
        if (atEnd () || (text.charAt (position) != '=')) {
            return false;
        }
        position++;
        return true;
    }

    /**
     * Read a literal.
     * @return A String for a string literal, an Integer for a whole
     * number, or a Boolean for TRUE or FALSE.
     * @throws InvalidSelectorException There is no such literal here.
     */
    private Object readLiteral () throws InvalidSelectorException {
        if (atEnd ()) {
            throw invalid ();
        }

        if (text.charAt (position) == '\'') {
            StringBuffer value = new StringBuffer ();
            position++;
            while (true) {
                if (position >= text.length ()) {
                    throw invalid ();
                }
                char c = text.charAt (position++);
                if (c != '\'') {
                    value.append (c);
                } else if ((position < text.length ()) && (text.charAt (position) == '\'')) {
                    // two single quotes stand for one inside a string
                    value.append (c);
                    position++;
                } else {
                    return value.toString ();
                }
            }
        }

        int start = position;
        if ((text.charAt (position) == '+') || (text.charAt (position) == '-')) {
            position++;
        }
        int digits = position;
        while ((position < text.length ()) && (text.charAt (position) >= '0') && (text.charAt (position) <= '9')) {
            position++;
        }
        if (position > digits) {
            try {
                return Integer.valueOf (text.substring (start, position));
            } catch (NumberFormatException e) {
                throw invalid ();
            }
        }

        position = start;
        String word = readWord ();
        if ("TRUE".equalsIgnoreCase (word)) {
            return Boolean.TRUE;
        } else if ("FALSE".equalsIgnoreCase (word)) {
            return Boolean.FALSE;
        }
        throw invalid ();
    }

    /**
     * Create the exception for a selector that is not a simple selector.
     */
    private InvalidSelectorException invalid () {
        InvalidSelectorException e = new InvalidSelectorException ("Selector is not a simple selector: " + text);
        MQeTrace.trace (this, (short) -7405, 98304L, e);
        return e;
    }
}

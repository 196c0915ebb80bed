package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.disthubmqe.impl.matching.BadMessageFormatMatchingException;
import com.ibm.mqe.disthubmqe.impl.matching.MatchingContext;
import com.ibm.mqe.disthubmqe.impl.matching.selector.BooleanValue;
import com.ibm.mqe.disthubmqe.impl.matching.selector.Evaluator;
import com.ibm.mqe.disthubmqe.impl.matching.selector.MatchParser;
import com.ibm.mqe.disthubmqe.impl.matching.selector.Selector;
import com.ibm.mqe.disthubmqe.impl.matching.selector.TokenMgrError;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A class to parse message selectors and perform matching of selected
 * messages based on the properties contained within them.
 *
 * <P>Simple selectors are converted into an MQeFields filter; any other
 * selector is parsed into a selector tree that is evaluated against
 * each message.
 *
 * <p><b>Remember that in SQL strings
 * are delimited by single quotes, and you must enclose single quotes inside of
 * strings using two consecutive single quotes.</b>
 */

public class MQeJMSSQLSelector {
    /**
     * The versioning information for this class.
     */
    public static short[] version = { 2, 0, 2, 16 };

    private MatchParser matchParser = null;
    private Selector selectorTree = null;
    private MQeFields filter = null;
    private String selector = null;
    private boolean selectorSet = false;

    /** 
     *  Constructor for creating a MQeJMSSQLSelector Object.
     */
    public MQeJMSSQLSelector () {
        MQeTrace.trace (this, (short) -7351, 2162688L);
    }

    /** 
     * Constructor for creating a MQeJMSSQLSelector Object.
     * @param s The message selector.
     * @throws JMSException
     */
    public MQeJMSSQLSelector (String s) throws JMSException {
        MQeTrace.trace (this, (short) -7352, 2162688L);
        setSelector (s);
    }

    /** 
     * Obtain the selector string.
     * Example:
     * <pre><code>
     * String sql = "JMSPriority = '0'";
     * ...
     * MQeJMSSQLSelector selector = new MQeJMSSQLSelector(sql);
     * selector.getSelector();
     * </code></pre>
     * @return selector
     */
    public String getSelector () {
        MQeTrace.trace (this, (short) -7353, 2162688L, selector);
        return selector;
    }

    /** 
     * Set the selector string; it can only be set once.
     * Example:
     * <pre><code>
     * String sql = "JMSPriority = '0'";
     * ...
     * MQeJMSSQLSelector selector = new MQeJMSSQLSelector();
     * selector.setSelector(sql);
     * </code></pre>
     * @param s The message selector.
     */
    public void setSelector (String s) throws JMSException {
        MQeTrace.trace (this, (short) -7354, 65540L, s);
        try {
            if (selectorSet) {
                JMSException e = new JMSException ("Selector already set");
                MQeTrace.trace (this, (short) -7355, 98304L, e);
                throw e;
            }

            selector = s;
            if ((s == null) || (s.trim ().equals (""))) {
                MQeTrace.trace (this, (short) -7356, 2162688L);
                filter = new MQeFields ();
            } else {
                boolean parseNeeded = false;

                try {
                    // generate the filter for future use
                    filter = MQeJMSSimpleSelector.generateFilter (s);
                    if (filter.contains (MQeJMSMsgFieldNames.MQe_JMS_PROPERTIES)) {
                        MQeTrace.trace (this, (short) -7357, 2162688L);
                        filter = null;
                        parseNeeded = true;
                    }
                } catch (Exception e) {
                    MQeTrace.trace (this, (short) -7358, 2162688L);
                    // this just means that the selector is not a simple one...
                    parseNeeded = true;
                }

                if (parseNeeded) {
                    matchParser = MatchParser.prime (null, selector, true);
                    try {
                        selectorTree = matchParser.getSelector ();
                    } catch (TokenMgrError e) {
                        JMSException ee = new InvalidSelectorException ("exception setting selector");
                        MQeTrace.trace (this, (short) -7359, 2162688L, ee, e);
                        throw ee;
                    }

                    if (selectorTree.type == 2) {
                        JMSException e = new InvalidSelectorException ("Selector String is invalid");
                        MQeTrace.trace (this, (short) -7360, 98304L, e);
                        throw e;
                    }

                    MQeTrace.trace (this, (short) -7361, 2162688L);
                } else {
                    MQeTrace.trace (this, (short) -7362, 2162688L, filter);
                }
            }

            selectorSet = true;
        } finally {
            MQeTrace.trace (this, (short) -7363, 65544L);
        }
    }

    /** 
     * Method to determine whether a message matches a selector
     *
     * @param m The message selected from the queue.
     * @return true if the message is selected by the selector
     * @throws JMSException The selection conditions cannot be tested.
     */
    public boolean isSelected (Message m) throws JMSException {
        MQeTrace.trace (this, (short) -7364, 65540L);
        try {
            boolean result = false;

            if (selectorTree == null) {
                result = true;
                MQeTrace.trace (this, (short) -7365, 2162688L);
            } else {
                MQeTrace.trace (this, (short) -7366, 2162688L);

                try {
                    MQeSelectorDataAccessor dataAccessor = new MQeSelectorDataAccessor (m);
                    MatchingContext ctx = new MatchingContext ();
                    ctx.setMessage (dataAccessor);
                    boolean debug = false;
                    Object obj = Evaluator.eval (selectorTree, ctx, debug);
                    if (obj instanceof BooleanValue) {
                        result = ((BooleanValue) obj).booleanValue ();
                    } else if (obj == null) {
                        result = false;
                    } else {
                        JMSException jme = new JMSException ("parsing error");
                        MQeTrace.trace (this, (short) -7367, 98304L, jme);
                        throw jme;
                    }
                } catch (BadMessageFormatMatchingException e) {
                    JMSException exception = new JMSException (e.toString ());

                    MQeTrace.trace (this, (short) -7368, 98304L, exception, e);
                    throw exception;
                }
            }

            MQeTrace.trace (this, (short) -7369, 98304L, new Boolean (result));
            return result;
        } finally {
            MQeTrace.trace (this, (short) -7370, 65544L);
        }
    }

    /** 
     * Boolean method to determine whether the resulting SQL selection
     * string has been parsed to a specific list of properties or if it
     * requires an independent parsing tree.
     *
     * @return true if the SQL selection string has been converted to an
     * MQeFields object.
     */
    public boolean hasMQeFilter () {
        boolean hasFilter = (filter != null);
        MQeTrace.trace (this, (short) -7371, 2162688L, new Boolean (hasFilter));
        return hasFilter;
    }

    /** 
     * Method to return the MQeFields filter the SQL selector was
     * converted to.
     *
     * @return The MQeFields filter, or null if the selector needs
     * the parsing tree.
     */
    public MQeFields getMQeFilter () {
        MQeTrace.trace (this, (short) -7372, 2162688L, filter);
        return filter;
    }
}

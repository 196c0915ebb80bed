package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.TemporaryQueue;

/**
 * Implements the JMS QueueBrowser interface.
 */
public class MQeQueueBrowser 
    implements QueueBrowser 
{
    public static short[] version = { 2, 0, 2, 16 };

    private MQeSession session = null;
    private MQeJMSQueue queue = null;
    private String selector = null;
    private MQeFields filter = null;
    private MQeJMSSQLSelector sqlSelector = null;
    private boolean browseRequired = false;
    private boolean closed = false;

    //------------------------------------------------------------------------
    // SUMMARY
    // Constructor.
    //
    // PARAMETERS
    //      session - MQeSession that created the browser.
    //
    //      queue - Destination containing messages to browse.
    //
    //      selector - message selector expression to filter messages.
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    MQeQueueBrowser(MQeSession session,MQeJMSQueue queue,String selector) throws JMSException
    {
        
        MQeTrace.trace(this, (short) -8101, 65540L);

        if ((session == null) || (queue == null) )
        {
            JMSException e = new JMSException("invalid parameters passed to MQeQueueBrowser constructor");
            MQeTrace.trace(this, (short) -8102, 98304L, e);
            throw e;
        }

        // If the JMS Selector is not null and it has text.
        if ((selector != null) && (selector.trim().length() > 0))
        {
            // If SQL is allowed in Selectors use the SQL Parser...
            if (MQeConnectionFactory.isSQLAllowed() == true)
            {
                // Use the selector to create a filter.
                sqlSelector = new MQeJMSSQLSelector(selector);
                filter = sqlSelector.getMQeFilter();

                // If there is no filter the SQL selector has to be applied
                // while browsing.
                if (filter == null)
                {
                    browseRequired = true;
                }
            }
            else
            {
                //...otherwise use the SimpleSelector parser.
                filter = MQeJMSSimpleSelector.generateFilter(selector);
            }
        }

        MQeTrace.trace(this, (short) -8103, 65540L, selector, new Boolean(browseRequired));

        if (queue instanceof TemporaryQueue)
        {
            ((MQeTemporaryQueue)queue).addUser(this);
            if (session.getTransactionMode() == true)
            {
                ((MQeTemporaryQueue)queue).addUser(session);
            }
        }
        
        this.session = session;
        this.queue = queue;
        this.selector = selector;
        
        MQeTrace.trace(this, (short) -8104, 65544L);
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Gets the queue associated with this queue browser.
    //
    // RETURNS
    //      Queue - the queue being browsed
    //
    // THROWS
    //      JMSException - if the browser is closed.
    //------------------------------------------------------------------------
    public Queue
    getQueue() 
        throws JMSException 
    {
        MQeTrace.trace(this, (short) -8105, 1114116L);
        try
        {
            checkBrowserOpen();
            return queue;
        }
        finally
        {
            MQeTrace.trace(this, (short) -8106, 1114120L);
        }            
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Gets this queue browser's message selector expression.
    //
    // RETURNS
    //      String - the selector this queue browser was created with
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public String
    getMessageSelector() 
        throws JMSException 
    {
        MQeTrace.trace(this, (short) -8107, 1114116L);
        try
        {
            checkBrowserOpen();
            return selector;
        }
        finally
        {
            MQeTrace.trace(this, (short) -8108, 1114120L);
        }
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Gets an enumeration for browsing the current queue messages. If the
    // selector could not be turned into a filter the enumeration applies
    // the SQL selector, otherwise it uses the filter.
    //
    // RETURNS
    //      Enumeration object
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public Enumeration
    getEnumeration() 
        throws JMSException 
    {
        MQeTrace.trace(this, (short) -8109, 1114116L);
        try
        {
            checkBrowserOpen();
            if (browseRequired == true)
                return new MQeJMSEnumeration(session,queue,sqlSelector);
            else
                return new MQeJMSEnumeration(session,queue,filter);
        }
        finally
        {
            MQeTrace.trace(this, (short) -8110, 1114120L);
        }
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Closes the QueueBrowser.
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void 
    close() 
        throws JMSException 
    {
        MQeTrace.trace(this, (short) -8111, 1114116L);

        if (queue instanceof TemporaryQueue)
            ((MQeTemporaryQueue)queue).removeUser(this);

        closed = true;

        MQeTrace.trace(this, (short) -8112, 1114120L);
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Tests to see if this QueueBrowser is closed, or its creator
    // MQeSession is closed.
    // 
    // THROWS
    //      JMSException - if the Browser is closed.
    //------------------------------------------------------------------------
    void 
    checkBrowserOpen()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -8113, 65540L);
        
        if (closed || (session != null && session.isClosed() == true))
        {
            javax.jms.IllegalStateException e = new javax.jms.IllegalStateException("QueueBrowser is closed");
            MQeTrace.trace(this, (short) -8114, 98304L, e);
            throw (e);
        }
        
        MQeTrace.trace(this, (short) -8115, 1114120L);
    }

}

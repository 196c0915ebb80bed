/*
 * Runs a background thread that delivers queued messages to the asynchronous listeners of one
 * session. Each pass of run blocks in waitForEvent, takes the next consumer from the session's
 * event list and then that consumer's next message event. It fetches the message by browse or get
 * and hands it to the listener, with retries. The asyncActive flag is true from the end of
 * waitForEvent until the pass finishes, and waitForStop callers block on it. Failures are passed
 * to the connection's reportException instead of being thrown, and the thread removes itself from
 * the session when it ends.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.MessageListener;

public class MQeAsyncThread extends Thread {

    // ------------------------------------------------------------------
    // Fixed struture for identifying the version of the file
    // ------------------------------------------------------------------
    static public short version[] = { 2, 0, 2, 16 };

    private MQeSession session = null;

    private MQeConnection connection = null;

    /**
     * Set by waitForEvent and cleared after each delivery pass; waitForStop waits on this object's
     * monitor while it is true.
     */
    private boolean asyncActive = false;
    
    /**
     * The consumer served by the latest pass; it is not reset afterwards, so waitForStop compares
     * against the last consumer handled.
     */
    private MQeMessageConsumer receiver = null;

    private final static short TRACE_INTERNAL_ENTER = -6201, TRACE_INTERNAL_EXIT = -6202, TRACE_INTERNAL_RUN_ENTER = -6203, TRACE_INTERNAL_RUN_EXIT = -6209, TRACE_INTERNAL_RUN_LOOP = -6204, TRACE_INTERNAL_RUN_COMPLETE = -6205,
            TRACE_INTERNAL_RUN_BROWSE_MODE = -6219, TRACE_INTERNAL_RUN_MODE = -6220, TRACE_INTERNAL_RUN_NUMEVENTS = -6206, TRACE_INTERNAL_RUN_EVENT = -6207,
            TRACE_INTERNAL_RUN_DISCARDING = -6208;

    private final static short TRACE_INTERNAL_GETCONSUMER_ENTER = -6210, TRACE_INTERNAL_GETCONSUMER_SUCCESS = -6211, TRACE_INTERNAL_GETCONSUMER_FAILURE = -6212,
            TRACE_INTERNAL_GETCONSUMER_EXCEPTION = -6213, TRACE_INTERNAL_GETCONSUMER_EXIT = -6214;

    private final static short TRACE_INTERNAL_GETNEXTEVENT_ENTER = -6215, TRACE_INTERNAL_GETNEXTEVENT_FAILURE = -6216, TRACE_INTERNAL_GETNEXTEVENT_EXIT = -6217;

    private final static short TRACE_INTERNAL_GETMSG_ENTER = -6218, TRACE_INTERNAL_GETMSG_EXCEPTION = -6221, TRACE_INTERNAL_GETMSG_FAILURE = -6222, TRACE_INTERNAL_GETMSG_EXIT = -6223;

    private final static short TRACE_INTERNAL_DELIVERMSG_ENTER = -6224, TRACE_INTERNAL_DELIVERMSG_EXCEPTION = -6225, TRACE_INTERNAL_DELIVERMSG_FAILURE = -6226, TRACE_INTERNAL_DELIVERMSG_EXIT = -6227;

    /**
     * Create the asynchronous thread. This only creates the thread, but does
     * not start it.
     */
    public MQeAsyncThread(MQeSession session) {
        MQeTrace.trace(this, TRACE_INTERNAL_ENTER, 1114116L);
        this.session = session;
        // Kept so that every helper can report errors with connection.reportException.
        this.connection = session.getConnection();
        MQeTrace.trace(this, TRACE_INTERNAL_EXIT, 1114120L);
    }

    public void run() {
        MQeTrace.trace(this, TRACE_INTERNAL_RUN_ENTER, 65540L);

        MQeMessageEvent nextevent = null;
        String qmgrname = null;
        String qname = null;
        MQeMessage message = null;

        boolean more_messages = true;

        while (more_messages) {

            // Returns with asyncActive set, either because an event is ready or because the
            // session has no listeners or is closed.
            waitForEvent();

            // These two checks repeat the exit conditions of waitForEvent, which returns for them
            // too; without them the loop would try to dequeue from an empty list.
            int num = session.getNumAsyncListeners();

            if (num == 0) {
                MQeTrace.trace(this, TRACE_INTERNAL_RUN_LOOP, 2162688L);

                break;
            }

            if (session.isClosed()) {
                MQeTrace.trace(this, TRACE_INTERNAL_RUN_COMPLETE, 2162688L);

                break;
            }

            MQeTrace.trace(this, TRACE_INTERNAL_RUN_NUMEVENTS, 2162688L, new Integer(session.getNumAsyncEvents()));

            // Null when the session list was empty or held a non-consumer; the error has already
            // been reported, and the pass only clears the flag.
            receiver = getConsumer();

            if (receiver != null) {
                nextevent = getNextEvent(receiver);

                if (nextevent != null) {
                    MQeFields fields = nextevent.getMsgFields();
                    qmgrname = nextevent.getQueueManagerName();
                    qname = nextevent.getQueueName();

                    MQeTrace.trace(this, TRACE_INTERNAL_RUN_EVENT, 2162688L, qmgrname + "/" + qname);

                    MessageListener l = receiver.getListener();

                    // With no listener the event has already been taken off the consumer's list,
                    // so the message is left unfetched and the event is dropped.
                    if (l != null) {

                        message = getMessage(receiver, fields);
                        
                        if (message != null) {
                            deliverMessage(l, message);
                        }
                    } else {
                        MQeTrace.trace(this, TRACE_INTERNAL_RUN_DISCARDING, 2162688L);
                    }
                }
            }

            // Clearing the flag and notifying between passes lets a blocked waitForStop return
            // before the next event is taken.
            asyncActive = false;
            
            notifyListener();
        }

        // This is reached only when no listeners remain or the session is closed.
        // waitForEvent set asyncActive on the way out, so it is cleared and waitForStop released.
        asyncActive = false;
        notifyListener();
        // Both exits from the loop lead here, so the session drops this thread only after the
        // waiters have been released.
        session.removeAsyncThread();
        
        MQeTrace.trace(this, TRACE_INTERNAL_RUN_EXIT, 65544L);
    }

    MQeMessageConsumer getConsumer() {
        MQeTrace.trace(this, TRACE_INTERNAL_GETCONSUMER_ENTER, 65540L);

        MQeMessageConsumer receiver = null;

        // Both failure branches report a JMSException and return null instead of throwing, so run
        // simply skips the pass.
        Object obj = session.getNextAsyncEvent();

        if (obj != null) {
            MQeTrace.trace(this, TRACE_INTERNAL_GETCONSUMER_SUCCESS, 2162688L);

            if (obj instanceof MQeMessageConsumer) {
                receiver = (MQeMessageConsumer) obj;
            } else {
                JMSException ex = new JMSException("invalid object on event list: " + obj);
                MQeTrace.trace(this, TRACE_INTERNAL_GETCONSUMER_FAILURE, 98304L, ex);

                connection.reportException(ex);
            }
        } else {
            JMSException ex = new JMSException("trying to get an asynchronous event but session list is empty");
            MQeTrace.trace(this, TRACE_INTERNAL_GETCONSUMER_EXCEPTION, 98304L, ex);

            connection.reportException(ex);
        }

        MQeTrace.trace(this, TRACE_INTERNAL_GETCONSUMER_EXIT, 65544L);

        return receiver;
    }

    MQeMessageEvent getNextEvent(MQeMessageConsumer receiver) {
        MQeTrace.trace(this, TRACE_INTERNAL_GETNEXTEVENT_ENTER, 65540L);

        JMSException jex = null;

        Object obj = null;

        // A null here means the session listed this consumer but the consumer has no pending
        // event; that is reported and null is returned.
        MQeMessageEvent nextevent = receiver.getNextAsyncEvent();

        if (nextevent == null) {
            jex = new JMSException("trying to get an asynchronous event but receiver list is empty");
            MQeTrace.trace(this, TRACE_INTERNAL_GETNEXTEVENT_FAILURE, 98304L, jex);

            connection.reportException(jex);
        }

        MQeTrace.trace(this, TRACE_INTERNAL_GETNEXTEVENT_EXIT, 65544L);

        return nextevent;
    }

    MQeMessage getMessage(MQeMessageConsumer receiver, MQeFields fields) {
        MQeTrace.trace(this, TRACE_INTERNAL_GETMSG_ENTER, 65540L);

        MQeMessage message = null;

        try {
        	
        	// The consumer decides the mode; a null result from either call is traced but not
        	// reported, and run then delivers nothing.
        	boolean browseRequired = receiver.isBrowseRequired();
        	
        	if ( browseRequired ) {
        		MQeTrace.trace(this, TRACE_INTERNAL_RUN_BROWSE_MODE, 2162688L);
        		message = receiver.browseAndGetMessage(fields);
        	}
        	else {
            	message = receiver.getMessage(fields);
        	}
        	
            if (message == null) {
                MQeTrace.trace(this, TRACE_INTERNAL_RUN_MODE, 2162688L);
            }
        } catch (JMSException jex) {
            MQeTrace.trace(this, TRACE_INTERNAL_GETMSG_EXCEPTION, 98304L, jex);
            connection.reportException(jex);
        } catch (Exception e) {
            // Non-JMS failures are wrapped, with the cause linked, so the connection's exception
            // path only ever sees JMSException.
            JMSException jex = new JMSException("exception getting message for async listener");
            MQeTrace.trace(this, TRACE_INTERNAL_GETMSG_FAILURE, 98304L, jex, e);
            jex.setLinkedException(e);
            connection.reportException(jex);
        }

        MQeTrace.trace(this, TRACE_INTERNAL_GETMSG_EXIT, 65544L);

        return message;
    }

    void deliverMessage(MessageListener l, MQeMessage message) {
        MQeTrace.trace(this, TRACE_INTERNAL_DELIVERMSG_ENTER, 65540L);

        try {
            // Example with maxRetries 3: onMessage throws twice, so the message is marked
            // redelivered and the third call succeeds with i equal to 3. A limit of zero or less
            // never calls the listener.
            int i = 0;
            int maxRetries = session.getMaxDeliveryAttempts();
            boolean onMessageCompleted = false;

            while (!onMessageCompleted && i < maxRetries) {
                i++;

                try {
                    // perhaps set message as read only here?
                    l.onMessage(message);
                    onMessageCompleted = true;

                    // onMessageCompleted is set before the acknowledgement, so if jmsAcknowledge
                    // throws, the catch marks the message redelivered but the loop still ends
                    // without calling onMessage again.
                    session.jmsAcknowledge();
                } catch (Throwable t) {
                    MQeTrace.trace(this, TRACE_INTERNAL_DELIVERMSG_EXCEPTION, 98304L, new Integer(i), t);

                    // A JMSException thrown here escapes the inner catch and reaches the outer
                    // handler, which ends the retries.
                    message.setJMSRedelivered(true);
                }
            }
        } catch (JMSException jmsex) {
            MQeTrace.trace(this, TRACE_INTERNAL_DELIVERMSG_FAILURE, 98304L, jmsex);
            connection.reportException(jmsex);
        }

        MQeTrace.trace(this, TRACE_INTERNAL_DELIVERMSG_EXIT, 65544L);
    }

    synchronized void waitForEvent() {
        // wait for three possible events :
        // 1) A new async event has arrived
        // 2) The thread has been requested to stop
        // 3) The listener has been removed

        while (session.getNumAsyncListeners() > 0 && !session.isClosed() && (!session.isTransactionActive() || session.getNumAsyncEvents() == 0 || session.isStopped())) {
            try {
                wait();
            } catch (InterruptedException iex) {
            }
        }

        asyncActive = true;
    }
    
    synchronized void notifyListener() {
        // notifyAll is needed because waitForEvent and waitForStop both wait on this same monitor.
        notifyAll();
    }
    
    /**
     * This method is called by a consumer object to wait for the
     * asynchronous deliver to stop. We wait for the call back to
     * return to the large loop in the run method.
     */
    synchronized void waitForStop(MQeMessageConsumer _consumer) {
    	
    	// A request naming another consumer returns at once, while a null consumer always waits
    	// for the current pass to finish.
    	if ( _consumer != null && _consumer != this.receiver ) {
    		// ignore this request - it is for a different consumer
    	}
    	else {
    		while (asyncActive) {
    			try {
    				wait();
    			} catch (InterruptedException iex) {
    			}
    		}
    	}
    }
}

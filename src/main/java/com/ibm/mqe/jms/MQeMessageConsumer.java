package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMessageEvent;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.event.MQeEvent;
import com.ibm.mqe.event.MQeGenericEventListener;
import com.ibm.mqe.mqemqmessage.MQeMQMsgObject;
import com.ibm.mqe.transaction.MQeTransaction;
import com.ibm.mqe.transaction.MQeTransactionLogEntry;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.Topic;

public class MQeMessageConsumer
  implements MessageConsumer, MQeGenericEventListener {

  public static short[] version = { 2, 0, 2, 16 };

  MQeSession session = null;

  String selector = null;
  MQeFields filter = null;
  MQeJMSSQLSelector sqlSelector = null;
  boolean browseRequired = false;
  private boolean closed = false;
  protected Destination destination = null;
  protected MQeQueueManager queueManager = null;
  protected boolean transactionMode = false;
  protected MQeTransaction transaction = null;
  protected String targetQMgrName = null;
  protected String targetQueueName = null;
  /**
   * This is the polling period in milliseconds used by receiveInternal.
   */
  public static final int WAIT_INTERVAL = 1000;
  protected MessageListener listener = null;
  protected Vector messageEvents = new Vector();
  /**
   * These are keys of messages the client-side selector rejected, kept so they are not unwrapped
   * and tested again on every browse.
   */
  protected Hashtable failList = new Hashtable();
  /**
   * These are keys locked during the latest browse, rebuilt on each call to browseAndGetMessage.
   */
  protected Hashtable queueList = new Hashtable();

  MQeMessageConsumer(MQeSession openSession, Destination jmsDestination, String messageSelector)
    throws JMSException {

    MQeTrace.trace(this, (short) - 7751, 65540L);

    /* Ensure the session and destination are valid */
    if ((openSession == null) || (jmsDestination == null)) {
      JMSException jmse = new JMSException("invalid parameters passed to MQeMessageConsumer constructor");
      MQeTrace.trace(this, (short) - 7752, 98304L);
      throw jmse;
    }

    /* The session and destination should be valid from here on. */
    /* Currently only support MQeJMSQueues */
    if (jmsDestination instanceof MQeJMSQueue) {
      queueManager = openSession.getConnection().getQueueManager();
      targetQMgrName = (((MQeJMSQueue) jmsDestination).getMQeQMgrName());
      targetQueueName = (((MQeJMSQueue) jmsDestination).getMQeQueueName());

      session = openSession;
      destination = jmsDestination;
      selector = messageSelector;

      // With SQL allowed, a selector that cannot be expressed as an MQe filter turns on
      // client-side selection by browsing. The simple selector path never browses, and it leaves
      // sqlSelector null.
      if (MQeConnectionFactory.isSQLAllowed()) {
        sqlSelector = new MQeJMSSQLSelector(selector);
        filter = sqlSelector.getMQeFilter();
        if (filter == null) {
          browseRequired = true;
        }
      }
      else {
        filter = MQeJMSSimpleSelector.generateFilter(selector);
      }
      MQeTrace.trace(this, (short) - 7753, 2162688L, selector,
                     new Boolean(browseRequired));

      /* If the destination is a temporary queue add this and the session as users */
      if (jmsDestination instanceof TemporaryQueue) {
        ((MQeTemporaryQueue) jmsDestination).addUser(this);
        ((MQeTemporaryQueue) jmsDestination).addUser(openSession);
      }

      // The transaction mode and transaction are captured once here. Later changes on the session
      // are not seen by this consumer.
      transactionMode = openSession.getTransactionMode();
      transaction = openSession.getTransaction();
    }
    else {
      /* Throw an exception if not an MQeJMSDestination */
      throw new JMSException("unsupported destination");
    }

    MQeTrace.trace(this, ( short )-7754, 65544L);
  }

  /**
   * Get this message consumer's message selector expression.
   * @return This message consumer's message selector expression.
   * @exception JMSException If there is an internal error.
   */
  public String getMessageSelector() throws JMSException {

    MQeTrace.trace(this, ( short )-7755, 1114116L);

    try {
      checkConsumerOpen();
    }
    finally {
      MQeTrace.trace(this, ( short ) -7756, 1114120L);
    }

    return selector;
  }

  /**
   * Get the message consumer's MessageListener.
   * @return The MessageListener for this message consumer.
   * @exception JMSException If there is an internal error.
   */
  public MessageListener getMessageListener() throws JMSException {

    MQeTrace.trace(this, ( short ) -7757, 1114116L);

    try {
      checkConsumerOpen();
      return listener;
    }
    finally {
      MQeTrace.trace(this, ( short ) -7758, 1114120L);
    }
  }

  /**
   * Set the message consumer's MessageListener.
   * @param messageListener The MessageListener for this message consumer.
   * @exception JMSException If there is an internal error.
   */
  public void setMessageListener(MessageListener messageListener)
    throws JMSException {

    MQeTrace.trace(this, ( short ) -7759, 1114116L);

    /* check the open state under the session state lock */
    synchronized (session.getStateLock()) {
      checkConsumerOpen();
    }

    try {
      /* A message listener can only be set on a queue */
      if (destination instanceof Queue) {
        String qmgrName = null;

        /* A listener can only be set on a local queue */
        try {
          qmgrName = queueManager.getName();
        }
        catch (Exception e) {
          JMSException jmse = new JMSException("Exception getting local queue manager name");
          MQeTrace.trace(this, ( short ) -7760, 98304L, jmse, e);
          jmse.setLinkedException(e);
          throw jmse;
        }

        // A null targetQMgrName is accepted as the local queue manager.
        if ((targetQMgrName != null) && !(targetQMgrName.equals(qmgrName))) {
          JMSException jmse = new JMSException("Cannot set a listener on a non-local queue");
          MQeTrace.trace(this, ( short ) -7761, 98304L, jmse);
          throw jmse;
        }

        /* Dealing with removing a listener */
        if (messageListener == null) {
          removeListener();
        }
        else {
          addListener(messageListener);
        }
      }
      else if (destination instanceof Topic) {
      }
    }
    finally {
      MQeTrace.trace(this, ( short ) -7762, 1114120L);
    }
  }

  /**
   * Receive the next message produced for this message consumer.
   * This call blocks forever until a message is received.
   * @return The next message produced for this message consumer,
   *	     or null if this message consumer is concurrently closed.
   * @exception JMSException If there is an internal error.
   * @see MessageConsumer#receive()
   */
  public Message receive() throws JMSException {

    MQeTrace.trace(this, ( short ) -7763, 1114116L);

    try {
      return receiveInternal(0);
    }
    finally {
      MQeTrace.trace(this, ( short ) -7764, 1114120L);
    }
  }

  /**
   * Receive the next message produced for this message consumer.
   * This call blocks until either a message is received or the 
   * specified timeout expires.
   * @param timeout Timeout in milliseconds.  Must be >= 0.
   * @return The next message produced for this message consumer, 
   *	     or null if the timeout expires or the message consumer is 
   *	     concurrently closed.
   * @exception JMSException If there is an internal error.
   */
  public Message receive(long timeout) throws JMSException {

    MQeTrace.trace(this, ( short ) -7765, 1114116L);

    try {
      if (timeout < 0) {
        JMSException jmse = new JMSException("invalid timeout value on receive(timeout): " + timeout);

        MQeTrace.trace(this, ( short ) -7766, 98304L, jmse);
        throw jmse;
      }

      return receiveInternal(timeout);
    }
    finally {
      MQeTrace.trace(this, ( short ) -7767, 1114120L);
    }
  }

  /**
   * Receive the next message produced for this message consumer.
   * Will not block and will return null immediately if there
   * is no message ready for delivery.
   * @return The next message produced for this message consumer,
   *	     or null if this message consumer is concurrently closed.
   * @exception JMSException If there is an internal error.
   */
  public Message receiveNoWait() throws JMSException {

    MQeTrace.trace(this, ( short ) -7768, 1114116L);

    try {
      return receiveInternal(-1L);
    }
    finally {
      MQeTrace.trace(this, ( short ) -7769, 1114120L);
    }
  }

  /**
   * Close this message consumer and free any associated resources.
   * This message consumer will not accept any new messages once it is
   * closed.
   * @exception JMSException If there is an internal error.
   */
  public void close() throws JMSException {

    MQeTrace.trace(this, ( short ) -7770, 1114116L);

    // The MQe listener is removed before the consumer is marked closed. The wait on the session's
    // async thread runs only when a listener was set.
    if (listener != null) {
      removeListener();
      session.waitForAsyncThread(this);
    }

    /* remove consumer from list of users of destination if temporary queue */
    if (destination instanceof TemporaryQueue) {
      ((MQeTemporaryQueue) destination).removeUser(this);
    }

    // Once this is set, every public method except close and toString throws
    // IllegalStateException. A pending receive returns null at its next poll.
    closed = true;

    MQeTrace.trace(this, ( short ) -7771, 1114120L);
  }

  /*
   * Return true if consumer or session are in closed state.
   */
  boolean isClosed() {

    // The consumer also counts as closed when its session is closed, even if close() was never
    // called.
    boolean isClosed = (closed || ((session != null) && session.isClosed()));

    MQeTrace.trace(this, ( short ) -7772, 3211264L, new Boolean(isClosed));

    return isClosed;
  }

  /*
   * Check whether message consumer is closed.
   */
  void checkConsumerOpen() throws JMSException {

    MQeTrace.trace(this, ( short ) -7773, 1114120L);

    if (isClosed()) {
      javax.jms.IllegalStateException jmsse = new javax.jms.IllegalStateException("MessageConsumer is closed");
      MQeTrace.trace(this, ( short ) -7774, 98304L, jmsse);
      throw jmsse;
    }

    MQeTrace.trace(this, ( short )-7775, 1114120L);
  }

  /*
   * Receive the next message produced for this message consumer.
   * A negative timeout means no wait, zero means wait forever.
   */
  protected synchronized Message receiveInternal(long timeout) throws JMSException {

    MQeTrace.trace(this, ( short ) -7776, 65540L);

    checkConsumerOpen();

    session.checkAsyncForReceive();

    try {
      MQeMessage msg = null;

      /* Only look for a message if the session is not stopped. */
      if (!session.isStopped()) {

        MQeTrace.trace(this, ( short ) -7777, 2162688L);

        if (browseRequired)
          msg = browseAndGetMessage(null);
        else
          msg = getMessage(filter);
      }

      if (msg != null) {
        MQeTrace.trace(this, ( short ) -7778, 2162688L);
        /* Trigger an "auto acknowledge" if this is the right mode */
        session.jmsAcknowledge();
        return msg;
      }

      /* If no message found on queue then wait here until the specified
       * period before returning without a message. 
       */

      if (timeout < 0)
      {
        MQeTrace.trace(this, ( short ) -7779, 2162688L);
        return null;
      }

      /* Check whether we are waiting forever. */
      boolean waitForEver = (timeout == 0);

      /* 
       * Poll the queue at intervals until a message arrives or the
       * timeout expires.
       */
      int sleepTime = 0;

      MQeTrace.trace(this, ( short ) -7780, 2162688L);
      // The loop polls rather than blocks. Each pass sleeps at most WAIT_INTERVAL and then tries
      // the queue again. For example, timeout 2500 sleeps 1000, 1000 and then 500, with a look at
      // the queue after each sleep, and stops once timeout reaches 0.
      do {
        /* Determine if we intend to sleep longer than the interval */
        if (waitForEver || (timeout >= WAIT_INTERVAL))
          sleepTime = WAIT_INTERVAL;
        else
          sleepTime = (int) timeout;

        /* Sleep the thread for the required interval */
        try {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException ie) {
          // An interrupt ends the wait, and the thread keeps its interrupt status.
          Thread.currentThread().interrupt();
          break;
        }

        /* if consumer has been closed then stopping waiting and return null */
        if (isClosed()) {
          MQeTrace.trace(this, ( short ) -7781, 2162688L);
          break;
        }

        /* Take a look at the queue to see if there is a message waiting. */
        if (!session.isStopped() || session.onAsyncThread()) {
          MQeTrace.trace(this, ( short ) -7782, 2162688L);

          if (browseRequired)
            msg = browseAndGetMessage(null);
          else
            msg = getMessage(filter);
        }
        else {
          MQeTrace.trace(this, ( short ) -7783, 2162688L);
        }

        /* Take the time interval away from the period to be waited for */
        if (waitForEver == false) {
          // For waitForEver, timeout stays 0 and is never counted down, so only a message, a
          // close or an interrupt ends the loop.
          timeout -= sleepTime;
        }
      } while ((msg == null) &&
               (waitForEver || (timeout > 0)));

      MQeTrace.trace(this, ( short ) -7784, 2162688L);

      // Only acknowledge if message found
      if (msg != null) {
        session.jmsAcknowledge();
      }

      return msg;
    }
    /* Catch any unexpected exception and throw as JMSException */
    catch (Exception e) {
      // A JMSException is rethrown unchanged. Any other exception is wrapped, with the cause
      // linked.
      if (e instanceof JMSException) {
        JMSException jmse = (JMSException) e;
        MQeTrace.trace(this, ( short ) -7785, 98304L, jmse);
        throw jmse;
      }
      else {
        JMSException jmse = new JMSException("exception receiving message");
        MQeTrace.trace(this, ( short ) -7786, 98304L, jmse, e);
        jmse.setLinkedException(e);
        throw jmse;
      }
    }
    finally {
      MQeTrace.trace(this, ( short ) -7787, 65544L);
    }
  }

  /**
   * Gets a message from the MQe queue using the transaction
   * interface with the filter if one specified.
   */
  protected MQeMessage getMessage(MQeFields filter)
    throws Exception {

    MQeTrace.trace(this, ( short ) -7788, 65540L);

    MQeMsgObject mqeMsg = null;
    MQeMessage msg = null;

    /* get the oldest message on the queue that matches the filter */

    mqeMsg = transaction.getMessage(targetQMgrName, targetQueueName, filter);
    
    // When the queue has no matching message, mqeMsg is null and null is returned.
    msg = unwrapMessage(mqeMsg);

    MQeTrace.trace(this, ( short ) -7789, 65544L);

    return msg;
  }

  /*
    * Gets a message from the MQe queue where filtering is done in the
    * JMS client.  The method browses the queue, skips messages that are
    * in the fail list and calls isSelected on the others.  Messages that
    * are not selected are added to the fail list.
    *
    * The method removes all entries from the fail list that are not also part
    * of the most recent browse so as to keep the list short.
    */
  protected MQeMessage browseAndGetMessage(MQeFields filterWraper)
    throws Exception {

    MQeTrace.trace(this, ( short ) -7790, 65540L);

    /* the MQe message got from the queue */
    MQeMsgObject mqeMsg = null;

    /* the selected JMS message */
    MQeMessage msg = null;

    MQeEnumeration browser = queueManager.browseMessages(targetQMgrName, targetQueueName, filterWraper,
      null, true);

    // empty down the list of entries found in queue browse
    queueList.clear();

    boolean foundMessage = false;

    while (!foundMessage && browser.hasMoreElements()) {
      /* get object on queue */
      MQeFields key = (MQeFields) browser.nextElement();

      // A message already rejected is not locked and given back again: each give-back raises its
      // redelivery count and fires a new event, which would bring the listener straight back.
      if (failList.containsKey(key)) {
        queueList.put(key, new Long(key.hashCode()));
        continue;
      }

      /* unique id used to lock the message */
      long confirmId = MQe.uniqueValue();

      /* Get the object under an MQe lock */
      try {
        // The lock is tied to confirmId, a fresh value on each pass, so the later undo or
        // logMessage acts on exactly this message.
        mqeMsg = queueManager.getMessage(targetQMgrName, targetQueueName, key, null,
                                         confirmId);
      }
      catch (MQeException getException) {

        /* Error code 6 skips the message, all others are propagated
         * to the application */
        if (getException.code() == 6) {
          mqeMsg = null;
        }
        else {
          throw getException;
        }
      }

      if (mqeMsg != null) {

        // Update q browse list
        queueList.put(key, new Long(key.hashCode()));

        // if the bad message list doesn't contain this message
        // try and use it
        if (!failList.containsKey(key)) {
          
          MQeMessage candidate = null;
          boolean selected = false;
          try {
            candidate = unwrapMessage(mqeMsg);
            selected = sqlSelector.isSelected(candidate);
          }
          catch (Exception e) {
            // A message that cannot be read or tested is given back and kept on the fail list.
            failList.put(key, new Long(key.hashCode()));
            queueManager.undo(targetQMgrName, targetQueueName, confirmId);
            throw e;
          }

          /* client side selection */
          if (selected) {
            msg = candidate;
            // Log the locked message with the transaction.
            transaction.logMessage(targetQMgrName, targetQueueName, key, confirmId,
                                   MQeTransactionLogEntry.GET_MESSAGE);

            foundMessage = true;

            MQeTrace.trace(this, ( short ) -7791, 2162688L, key);
          }
          else {
            // put message on bad list
            failList.put(key, new Long(key.hashCode()));
          }

        }
        // This runs for a rejected message, so every lock taken in this pass is released except
        // the one for the selected message.
        if (!foundMessage) {
          // didn't use the message so put it back
          queueManager.undo(targetQMgrName, targetQueueName, confirmId);
        }
      }
    }

    // Tidy up the failed messages list
    Enumeration keys = failList.keys();

    // Fail-list entries not seen in this browse are dropped. The browse stops at the first
    // selected message, so rejected keys further down the queue are also dropped and get tested
    // again on a later call.
    while (keys.hasMoreElements()) {
      MQeFields key = (MQeFields) keys.nextElement();
      if (!queueList.containsKey(key)) {
        // Entry is not referenced in the most recent browse.
        // remove it
        failList.remove(key);
      }
    }

    MQeTrace.trace(this, ( short ) -7792, 65544L);

    return msg;
  }


/*
 *  Method restores a JMS message
 * 
 */
  protected MQeMessage unwrapMessage(MQeMsgObject mqeMsg) throws Exception{

      MQeTrace.trace(this, ( short ) -7793, 65540L);

      MQeMessage msg = null;

      if (mqeMsg != null) {
        // Messages in MQ native format go through the MQ wrapper. All others are converted as MQe
        // JMS messages.
        if (mqeMsg instanceof MQeMQMsgObject) {
          msg = MQeJMSMQMsgWrapper.unwrapMQNative((MQeMQMsgObject) mqeMsg);
        }
        else {
          // Turn an MQe message object into a JMS message
          msg = MQeJMSMsgWrapper.toJMSMessage(mqeMsg);
        }
                  
        msg.setJMSDestination(destination);
  
/* associate session with messages so they can have acknowledge messages
 * called */
        msg.setSession(session);
          
        // A received message is read-only until cleared, as JMS requires.
        msg._setReadOnly();
      }
      
      MQeTrace.trace(this, ( short ) -7794, 65544L);

      return msg;
  }

  /**
   * Notifies this consumer object of an event occurrence.  If an MQeMsgObject
   * matching the one of the message selectors has been added to the queue,
   * this method will be called.
   *
   * @param evt The MQeMsgEvent raised by the queue manager.
   *
   * @see com.ibm.mqe.event.MQeGenericEventListener#eventOccured
   */
  public void eventOccured(MQeEvent evt)
  {
    MQeTrace.trace(this, ( short )-7795, 65540L);

    MQeTrace.trace(this, ( short ) -7796, 2162688L, targetQueueName);

    if (evt instanceof MQeMessageEvent)
    {
      // Events are queued in arrival order, and the session is told this consumer has work.
      // getNextAsyncEvent removes them first-in, first-out.
      messageEvents.addElement((MQeMessageEvent) evt);
      session.addEvent(this);
    }
    else
    {
      MQeTrace.trace(this, ( short ) -7797, 65538L, evt);
    }

    MQeTrace.trace(this, ( short ) -7798, 65544L);
  }

  /**
   * Returns an MQeMsgEvent if any messages are waiting to be delivered,
   * otherwise returns null.
   *
   * @return An MQeMessageEvent object to be delivered or null.
   */
  protected MQeMessageEvent getNextAsyncEvent()
  {
    MQeTrace.trace(this, ( short )-7799, 65540L);

    MQeMessageEvent evt = null;

    if (messageEvents.size() > 0) {
      // Only the head of the queue is taken. A non-event entry is consumed and yields null.
      Object obj = messageEvents.elementAt(0);
      messageEvents.removeElementAt(0);
      if (obj instanceof MQeMessageEvent)
      {
        evt = (MQeMessageEvent) obj;
      }
    }

    MQeTrace.trace(this, ( short ) -7800, 65544L);

    return evt;
  }

  /**
   * Stores the supplied MessageListener and registers this consumer as an
   * MQe listener on the queue.
   */
  protected void addListener(MessageListener ml)
    throws JMSException
  {
    MQeTrace.trace(this, ( short ) -7801, 65540L);

    // A listener is already registered with the queue manager, so only the callback is replaced
    // and there is no second registration.
    if (listener != null)
    {
      this.listener = ml;
      MQeTrace.trace(this, ( short )-7802, 2162688L, targetQueueName);
    }
    else
    {
      this.listener = ml;

      try
      {
        MQeFields options = new MQeFields();
        // FireHistoric asks for events for messages already on the queue, not only for new
        // arrivals.
        options.putBoolean("FireHistoric", true);
        queueManager.addEventListener(this, targetQueueName, options);
        MQeTrace.trace(this, ( short ) -7803, 2162688L, targetQueueName);

        session.listenerAdded();
      }
      catch (Exception e)
      {
        /* We failed to add an event listener, so reset listener as null */
        this.listener = null;

        JMSException jmse = new JMSException("Exception adding listener to MQe queue");
        MQeTrace.trace(this, ( short ) -7804, 98304L, jmse, e);
        jmse.setLinkedException(e);
        throw jmse;
      }
    }

    MQeTrace.trace(this, ( short ) -7805, 65544L);
  }

  /**
   * Removes this consumer as an MQe listener on the queue.
   */
  protected void removeListener()
    throws JMSException
  {
    MQeTrace.trace(this, ( short )-7806, 65540L);

    if (listener == null)
    {
      /* No-op trying to remove a null listener */
      MQeTrace.trace(this, ( short ) -7807, 2162688L, targetQueueName);
    }
    else
    {
      try
      {
        queueManager.removeGenericEventListener(this, targetQueueName);
        // The listener is cleared only after the queue manager has removed the registration. If
        // removal fails, the listener stays set.
        this.listener = null;

        MQeTrace.trace(this, ( short ) -7808, 2162688L, targetQueueName);

        session.listenerRemoved();
      }
      catch (Exception e)
      {
        JMSException jmse = new JMSException("Exception removing listener from MQe queue");
        MQeTrace.trace(this, ( short ) -7809, 98304L, targetQueueName);
        jmse.setLinkedException(e);
        throw jmse;
      }
    }

    MQeTrace.trace(this, ( short ) -7810, 65544L);
  }

  /**
   * Return the MessageListener set on this consumer.
   *
   * @return The MessageListener or null
   */
   protected MessageListener getListener() {
     MQeTrace.trace(this, ( short ) -7811, 65540L);

    return listener;
  }

/**
 * Returns whether client side selection by browsing the queue is needed.
 * @return boolean
 */
protected boolean isBrowseRequired() {
	return browseRequired;
}
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Class       : " + getClass().getName() + "\n");
    buffer.append("Destination : " + destination + "\n");
    buffer.append("Selector    : " + selector + "\n");
    buffer.append("isClosed    : " + closed + "\n");
    return buffer.toString();
  }
}

package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.mqemqmessage.MQeMQMsgObject;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.JMSException;

/**
 * Class for encapsulating a JMS QueueBrowser enumeration.
 * 
 * When a JMS QueueBrowser is created for a queue, a JMS enumeration is
 * created over the queue. The enumeration can be filtered either with an
 * MQeFields filter or with an MQeJMSSQLSelector, in which case MQe JMS
 * applies the selection to the enumerated messages itself.
 * 
 * 
 */
class MQeJMSEnumeration implements Enumeration {
	/**
	 * The MQe version for this module (major, minor, service, release).
	 */
	public static short[] version = {2, 0, 2, 16};
	
	/** The JMS Queue associated with this enumeration */
	private MQeJMSQueue queue = null;
	
	/** The JMS Connection associated with this enumeration */
	private MQeConnection connection = null;	
	
	/** The MQe Queue Manager associated with this enumeration */
	private MQeQueueManager queueManager = null;
	
	/** The MQe queue manager name */
	private String targetQMgrName = null;
	
	/** The MQe queue name */
	private String targetQueueName = null;
	
	/** The MQe enumeration used to implement this enumeration */
	private MQeEnumeration mqeEnumeration = null;
	
	/** The next message that this enumeration will return */
	private MQeMessage nextMessage = null;
	
	
	/**
	 * Constructor for the MQe enumerator. An MQe queue manager is used 
	 * to enumerate the messages on the MQe queue.
	 * 
	 * 
	 * @param sess	the session associated with this enumeration
	 * @param queue	the queue that the enumeration will be over	
	 * @param filter the MQeFields or MQeJMSSQLSelector filter for the
	 *               enumerated messages, or null for all messages
	 * @exception JMSException
	 * @see com.ibm.mqe.jms.MQeJMSSQLSelector
	 * @see com.ibm.mqe.MQeFields
	 */
	MQeJMSEnumeration(MQeSession sess, MQeJMSQueue queue, Object filter) 
		throws JMSException {
	
		MQeTrace.trace(this, (short) -6901, 1114116L);
	
		this.queue = queue;
		// Browsing goes through the connection's queue manager; the destination's names are passed
		// on to select the target queue.
		this.connection = sess.getConnection();
		this.queueManager = connection.getQueueManager();
		
		this.targetQMgrName = queue.getMQeQMgrName();
		this.targetQueueName = queue.getMQeQueueName();
		
		// A null filter becomes an empty MQeFields and takes the MQeFields path, browsing every
		// message.
		if (filter == null) {
			filter = new MQeFields();
		}
		
		if (filter instanceof MQeFields) {
			MQeTrace.trace(this, (short) -6902, 2162688L);
			try {
				
				mqeEnumeration = queueManager.browseMessages(targetQMgrName,
						targetQueueName, (MQeFields)filter, null, true);	
				
			} catch (Exception ex) {
				JMSException jmsEx = new JMSException(
						new StringBuffer("exception getting MQe Enumeration for ").append( //$NON-NLS-1$
						targetQMgrName).append("/").append( //$NON-NLS-1$
						targetQueueName).toString()); 
				MQeTrace.trace(this, (short) -6903, 98304L, jmsEx, ex);
				jmsEx.setLinkedException(ex);
				throw jmsEx;
			}
		} else if (filter instanceof MQeJMSSQLSelector) {
			MQeTrace.trace(this, (short) -6904, 2162688L);
			Vector messages = new Vector();
			MQeEnumeration enumeration = null;
			
			MQeJMSSQLSelector sqlFilter = (MQeJMSSQLSelector) filter;
			
			try {
				
				/* lock all the messages in the queue and get an enumerator*/
				long uniqueValue = MQe.uniqueValue();
				// For a selector, every message on the queue is browsed and locked under a fresh
				// unique value. Each one is tested here and unlocked again straight away.
				enumeration = queueManager.browseMessagesAndLock(targetQMgrName,
						targetQueueName, null, null, uniqueValue, 
						false);
				long lockId = enumeration.getLockId();
				// A message that cannot be unwrapped or tested ends the selection, but the loop
				// still unlocks it and every later message before the failure is thrown.
				Exception failure = null;
								
				while (enumeration.hasMoreElements()) {
					MQeMsgObject msg = (MQeMsgObject) enumeration.nextElement();
					MQeFields msgUID = msg.getMsgUIDFields();
					
					// The same UID fields object gets the lock id, is kept if the message matches,
					// and is passed to unlockMessage.
					msgUID.putLong("\u00b8", lockId);
					
					 // Only the UID fields of matching messages are kept, not the messages. Each
					 // match is read again by UID when iterated, so one removed in the meantime is
					 // found missing in getMessage and skipped.
					try {
					 if(failure == null && sqlFilter.isSelected(unwrapMessage(msg))) {
						 messages.addElement(msgUID);
					 }
					} catch (Exception ex) {
						failure = ex;
					}
					 
					// Each message is unlocked as soon as it has been tested, whether it matched
					// or not.
					queueManager.unlockMessage(targetQMgrName, targetQueueName,
							msgUID);
				}
				if (failure != null) {
					throw failure;
				}
				
			} catch (Exception ex) {
				JMSException jmsEx = new JMSException(
					"failed to create MQe enumeration"); //$NON-NLS-1$
				MQeTrace.trace(this, (short) -6905, 98304L, jmsEx, ex);
				jmsEx.setLinkedException(ex);
				throw jmsEx;			
			}
			
			/* 
			 * The selector enumerator only contains the UIDs of messages that
			 * match the filter. 
			 */
			this.mqeEnumeration = new MQeEnumeration(messages.elements());		
		} else {			
			// Any filter other than MQeFields or MQeJMSSQLSelector is rejected.
			JMSException jmsEx = new JMSException("invalid filter class, " //$NON-NLS-1$ 
									+ filter.getClass().getName());
			MQeTrace.trace(this, (short) -6906, 98304L, jmsEx);
			throw jmsEx;
		}
		
		MQeTrace.trace(this, (short) -6907, 65544L);
	}
	
	
	/**
	 * Tests if this enumeration contains more elements. 
	 * <P>
	 * @return  if there are more elements to enumerate <code>true</code>
	 *          is returned, otherwise <code>false</code> is returned.
	 */
	public boolean hasMoreElements() {
		MQeTrace.trace(this, (short) -6908, 1114116L);	
		boolean hasMoreElems = true;
		
		/* try to get the next message */
		if(nextMessage == null) {
			// The fetched message is cached so the following nextElement returns it; repeated
			// hasMoreElements calls consume nothing.
			nextMessage = getNextMessage();
		}
		
		/* 
		 * if the next message is null then there are no more messages
		 * to enumerate.
		 */
		if (nextMessage == null) {
			hasMoreElems = false;
		} else {
			hasMoreElems = true;
		}
		
		MQeTrace.trace(this, (short) -6909, 3211264L, new Boolean(hasMoreElems));
		MQeTrace.trace(this, (short) -6910, 1114120L);
		
		return hasMoreElems;
	}
	
	
	/**
	 * Returns the next element of this enumeration if this enumeration has more 
	 * elements.
	 * <P>
	 * @return  		 the next MQeMessage object in the enumeration
	 * @exception NoSuchElementException  if no more elements exist.
	 */
	public Object nextElement() {
		MQeTrace.trace(this, (short) -6911, 1114116L);
		
		/*
		  Fetch the next message unless hasMoreElements() 
		  has already done so.
		*/
		if (nextMessage == null) {
			nextMessage = getNextMessage();
		}
			
		/* If still null then throw a NoSuchElementException.
		 */
		if (nextMessage == null) {
			NoSuchElementException ex = new NoSuchElementException();
			MQeTrace.trace(this, (short) -6912, 98304L, ex);
			throw ex;
		}
		
		MQeMessage retMessage = nextMessage;
		// Clearing the cache makes the next call fetch a new message.
		this.nextMessage = null;
		
		MQeTrace.trace(this, (short) -6913, 1114120L);
		
		return retMessage;
	}
	
	
	/**
	 * Returns the next element of this enumeration if this 
	 * enumeration has more elements, otherwise null. 
	 * <P>
	 * @return  		 the next MQeMessage object in the 
	 *                     enumeration
	 */
	MQeMessage getNextMessage() {
			
		MQeTrace.trace(this, (short) -6914, 65540L);
		MQeMessage retMsg = null;
		
		if(nextMessage != null) {
			retMsg = nextMessage;
			nextMessage = null;
		} else {
			// A message that fails to load is reported through the connection and skipped, so one
			// bad message does not end the enumeration. The loop stops only at a loaded message or
			// the end.
			while (retMsg == null && this.mqeEnumeration.hasMoreElements()) {
				try {
					/* get the MQe fields for the next message */
					MQeFields nextMessageFields = 
						(MQeFields) mqeEnumeration.nextElement();
						
					/* get the MQe message for these fields */
					retMsg = getMessage(nextMessageFields);
				} catch(JMSException jmsEx) {
					MQeTrace.trace(this, (short) -6915, 98304L, jmsEx);
					connection.reportException(jmsEx);
				} catch (Exception e) {
					JMSException jmsException = new JMSException(
						"exception getting MQe message for Enumeration"); //$NON-NLS-1$
					MQeTrace.trace(this, (short) -6916, 98304L,
						jmsException, e);
					jmsException.setLinkedException(e);
					connection.reportException(jmsException);
				}
			}
		}
		if (retMsg != null) {
			MQeTrace.trace(this, (short) -6917, 2162688L);		
		} else {
			MQeTrace.trace(this, (short) -6918, 2162688L);
		}
		
		MQeTrace.trace(this, (short) -6919, 65544L);
		
		return retMsg;
	}
	
	
	/**
	 * Returns the message associated with these message fields. 
	 * <P>
	 * @param fields	the MQe message fields for the message
	 * @return  		 the MQe message for these fields, or null if none
	 *                   was found
	 */
	MQeMessage getMessage(MQeFields fields) throws Exception {
		MQeTrace.trace(this, (short) -6920, 65540L);
			
		MQeMsgObject mqeMsg = null;
		MQeMessage retMsg = null;
		
		/* browse for the message matching these fields */
		MQeEnumeration srchEnum = queueManager
		    .browseMessages(targetQMgrName, targetQueueName, fields, null, false);

		/* get the MQe msg for the next element in the enumeration */
		try {
			// No element means no message matched these fields, for example because it was removed
			// after the enumeration was built; null is returned.
			mqeMsg = (MQeMsgObject) srchEnum.nextElement();
		} catch (NoSuchElementException ex) {
			MQeTrace.trace(this, (short) -6921, 98304L, ex);
		}
		
		/* If the message is found then convert it to a JMS message */
		if (mqeMsg != null) {
			retMsg = unwrapMessage(mqeMsg);
		}
		
		if (retMsg != null) {
			MQeTrace.trace(this, (short) -6922, 2162688L);
		} else {
			MQeTrace.trace(this, (short) -6923, 2162688L);		
		}
		
		MQeTrace.trace(this, (short) -6924, 65544L);	
		
		return retMsg;
	}
	
	
	/**
	 *  Convert the JMSMessage wrapped in the MQe message object into 
	 *  the correct MQe JMS message type.
	 *  The destination and the receive timestamp are also set for the message.
	 *  <P>
	 * @param mqeMsg MQeMessage	the MQe message wrapping the JMS 
	 *                             message.
	 * @return MQeJMSMessage	the correct MQe JMS message that 
	 *                             the MQe message wraps.
	 */
	MQeMessage unwrapMessage(MQeMsgObject mqeMsg) throws Exception {
		MQeTrace.trace(this, (short) -6925, 65540L);
		
		MQeMessage msg = null;
		
		if (mqeMsg != null) {
			//determine if the message is a native MQseries or not and
			//unwrap it accordingly
			if (mqeMsg instanceof MQeMQMsgObject) {
				// Native WMQ messages are rebuilt from their MQMD and payload; all others are
				// unwrapped as MQe JMS messages.
				msg = MQeJMSMQMsgWrapper.unwrapMQNative(
						(MQeMQMsgObject)mqeMsg);
			} else {
				msg = MQeJMSMsgWrapper.toJMSMessage(mqeMsg);
			}
		
			/* 
			 * Set the correct JMSDestination for the message according
			 * to this enumerator queue.
			 */
			msg.setJMSDestination(queue);
		
			/* 
			 * Set the new timestamp AFTER all the other property setting has 
			 * been done
			 */
			msg._setReadWrite();
			// A received message is read-only, so it is made writable only to stamp
			// JMSXRcvTimestamp with the browse time, then locked again.
			msg.setLongProperty("JMSXRcvTimestamp", //$NON-NLS-1$
				System.currentTimeMillis());
		
			msg._setReadOnly();
		}
		
		MQeTrace.trace(this, (short) -6926, 65544L);
		
		return msg;
	}
	
	
}

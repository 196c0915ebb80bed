package com.ibm.mqe.jms;

import com.ibm.mqe.mqemqmessage.MQeMQMsgObject;

import java.util.Calendar;
import java.util.Date;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 *  Class MQeJMSMQMsgWrapper encoded with the functionality that translates
 *  MQe JMSMessages to WMQ native messages<P>
 *  <p>
 *
 */
public class MQeJMSMQMsgWrapper {
	
	/**
	 * The MQe version for this module (major, minor, service, release).
	 */
	public static short[] version = {2, 0, 2, 16};
	
	/** the MQMD persistence value for non persistent messages  */
	private static final int		MQ_NON_PERSISTENT = 0;
	
	/** MQe mqMsgObject message format for a String */
	private static final String	MQFMT_STRING = "MQSTR   "; //$NON-NLS-1$
	
	/** MQe mqMsgObject message format for none */
	private static final String	MQFMT_NONE = "        "; //$NON-NLS-1$
	
	/** a byte array consisting of bytes 0x0 */
	private static final byte[] MQ_NONE = {0x0, 0x0, 0x0, 0x0, 
		0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
		0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};	
	
	/** the default MQMD version */
	private static final int		MQMD_VERSION = 1;
	
	/** the Datagram MQMD message type */
	private static final int		MQTYPE_DATAGRAM = 8;
	
	/** the Reply MQMD message type */
	private static final int		MQTYPE_REPLY = 2;
	
	/** the Request MQMD message type */
	private static final int		MQTYPE_REQUEST = 1;
	
	/** the MQMD char set */
	private static final int 	MQMD_CHARSET = 0; 
	
	/** the value for unlimited expiry */
	private static final int		MQEI_UNLIMITED = -1;
	
	
	/****
	 *  Converts a JMS Message into a WebSphere MQ Message Object,
	 *  which wraps the payload and the WMQ MQMD header information.<BR>
	 *  If the message type is neither of the specified types, a JMS
	 *  Exception is thrown with the type of message that failed.
	 * 
	 * @param jmsMessage	a MQeJMSMessage or JMS Message.
	 * @return MQeMQMsgObject	the MQe MQ Message Object.
	 * @exception Exception 
	 *  
	 **/
	public static MQeMQMsgObject wrapMQNative(Message jmsMessage) 
		throws Exception {
		
		MQeMessage me = null;
		
		if (jmsMessage instanceof MQeMessage) {
			me = (MQeMessage) jmsMessage;
		} else {
			// Messages from other JMS providers are converted to an MQe message first so the type
			// checks below apply.
			me = MQeJMSMsgConverters.convertAlienMessage(jmsMessage);
		}
		
		MQeMQMsgObject mqMsgObj = generateMQMD(me);
		
		/*character set */
		mqMsgObj.setCharacterSet(MQMD_CHARSET);
		
		// Text, map and stream messages all go out in string format; map and stream bodies are
		// first converted to XML.
		if(me instanceof MQeTextMessage) {
			mqMsgObj.setFormat(MQFMT_STRING);
			mqMsgObj.setData(me._exportBody());
		} else if (me instanceof MQeMapMessage) {
			mqMsgObj.setFormat(MQFMT_STRING);
		    mqMsgObj.setData(MQeJMSMsgConverters.convertMapBodyToXML(
		    						me._exportBody()));
		} else if (me instanceof MQeStreamMessage) {
			mqMsgObj.setFormat(MQFMT_STRING);
		    mqMsgObj.setData(MQeJMSMsgConverters.convertStreamBodyToXML(
		    						me._exportBody()));
		} else if (me instanceof MQeObjectMessage ||
				   me instanceof MQeBytesMessage) {
			mqMsgObj.setFormat(MQFMT_NONE);
			mqMsgObj.setData(me._exportBody());
		} else if (me instanceof MQeNullMessage) {
			// A null message carries an empty payload.
			mqMsgObj.setFormat(MQFMT_NONE);
			mqMsgObj.setData(new byte[0]);
		} else {
			throw new JMSException("Unknown message implementation: " +
				me.getClass());
		}
		
		return mqMsgObj;
	}
	
	
	/****
	 *  Converts a WebSphere MQ Message Object into a JMS Message. 
	 *  The MQ Message Header is decoded into the appropriate JMS
	 *  Message header fields
	 *  <p>
	 * @param mqMsg the WebSphere MQ Message Object to convert
	 * @exception Exception 
	 * @return MQeMessage	the JMS message.
	 **/
	public static MQeMessage unwrapMQNative(MQeMQMsgObject mqMsg) 
		throws Exception {
		
		MQeMessage me = null;
		
		// Only the string format decodes as text; every other format becomes a bytes message. So
		// map and stream messages sent as XML come back as text messages, and object messages come
		// back as bytes.
		if (MQFMT_STRING.equals(mqMsg.getFormat())) {
			me = new MQeTextMessage();
			((MQeTextMessage) me)._importBody(mqMsg.getData());
		} else {
			me = new MQeBytesMessage();
			((MQeBytesMessage) me)._importBody(mqMsg.getData());
		}
		
		return decodeMQMD(mqMsg, me);
	}
	
	
	/****
	 *  Translates a MQeJMSMessage into a WebSphere MQ Message Object header. 
	 * 
	 * @param jmsMessage the JMS message whose headers are mapped
	 * @exception Exception
	 * @return MQeMQMsgObject     the designated MQMsg Object 
	 **/
	private static MQeMQMsgObject generateMQMD(MQeMessage jmsMessage) 
		throws Exception {
		
		MQeMQMsgObject mqMsgObj = new MQeMQMsgObject();
		
		/* persistence */
		if (jmsMessage.getJMSDeliveryMode() == DeliveryMode.NON_PERSISTENT) {
			// Only non-persistent is set; otherwise the persistence the new object starts with is
			// kept.
			mqMsgObj.setPersistence(MQ_NON_PERSISTENT);
		}
		
		/* msg id (if set, could be null from aliens) */
		if (jmsMessage._getJMSMessageIDAsBytes() != null) {
			mqMsgObj.setMessageId(jmsMessage._getJMSMessageIDAsBytes());
		} else {
			// A missing message or correlation id is filled with MQ_NONE rather than left null.
			mqMsgObj.setMessageId(MQ_NONE);
		}
		
		/* timestamp */
		Calendar cal = Calendar.getInstance();
		// The put date comes from the new object's own timestamp, not from JMSTimestamp.
		cal.setTime(new Date(mqMsgObj.getTimeStamp()));
		mqMsgObj.setPutDateTime(cal);
		
		/* correlation id (if set, could be null from aliens) */
		if (jmsMessage.getJMSCorrelationIDAsBytes() != null) {
			mqMsgObj.setCorrelationId(
				jmsMessage.getJMSCorrelationIDAsBytes());
		} else {
			mqMsgObj.setCorrelationId(MQ_NONE);
		}
		
		/* message type */
		Destination replyTo = jmsMessage.getJMSReplyTo();
		String replyToQMgr = null;
		String replyToQueue = null;
		
		/* 
		 * JMS ReplyTo queue, could be MQe or MQseries queue, therefore,
		 * regardless of source JMS message type
		 * a check has to be performed to determine type of queue
		 */
		if (replyTo != null && replyTo instanceof MQeJMSQueue) {
			// Only an MQeJMSQueue reply-to is carried over and marks a request. Any other
			// destination, or none, gives a datagram with no reply-to names.
			replyToQMgr = ((MQeJMSQueue)replyTo).getMQeQMgrName();
			replyToQueue = ((MQeJMSQueue)replyTo).getMQeQueueName();
		
			mqMsgObj.setReplyToQueueManagerName(replyToQMgr);
			mqMsgObj.setReplyToQueueName(replyToQueue);
			
			mqMsgObj.setMessageType(MQTYPE_REQUEST);	
		} else {
			
			mqMsgObj.setMessageType(MQTYPE_DATAGRAM);
		}
		
		/* expiration date */
		if (jmsMessage.getJMSExpiration() > 0) {
			// Converts an absolute JMS time in milliseconds to a relative count in tenths of a
			// second: expiring 5,000 ms from now gives 50. Values of Integer.MAX_VALUE ms or more
			// become 0 instead of going through the int cast.
			long timeToExpiry = jmsMessage.getJMSExpiration() - 
					System.currentTimeMillis();
			
			/* 
			 * The JMS expiry is in milliseconds whereas the WMQ expiry
			 * is in tenths of a second.
			 */
			if (timeToExpiry < Integer.MAX_VALUE) {
				mqMsgObj.setExpiry(((int) (timeToExpiry / 100)));
			} else {
				
				/* message with a 0 expiry */
				mqMsgObj.setExpiry(0);
			}
		} else {
		
			/* message with a 0 expiry */
			mqMsgObj.setExpiry(0);
		}
		
		/* priority */
		mqMsgObj.setPriority(jmsMessage.getJMSPriority());
		
		return mqMsgObj;
	}
	
	
	/****
	 *  Decodes a WebSphere MQ Message Object header into a JMS 
	 *  Message. The function then populates the JMS Message header 
	 *  fields with the values retrieved from the WMQ Message Header
	 *  with the exception of those of the fields not provided by 
	 *  WebSphere MQ.
	 * 
	 * @param mqMsg 	 the WebSphere MQ Message Object to decode
	 * @param msgReceived JMS Message whose header are to be populated
	 * @return MQeMessage	Message, a composition of the header and 
	 *                     payload
	 **/
	private static MQeMessage decodeMQMD(MQeMQMsgObject mqMsg, 
			MQeMessage msgReceived) 
				throws Exception {
		
		/* persistence */
		if (mqMsg.getPersistence() == MQ_NON_PERSISTENT) {
			// Only non-persistent is mapped; anything else keeps the message's default delivery
			// mode.
			msgReceived.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
		}
		
		/* msg id */
		msgReceived.setJMSMessageID(new String(
				mqMsg.getMessageId(), "UTF8")); //$NON-NLS-1$
		
		/* timestamp */
		msgReceived.setJMSTimestamp(mqMsg.getPutDateTime().getTime().getTime());
		
		/* correlation id */
		msgReceived.setJMSCorrelationIDAsBytes(mqMsg.getCorrelationId());
		
		/* message type */
		String qMgr = mqMsg.getReplyToQueueManagerName();
		String queue = mqMsg.getReplyToQueueName();
		
		// A reply-to is set only for a non-blank queue name. A null queue manager is accepted, but
		// a blank one fails checkValid and the exception ends the decode.
		if (queue != null && !queue.trim().equals("")) { //$NON-NLS-1$
			msgReceived.setJMSReplyTo(new MQeJMSQueue(qMgr, queue));
		}
				
		/* expiration date */
		// The MQ expiry is relative, in tenths of a second; generateMQMD writes 0 for none.
		if (mqMsg.getExpiry() == MQEI_UNLIMITED || mqMsg.getExpiry() == 0) {
			msgReceived.setJMSExpiration(0);
		} else {
			msgReceived.setJMSExpiration(System.currentTimeMillis() + 
					mqMsg.getExpiry() * 100L);
		}
		
		/* priority */
		msgReceived.setJMSPriority((mqMsg.getPriority()));
		
		return msgReceived;
	}
}

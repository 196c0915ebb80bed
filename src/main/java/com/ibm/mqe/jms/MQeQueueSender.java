package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**  MQe implementation of javax.jms.QueueSender:
*  A client for sending messages to a particular queue (destination)
*/
public class MQeQueueSender extends MQeMessageProducer implements QueueSender {
  public static short[] version = {2,0,2,16};
  /**
  * Constructor for an MQeQueueSender object:
  * not used directly. Instances are created by an
  * MQeQueueSession object.
  */  
  MQeQueueSender( MQeQueueSession theSession,
             MQeJMSQueue   theQueue )
             throws JMSException {
      
    super( theSession, theQueue );  
    
  }

  /**
  * Returns the queue associated with this QueueSender
  * @exception JMSException If a normal operational exception occurs.
  */ 
  public Queue getQueue() throws JMSException {
	MQeTrace.trace(this, (short) -8504, 1114116L); 
	try {
	  // A closed sender throws here instead of returning its queue.
	  checkProducerOpen();
      // createSender accepts a null queue, so this may return null for a sender made without one.
      return (Queue) super.destination;
	} finally {
	  MQeTrace.trace(this, (short) -8505, 1114120L); 	
      }
  }

  /**
  * Sends message to this object's queue using the QoS values defined
  * for this object: (for persistence, priority and time to live)
  * @param message The message to send.
  * @exception JMSException If a normal operational exception occurs.
  */   
  public void send( Message message ) throws JMSException {
    // These overloads only forward to MQeMessageProducer; they exist to implement the QueueSender
    // signatures, which take Queue rather than Destination.
    super.send( message ); 
  }

  /**
  * Sends message to this object's queue using the QoS values defined
  * for this object: except for those values declared on this send
  * @param message The message to send
  * @exception JMSException if send fails.*/
  public void send( Message message,
                    int deliveryMode,
                    int priority,
                    long timeToLive ) throws JMSException {            

    // Values given here override this sender's defaults for this send only.
    super.send( message, deliveryMode, priority, timeToLive );
  }

  /**
  * Sends message to the given queue using the QoS values defined
  * for this object: except for those values declared on this send
  * @param queue The destination Queue of the message
  * @param message The message to send
  * @exception JMSException if send fails.*/
  public void send(  Queue queue,
                     Message message,
                     int deliveryMode,
                     int priority,
                     long timeToLive ) throws JMSException {
                     
    // Per JMS, a per-send destination is meant for a sender created without a queue; checks on
    // that combination are left to MQeMessageProducer.
    super.send( queue, message, deliveryMode, priority, timeToLive );   
  }

  /**
  * Sends message to the given queue using the QoS values defined
  * for this object.
  * @param queue The destination Queue of the message
  * @param message The message to send
  * @exception JMSException if send fails.*/
  public void send(  Queue queue,
                     Message message ) throws JMSException {
    super.send( queue, message );

  } 

}

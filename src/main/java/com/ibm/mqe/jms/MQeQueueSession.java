package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**  MQe implementation of javax.jms.QueueSession:
*  Provides methods for creating Queues, Queue Sender/Receivers,
*  QueueBrowsers and Temporary Queues. Single threaded context
*  for producing and consuming messages in the Point-To-Point domain.
*/
public class MQeQueueSession extends MQeSession implements QueueSession {
  public static short[] version = {2,0,2,16};
  
  /**
  * Constructor for an MQeQueueSession object.
  * Is not used directly by client. Is used by an 
  * MQeQueueConnection to create QueueSessions.
  * @param connection The connection used to create this Session.
  * @param transacted If true, a transacted session is created.
  * @param acknowledgeMode May be one of the following:
  * Session.AUTO_ACKNOWLEDGE, Session.CLIENT_ACKNOWLEDGE,
  * Session.DUPS_OK_ACKNOWLEDGE
  * @exception JMSException If session creation fails.
  */
  MQeQueueSession( MQeConnection connection,
                   boolean transacted,
                   int acknowledgeMode )
                   throws JMSException {
    super( connection, transacted, acknowledgeMode );
    
    // Traced only after the superclass constructor succeeds; a failed construction leaves no trace
    // entry from here.
    MQeTrace.trace(this, (short) -8601, 65544L); 	    

  }

  /**
  * Create a QueueSender to send messages to the given queue (destination).
  * @param queue The destination of the QueueSender.
  * @return a QueueSender for the given destination queue.
  * @exception JMSException if the Session fails to create a sender
  * for the specified destination.
  */
  public QueueSender createSender( Queue queue )
                    throws JMSException {

	// A null queue is allowed and yields a sender with no fixed queue, whose destination is then
	// given on each send.
	MQeTrace.trace(this, (short) -8602, 1114116L); 
    try {

      checkSessionOpen();

      // check queue is valid
      if( queue != null ) {
        // Validation runs only for a non-null queue; false marks the check as being for sending.
        checkQueueValid( queue, false );
      }
      return new MQeQueueSender( this, (MQeJMSQueue) queue );  
    } finally {
	  MQeTrace.trace(this, (short) -8603, 1114120L); 	
      }    

  }

  /**
  * Create a QueueReceiver to receive message from the given queue (destination).
  * @param queue The destination of the QueueReceiver.
  * @return a QueueReceiver for the given destination.
  * @exception JMSException if the Session fails to create a Receiver
  * for the specified destination.
  */
  public QueueReceiver createReceiver( Queue queue )
                        throws JMSException {
	
	MQeTrace.trace(this, (short) -8604, 1114116L); 
    try {
      // Unlike createSender, a receiver needs a queue: the check below runs even when queue is
      // null, with true marking it as for receiving.
      checkSessionOpen();

      // check queue is valid
      checkQueueValid( queue, true );
		
      // A null selector means the receiver filters nothing.
      return internalCreateReceiver( queue, null );
    } finally {
	  MQeTrace.trace(this, (short) -8605, 1114120L); 	
      }
  }

  /**
  * Create a QueueReceiver to receive message from the given queue (destination)
  * that match the specified selector.
  * @param queue The queue for the QueueReceiver to receive message from
  * @param messageSelector The messageSelector used to filter the messages
  * that this QueueReceiver will receive.
  * @return a QueueReceiver for the specified destination that has a
  * messageSelector associated with it.
  * @exception JMSException If the Session fails to create a
  * QueueReceiver for the given destination. Or the selector is invalid.
  */
  public QueueReceiver createReceiver( Queue queue,
                      String messageSelector )
                      throws JMSException {
					
	MQeTrace.trace(this, (short) -8606, 1114116L); 
    try {
      checkSessionOpen();

      // check queue is valid
      checkQueueValid( queue, true );
		
      // The selector is passed unchanged to MQeMessageConsumer; an invalid selector surfaces as a
      // JMSException from that constructor.
      return internalCreateReceiver( queue, messageSelector );
    } finally {
	  MQeTrace.trace(this, (short) -8607, 1114120L);     	
      }  
  }

  // internal method to check if the specified queue is valid .
  private void checkQueueValid( Queue queue, boolean receiving ) throws JMSException {
	
    MQeTrace.trace(this, (short) -8608, 65540L);
    try {
      // The receiving flag lets the shared destination check apply different rules to senders and
      // receivers.
      super.checkDestinationValid( queue, receiving );
	}  finally {
	  MQeTrace.trace(this, (short) -8609, 65544L);
      }  
  }

  // internal method to create the queue receiver
  private QueueReceiver
  internalCreateReceiver( Queue queue, String messageSelector ) throws JMSException {
    
    MQeTrace.trace(this, (short) -8610, 65540L);
    try {
      // Only MQeJMSQueue is accepted; another Queue implementation that got past the check would
      // fail this cast with ClassCastException.
      return new MQeQueueReceiver( this, (MQeJMSQueue) queue, messageSelector );
	}  finally {
	  MQeTrace.trace(this, (short) -8611, 65544L);
      }    
  }

  /**  The following methods are not supported. The methods are defined on TopicSession
    *  that is why these have to be resolved for multiple inheritance.
    */  
  public Topic createTopic ( String topicName ) throws JMSException {
     
    // Each topic-domain method always throws IllegalStateException and traces it before throwing,
    // so callers get a JMS exception rather than an unchecked one.
    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException( "cannot call Publish/Subscribe methods from the Point-to-point domain" );
    MQeTrace.trace(this, (short) -8612, 98304L, exc); 	
    throw( exc );  
  
  }

  /**
  * Durable subscribers are not supported in the Point-to-point domain.
  */
  public TopicSubscriber createDurableSubscriber( Topic topic, 
                                                  String name )throws JMSException{
    // Same refusal as createTopic; no subscriber is ever created in this domain.
    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException( "cannot call Publish/Subscribe methods from the Point-to-point domain" );
    MQeTrace.trace(this, (short) -8613, 98304L, exc); 	
    throw( exc );  
  }

  /**
  * Durable subscribers are not supported in the Point-to-point domain.
  */
  public TopicSubscriber createDurableSubscriber( Topic topic, 
                                                  String name,
                                                  String messageSelector, 
                                                  boolean noLocal )throws JMSException{
    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException( "cannot call Publish/Subscribe methods from the Point-to-point domain" );
    MQeTrace.trace(this, (short) -8614, 98304L, exc); 	
    throw( exc );  
  }
  
  /**
   * Temporary topics are refused like every other topic-domain call.
   */
  public TemporaryTopic createTemporaryTopic() throws JMSException {
    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException( "cannot call Publish/Subscribe methods from the Point-to-point domain" );
    MQeTrace.trace(this, (short) -8615, 98304L, exc); 	
    throw( exc );  
  
  }
  
  /**
   * There are no durable subscriptions in this domain, so unsubscribe always throws.
   */
  public void unsubscribe( String name ) throws JMSException {

    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException( "cannot call Publish/Subscribe methods from the Point-to-point domain" );
    MQeTrace.trace(this, (short) -8616, 98304L, exc); 	
    throw( exc );
  }
  
}

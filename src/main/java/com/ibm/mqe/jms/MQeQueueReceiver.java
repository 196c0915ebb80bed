package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.event.MQeGenericEventListener;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**  MQe implementation of javax.jms.QueueReceiver:
*  A client for receiving messages sent to a particular queue (destination)
*/
public class MQeQueueReceiver extends MQeMessageConsumer implements QueueReceiver,
                                                                        MQeGenericEventListener {

  public static short[] version = {2,0,2,16};
  
  /**
  * Constructor for an MQeQueueReceiver object:
  * not used directly. Instances are created by an
  * MQeQueueSession object.
  */  

  MQeQueueReceiver( MQeSession theSession,
                    MQeJMSQueue   theQueue,
                    String        messageSelector )
                    throws JMSException {
      
    super( theSession, theQueue, messageSelector );
  }

  /**
  * @return The queue for this queue receiver.
  */
  public Queue getQueue() throws JMSException {
    MQeTrace.trace(this, (short) -8405, 1114116L); 
	try {
	  // A closed receiver throws here instead of returning its queue.
	  checkConsumerOpen();
      // The constructor only accepts an MQeJMSQueue, so the stored destination is cast back to
      // Queue.
      return (Queue) super.destination;
	} finally {
	  MQeTrace.trace(this, (short) -8406, 1114120L); 	
      }  
  }

}

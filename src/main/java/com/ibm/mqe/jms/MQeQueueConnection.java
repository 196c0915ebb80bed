package com.ibm.mqe.jms;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

/**  MQe implementation of javax.jms.QueueConnection:
*  An active connection to a service provider for sending and receiving
*  messages in the Point-To-Point domain.
*/
public class MQeQueueConnection extends MQeConnection implements QueueConnection {

  public static short[] version = {2,0,2,16};

  /**
  * Constructor for an MQeQueueConnection object:
  * not used. Instances are created by the factory method
  * of MQeConnectionFactory. 
  */  
  MQeQueueConnection() {}

  /**
  * Constructor for an MQeQueueConnection object.
  * Called by MQeConnectionFactory when creating a connection.
  * @param theFactory The connection factory that created this connection.
  * @param theConnectedQueueManager The MQeQueueManager that this connection is connected to.
  * @param userName The user name this connection was created for.
  */  
  MQeQueueConnection( MQeConnectionFactory theFactory,
                      MQeQueueManager theConnectedQueueManager,
                      String userName ) {
    super( theFactory,  theConnectedQueueManager, userName );
    MQeTrace.trace(this, (short) -8201, 2162688L); 
  }

  /**
  * Create a Queue Session for this connection.
  * @param transacted If true a transacted session is created. (Values of acknowledgeMode will be ignored.)
  * @param acknowledgeMode This can have one of the values: Session.AUTO_ACKNOWLEDGE,
  *	                     Session.CLIENT_ACKNOWLEDGE, Session.DUPS_OK_ACKNOWLEDGE.
  * @return A newly created Queue Session.
  * @exception JMSException If creation of Session fails for any reason.
  */
  public synchronized QueueSession createQueueSession( boolean transacted,
                                                       int acknowledgeMode )
		               throws JMSException {
    // Synchronized so that the create check, construction and registration of one session cannot
    // interleave with another. The finally trace runs on both return and throw, so every entry
    // trace has a matching exit trace.
    MQeTrace.trace(this, (short) -8202, 1114116L); 
	MQeQueueSession session = null;
	try {
	  // Checked before any session is built, so a refused request leaves nothing registered with
	  // this connection.
	  assertSessionCreateOK();
	  session = new MQeQueueSession( this, transacted, acknowledgeMode );
	  // Registered with the connection only after construction succeeds; a constructor failure
	  // skips registration and the steps after it.
	  addSession( session );
	  // Reached only once the session is registered; if an earlier step throws, this is not
	  // called.
	  fixClientId();
	  MQeTrace.trace(this, (short) -8203, 2162688L); 
      return session;
	} finally {
	  MQeTrace.trace(this, (short) -8204, 1114120L); 	
      }
  }

  /**
   * Create a Queue Connection Consumer for this connection
   */
  public ConnectionConsumer createConnectionConsumer( Queue queue,
                                                      String messageSelector,
                                                      ServerSessionPool sessionPool,
                                                      int maxMessages )
		               throws JMSException {
    // We do not support this method, so throw an IllegalStateException 
    
    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException("not supported");
    // Always throws; the exception is traced first so the refusal appears in the trace.
    MQeTrace.trace(this, (short) -8205, 98304L, exc); 	
    throw( exc );
  }

  /**
   * Create a Durable Connection Consumer: not supported in the
   * Point-to-point domain.
   */
  public ConnectionConsumer createDurableConnectionConsumer( Topic topic,
                                                             String subscriptionName,
                                                             String messageSelector,
                                                             ServerSessionPool sessionPool,
                                                             int maxMessages )
		               throws JMSException {
    // We do not support this method, so throw an IllegalStateException 
    
    javax.jms.IllegalStateException exc = new javax.jms.IllegalStateException( "cannot call Publish/Subscribe methods from the Point-to-point domain" );
    // Durable consumers belong to the topic domain, so this connection always refuses them with
    // IllegalStateException.
    MQeTrace.trace(this, (short) -8206, 98304L, exc); 	
    throw( exc );
  }


}

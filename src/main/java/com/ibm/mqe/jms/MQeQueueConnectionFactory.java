package com.ibm.mqe.jms;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**  MQe implementation of javax.jms.QueueConnectionFactory:
*  A factory object for ConnectionFactory objects for the
*  Point-to-Point domain.
*/
public class MQeQueueConnectionFactory extends MQeConnectionFactory 
                                                  implements QueueConnectionFactory {

  public static short[] version = {2,0,2,16};

  /**
  * Constructor for an MQeQueueConnectionFactory object.
  *
  */
  public MQeQueueConnectionFactory() {
    MQeTrace.trace(this, (short) -8301, 2162688L); 
  }

  /**
  * Constructor for an MQeQueueConnectionFactory object, where
  * a name is provided for the configuration file.
  * @param iniFileName The name of the configuration file.
  */
  public MQeQueueConnectionFactory( String iniFileName ) {
    MQeTrace.trace(null, (short) -8302, 2162688L, iniFileName); 
    setIniFileName( iniFileName );
  }

  /**
  * Constructor for an MQeQueueConnectionFactory object, where
  * a URL is provided for the configuration file.
  * @param iniFileURL The URL of the configuration file.
  */
  public MQeQueueConnectionFactory( URL iniFileURL ) {
    MQeTrace.trace(null, (short) -8303, 2162688L, iniFileURL); 
    setIniFileURL( iniFileURL );
  }

 /**
  * Create a QueueConnection object with the user identity and authentication being
  *  default values of username="default" and password="default".
  */
  public QueueConnection createQueueConnection()
                         throws JMSException {
	MQeTrace.trace(this, (short) -8304, 1114116L); 
	try {
	  // Delegates with the fixed pair "default"/"default", so the no-argument form goes through
	  // the same authentication as an explicit user.
	  return createQueueConnection( "default", "default" );
	} finally {
	  MQeTrace.trace(this, (short) -8305, 1114120L); 	
      }
  }

 /**
  * Create a QueueConnection object with the user identity, and authentication string provided.
  */   
  public QueueConnection createQueueConnection( String userName, 
                                                String password)
		                 throws JMSException {
	MQeTrace.trace(this, (short) -8306, 1114116L); 
	try {
	  // Authentication comes first, so a rejected user throws before any queue manager connection
	  // is started.
	  authenticateConnection( userName, password ); // check connection is allowed

	  // If this throws, no MQeQueueConnection is created.
	  MQeQueueManager qm = startConnection(); // tries to start a connection
	  
	  // The connection records the same user name that was just authenticated.
	  return new MQeQueueConnection( this, qm, userName );
	} finally {
	  MQeTrace.trace(this, (short) -8307, 1114120L); 	
      }
  }
  
 
}

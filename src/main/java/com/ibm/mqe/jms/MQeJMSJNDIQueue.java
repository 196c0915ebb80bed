package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 *   This class is the implementation of MQe JMS JNDI Queue. It is 
 *   stored in and looked up from a JNDI repository, and the MQe JMS JNDI
 *   Queue Factory uses the information held in its Reference to recreate
 *   the queue.
 *   The MQe JNDI Queue has queue manager name, queue name, description,
 *   MQ native and synchronous-allowed properties.
 *   <p>
 *   @see  MQeJMSJNDIQueueFactory   
 *
 */
public class MQeJMSJNDIQueue extends MQeJMSQueue implements Referenceable,
	Serializable {
	
	/**
	 * The MQe version for this module (major, minor, service, release).
	 */
	public static short[] version = {2, 0, 2, 16};
	
	/** serialVersionUID for MQeJMSJNDIQueue */ 
	private final static long serialVersionUID = 1L;
	
	/**
	 * Keys of the Reference addresses; changing one breaks lookup of queues already bound under
	 * the old key.
	 */
	private static final String QMANAGER_STR = "QMN";  //$NON-NLS-1$
	private static final String QUEUE_STR = "QN";  //$NON-NLS-1$
	private static final String DESCRIPTION_STR = "DESC"; //$NON-NLS-1$
	private static final String MQNAT_STR = "MQ"; //$NON-NLS-1$
	private static final String REMSYNC_STR = "SYN"; //$NON-NLS-1$
	
	/**
	 * Constructor that creates an empty MQe JMS JNDI Queue.
	 * <p>
	 */
	public MQeJMSJNDIQueue() {
		super();
	}
	
	/**
	 *  Construct a MQe JMS JNDI Queue.
	 * <p>
	 * @param queueName The queue name<BR>
	 *                   (or &lt;queue manager name&gt+&lt;queue name&gt)
	 * <p>
	 * @exception JMSException  
	 */
	public MQeJMSJNDIQueue(String queueName) throws JMSException {
		super(queueName);
	}
	
	
	/**
	 *  Construct a MQe JMS JNDI Queue.
	 * <p>
	 * @param qMgrName The queue manager name.
	 * @param queueName The name of the queue
	 * <p>
	 * @exception JMSException  
	 */
	public MQeJMSJNDIQueue(String qMgrName, String queueName) 
			throws JMSException {
		super(qMgrName, queueName);
	}
	

	/**
	 * Factory method for creating a Reference instance.
	 * <p>
	 * @return	Reference that can be used to rebuild the Destination.
	 */
	public Reference getReference() {
		MQeTrace.trace(this, (short) -7151, 65540L);
	  	// The factory class is loaded once and cached in queueFactoryClass; JNDI uses it to
	  	// rebuild the queue on lookup.
	  	Reference reference = new Reference(
			getClass().getName(),
			((queueFactoryClass == null) ?
				(queueFactoryClass = 
					classForName("com.ibm.mqe.jms.MQeJMSJNDIQueueFactory")) : //$NON-NLS-1$
			queueFactoryClass).getName(),
				null);

    	getReferences(reference);
		MQeTrace.trace(this, (short) -7152, 65544L);
		return reference;
	}

	
	/**
	 * Get the Destination object&rsquo;s  reference into this Reference.
	 * <p>
	 * @param	ref		the reference to get the object&rsquo;s reference.
	 */
	public void getReferences(Reference ref) {
		MQeTrace.trace(this, (short) -7153, 65540L);

		// Null values are left out rather than stored; setReferences reads a missing address back
		// as null.
		if (targetMQeQueueManager != null) {
			ref.add(new StringRefAddr(QMANAGER_STR, targetMQeQueueManager));
		}
    	if (targetMQeQueue != null) {
			ref.add(new StringRefAddr(QUEUE_STR, targetMQeQueue));
		}

		if (description != null) {
			ref.add(new StringRefAddr(DESCRIPTION_STR, description));
		}
		
		// The two flags are stored by presence alone, with empty content; only whether the address
		// exists matters.
		if (isMQNative) {
		    ref.add(new StringRefAddr(MQNAT_STR, new String()));
		}
		
		if (synchronousAllowed) {
		    ref.add(new StringRefAddr(REMSYNC_STR, new String()));
		}
		
		MQeTrace.trace(this, (short) -7154, 65544L);
	}

	
	/**
	 * Set this queue's properties from a javax.naming.Reference instance.
	 * <p>
	 * @param	ref		the reference holding the queue's properties.
	 */
	public void setReferences(Reference ref) {
		MQeTrace.trace(this, (short) -7155, 65540L);
		RefAddr ra;

		// Every field is overwritten, so an address absent from the Reference resets its field to
		// null or false.
		ra = ref.get(QMANAGER_STR);
		targetMQeQueueManager = (ra != null ? (String) ra.getContent() : null);

    	ra = ref.get(QUEUE_STR);
    	targetMQeQueue = (ra != null ? (String) ra.getContent() : null);

    	ra = ref.get(DESCRIPTION_STR);
    	description = (ra != null ? (String) ra.getContent() : null);
    	
    	ra = ref.get(MQNAT_STR);
    	isMQNative = (ra != null);
    	
    	ra = ref.get(REMSYNC_STR);
    	synchronousAllowed = (ra != null);

    	MQeTrace.trace(this, (short) -7156, 65544L);
	}

	static Class queueFactoryClass;

	/**
	 * ClassNotFoundException is checked, so it is rethrown as the unchecked NoClassDefFoundError,
	 * keeping getReference free of a throws clause.
	 */
	static Class classForName(String s) {
    	try {
			return Class.forName(s);
     	} catch (ClassNotFoundException classnotfoundexception) {
        	throw new NoClassDefFoundError(
				classnotfoundexception.getMessage());
    	}
    }       
}

package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 *  This class is the implementation of the object factory for the MQe JMS 
 *  JNDI Queue. It is used when a caller looks up an MQe JMS Queue object
 *  from a JNDI repository. It extracts the information from the Reference
 *  and creates an MQe JMS JNDI Queue object based on it.
 *   <p>
 * 
 * @see MQeJMSJNDIQueue			
 */
public class MQeJMSJNDIQueueFactory implements ObjectFactory { 
	
	/**
	 * The MQe version for this module (major, minor, service, release).
	 */
	public static short[] version = {2, 0, 2, 16};
	
	
	/**
	 * Returns an MQe JMS Queue object from the specified 
	 * MQe JMS JNDI Queue reference.
	 * <p>
	 * @param obj	the object extracted from JNDI repository, must be 
	 * 				a Reference.
	 * @param name		ignored.
	 * @param context	ignored.
	 * @param environment	ignored.
	 * @return			the MQe JMS Queue created based on MQe JMS JNDI Queue,
	 * 					or null if the object is not a suitable Reference.
	 * @exception Exception in case of error
	 * <p>
	 */
	public Object getObjectInstance(
		Object obj, 
		Name name, 
		Context context,
		Hashtable environment) throws Exception {
		
		MQeTrace.trace(this, (short) -7201, 65540L);
		
		MQeJMSJNDIQueue queue = null;
    	// Anything but a Reference to a class assignable to MQeJMSJNDIQueue yields null, which
    	// under the ObjectFactory contract lets other factories try.
    	if (obj instanceof Reference) {
			Reference ref = (Reference)obj;
			String className = ref.getClassName();
			// An unknown class name throws ClassNotFoundException out of this method.
			Class cls = Class.forName(className);

			// Check that the class is an MQeJMSJNDIQueue
			queueClass = (queueClass == null) ?
				classForName("com.ibm.mqe.jms.MQeJMSJNDIQueue") : queueClass;  //$NON-NLS-1$
		 	if (queueClass.isAssignableFrom(cls)) {
				// The named class is built through its no-argument constructor, so subclasses are
				// rebuilt as their own type.
				queue = (MQeJMSJNDIQueue) cls.newInstance();
				queue.setReferences(ref);
        	}
		}

		if (queue != null) {
			MQeTrace.trace(this, (short) -7202, 2162688L);
		}
		MQeTrace.trace(this, (short) -7203, 65544L);

		return queue;
  	}

  
	/**
	 * The MQeJMSJNDIQueue class, loaded on first use.
	 */
  	static Class queueClass;
  	
	static Class classForName(String s) {
    	try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
	      	throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}

}

package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Acts as the Object Factory interface for MQ Everyplace JNDI Connection Factories.
 * The factory uses the class type and the Reference properties to construct the appropriate type
 * of connection factory.
 * 
 * @see MQeJNDIConnectionFactory
 **/
public class MQeJNDIConnectionFactoryFactory implements ObjectFactory
{
	// Static source version
	public static short[] version = {2, 0, 2, 16};

	public Object getObjectInstance(Object obj, Name name, Context context, 
		Hashtable environment) throws Exception
	{
		// Object Factories
		// About to enter getObjectInstance method
		MQeTrace.trace(this, (short) -6601, 65540L);
		
		MQeJNDIConnectionFactory connectionFactory = null;
		
		if (obj instanceof Reference)
		{
			Reference rf = (Reference) obj;
			// A class name that cannot be loaded makes Class.forName throw ClassNotFoundException,
			// which propagates to the JNDI caller instead of yielding null.
			Class factoryClass = Class.forName(rf.getClassName());
			
			if (MQeJNDIConnectionFactory.class.isAssignableFrom(factoryClass))
			{
				// The referenced class must have a public no-argument constructor; its properties
				// are then restored from the Reference.
				connectionFactory = (MQeJNDIConnectionFactory) factoryClass.newInstance();
				connectionFactory.setReferences(rf);
			}
		}
		
		if (connectionFactory != null)
		{
			// Object Factories
			// Created Connection Factory
			MQeTrace.trace(this, (short) -6602, 2162688L);
		}
		
		// Object Factories
		// About to exit getObjectInstance method
		MQeTrace.trace(this, (short) -6603, 65544L);
		
		// Null, when obj is not a Reference or names an unrelated class, tells JNDI this factory
		// cannot build the object.
		return connectionFactory;
	}
}

package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Acts as the Object Factory interface for MQ Everyplace JNDI Queue Connection Factories.
 * The factory uses the class type and the Reference properties to construct the appropriate type
 * of connection factory.
 * 
 * @see MQeJNDIQueueConnectionFactory
 **/
public class MQeJNDIQueueConnectionFactoryFactory implements ObjectFactory
{
    // Static source version
    public static short[] version = {2, 0, 2, 16};

    public Object getObjectInstance(Object obj, Name name, Context context, 
        Hashtable environment) throws Exception
    {
        // Object Factories
        // About to enter getObjectInstance method
        MQeTrace.trace(this, (short) -6605, 65540L);
        
        MQeJNDIConnectionFactory connectionFactory = null;
        
        if (obj instanceof Reference)
        {
            Reference rf = (Reference) obj;
            // A class name that cannot be loaded throws ClassNotFoundException out to the JNDI
            // caller.
            Class factoryClass = Class.forName(rf.getClassName());

            // Only queue connection factories and their subclasses pass. A Reference to a plain
            // MQeJNDIConnectionFactory gets null here.
            if (MQeJNDIQueueConnectionFactory.class.isAssignableFrom(factoryClass))
            {
                // The class needs a public no-argument constructor; the cast holds because of the
                // check above.
                connectionFactory = (MQeJNDIQueueConnectionFactory) factoryClass.newInstance();
                connectionFactory.setReferences(rf);
            }
        }
        
        if (connectionFactory != null)
        {
            // Object Factories
            // Created Connection Factory
            MQeTrace.trace(this, (short) -6606, 2162688L);
        }
        
        // Object Factories
        // About to exit getObjectInstance method
        MQeTrace.trace(this, (short) -6607, 65544L);
        
        // Null tells JNDI this factory cannot build the object from what it was given.
        return connectionFactory;
    }
}

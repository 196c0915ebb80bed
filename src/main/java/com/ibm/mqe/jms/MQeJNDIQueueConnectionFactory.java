package com.ibm.mqe.jms;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.io.Serializable;
import java.net.URL;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.Reference;
import javax.naming.Referenceable;

public class MQeJNDIQueueConnectionFactory extends MQeJNDIConnectionFactory
implements QueueConnectionFactory, Referenceable, Serializable {
    // Static source version
    public static short[] version = { 2, 0, 2, 16 };

    /**
     * The object factories need this constructor: they instantiate through newInstance and then
     * restore properties from the Reference.
     */
    public MQeJNDIQueueConnectionFactory() {
    }

    /**
     * Creates an instance of a MQeJNDIQueueConnectionFactory object which will use the named
     * configuration file to start the queue manager.
     * 
     * @param iniFile name of the configuration file of the queue manager.
     **/
    public MQeJNDIQueueConnectionFactory(String iniFile) {
        super(iniFile);
    }

    /**
     * Creates an instance of a MQeJNDIQueueConnectionFactory object which will use the configuration
     * file at the URL to start the queue manager.
     * 
     * @param url URL of the configuration file of the queue manager.
     **/
    public MQeJNDIQueueConnectionFactory(URL url) {
        super(url);
    }

    /**
     * Creates a new QueueConnection object based upon the current connection factory properties.
     * If the properties of the connection factory are incomplete or MQ Everyplace cannot be
     * contacted then a JMSException will be thrown to indicate the reason for the error.
     * <p>
     * If a connection can be established then a QueueConnection will be returned which represents
     * the connection to the Hub Queue Manager. This connection will be used to create any MQ 
     * Everyplace JMS QueueSessions.<br>
     * NOTE: The connection is made with the username and password "default".
     * 
     * @return     QueueConnection which represents the connection to the Hub Queue Manager.
     * @exception  JMSException to indicate reason for not completing the operation.
     **/
    public QueueConnection createQueueConnection() throws JMSException {
        MQeTrace.trace(this, (short) -8330, 1114116L);

        // The finally block writes the exit trace whether the call returns or throws.
        try {

            // Takes the same path as the two-argument form, with "default" as both username and
            // password.
            return createQueueConnection("default", "default");
        } finally {
            MQeTrace.trace(this, (short) -8331, 1114120L);
        }
    }

    /**
     * Creates a new QueueConnection object based upon the current connection factory properties and 
     * other connection parameters including username and password.
     * If the properties of the connection factory are incomplete or MQ Everyplace cannot be
     * contacted then a JMSException will be thrown to indicate the reason for the error.
     * <p>
     * If a connection can be established then a QueueConnection will be returned which represents
     * the connection to the Hub Queue Manager. This connection will be used to create any MQ 
     * Everyplace JMS QueueSessions.
     * 
     * @param userName    String representing the username that will be used when connecting.
     * @param password    String representing the password that will be used when connecting.
     * @return            QueueConnection which represents the connection to the Hub Queue Manager.
     * @exception         JMSException to indicate reason for not completing the operation.
     **/
    public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
        MQeTrace.trace(this, (short) -8332, 1114116L);

        try {
            // Authentication comes first, so if it throws, startConnection is never reached and no
            // queue manager is started.
            authenticateConnection(userName, password);

            // Start MQe Connection
            MQeQueueManager mqe = startConnection();

            return new MQeQueueConnection(this, mqe, userName);
        } finally {
            MQeTrace.trace(this, (short) -8333, 1114120L);
        }
    }

    /**
     * Returns a reference instance that represents this instance of the MQeJNDIConnectionFactory.
     * This method is employed by the JNDI layer for persisting connection factory references within
     * a naming service.
     * 
     * @return Reference to this connection factory instance.
     */
    public Reference getReference() {
        MQeTrace.trace(this, (short) -8334, 65540L);

        Class objfactClass = MQeJNDIQueueConnectionFactoryFactory.class;

        // The runtime class name is recorded, so a subclass is rebuilt as its own type. Lookups go
        // to MQeJNDIQueueConnectionFactoryFactory. The null factory location means that class is
        // loaded from the local classpath.
        Reference ref = new Reference(getClass().getName(), objfactClass.getName(), null);

        // The common properties go in first, then the subclass-specific ones, all into the same
        // Reference.
        getReferences(ref);

        // Call subclass specific referencing.
        getSubclassReferences(ref);

        MQeTrace.trace(this, (short) -8335, 65544L);

        return ref;
    }
}

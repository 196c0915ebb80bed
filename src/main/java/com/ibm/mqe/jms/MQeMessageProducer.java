package com.ibm.mqe.jms;

import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransaction;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.TemporaryQueue;

/**
 * Implements the JMS MessageProducer interface.
 */
public class MQeMessageProducer
    implements MessageProducer
{
    public static short[] version = { 2, 0, 2, 16 };

    MQeSession session = null;
    private boolean closed = false;
    private boolean disableMessageId = false;
    private boolean disableMessageTimestamp = false;

    int defDeliveryMode = DeliveryMode.PERSISTENT;
    int defPriority = Message.DEFAULT_PRIORITY;
    long defTimeToLive = 0L;
    protected MQeTransaction transaction = null;
    protected MQeQueueManager queueManager = null;
    Destination destination = null;

    //------------------------------------------------------------------------
    // SUMMARY
    //
    // True if this JRE provides java.lang.UnsupportedOperationException
    //
    //------------------------------------------------------------------------
    private static boolean JREhasUOE = false;

    static
    {
	try
        {
            Class.forName("java.lang.UnsupportedOperationException");
            JREhasUOE = true;
        }
	catch (ClassNotFoundException e)
        {
            JREhasUOE = false;
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // MQeMessageProducer constructor. Extracts the information from MQeSession
    // necessary for delivering messages.
    //
    // PARAMETERS
    //      session - MQeSession that instantiated MQeMessageProducer
    //
    //      destination - Destination to which messages will be delivered
    //
    // THROWS
    //      JMSException
    //
    //------------------------------------------------------------------------
    MQeMessageProducer(MQeSession session, Destination destination)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7851, 65540L);

        if (session == null)
        {
            JMSException e = new JMSException("invalid parameters passed to MQeMessageProducer constructor");
            MQeTrace.trace(this, (short) -7852, 98304L, e);
            throw e;
        }

        this.session = session;
        this.destination = destination;
        if (destination instanceof TemporaryQueue)
        {
            ((MQeTemporaryQueue)destination).addUser(this);
            if (this.session.getTransactionMode() == true)
            {
                ((MQeTemporaryQueue)destination).addUser(this.session);
            }
        }

        queueManager = this.session.getConnection().getQueueManager();
        if (this.session.getTransactionMode() == true)
            transaction = this.session.getTransaction();

        MQeTrace.trace(this, (short) -7853, 65544L);
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Close the sender.
    //
    // THROWS
    //      JMSException
    // 
    //------------------------------------------------------------------------
    public void
    close()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7854, 1114116L);

        closed = true;
        try
        {
            if (destination instanceof TemporaryQueue)
                ((MQeTemporaryQueue)destination).removeUser(this);
        }
        finally
        {
            MQeTrace.trace(this, (short) -7855, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Specifies whether system-generated message IDs are to be disabled.
    //
    // PARAMETERS
    //      disableMessageId - true if message ids are to be disabled
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    setDisableMessageID(boolean disableMessageId)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7856, 1114116L);
        try
        {
            checkProducerOpen();
            this.disableMessageId = disableMessageId;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7857, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Retrieves the message ID generation state. Returns false if message id
    // generation is not disabled.
    //
    // RETURNS
    //      true - if message ids are to be disabled.
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public boolean
    getDisableMessageID()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7858, 1114116L);
        try
        {
            checkProducerOpen();
            return disableMessageId;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7859, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Specifies whether message time stamps are to be disabled.
    //
    // PARAMETERS
    //      true - indicates that timestamps are not relevant to the client
    //
    //      false - indicates that time stamps are valid 
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    setDisableMessageTimestamp(boolean disableMessageTimestamp)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7860, 1114116L);
        try
        {
            checkProducerOpen();
            this.disableMessageTimestamp = disableMessageTimestamp;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7861, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Gets an indication of whether message time stamp generation is disabled
    //
    // RETURNS
    //      true - message time stamps are to be disabled.
    //
    //      false - message time stamps are to be enabled 
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public boolean
    getDisableMessageTimestamp()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7862, 1114116L);
        try
        {
            checkProducerOpen();
            return disableMessageTimestamp;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7863, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Sets the producer's default delivery mode. Default = PERSISTENT.
    //
    // PARAMETERS
    //  defDeliveryMode - valid delivery mode values are:
    //      DeliveryMode.NON_PERSISTENT
    //      DeliveryMode.PERSISTENT
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    setDeliveryMode(int defDeliveryMode)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7864, 1114116L);
        try
        {
            checkProducerOpen();
            // Check the delivery mode is valid
            if ((defDeliveryMode != DeliveryMode.PERSISTENT) && (defDeliveryMode != DeliveryMode.NON_PERSISTENT))
            {
                JMSException e = new JMSException("Invalid value passed to MessageProducer.setDeliveryMode()");
                MQeTrace.trace(this, (short) -7865, 98304L, e);
                throw e;
            }
            this.defDeliveryMode = defDeliveryMode;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7866, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Gets the producer's default delivery mode. Default = PERSISTENT
    //
    // RETURNS
    //      deliveryMode - returns DeliveryMode.NON_PERSISTENT
    //              or DeliveryMode.PERSISTENT
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public int
    getDeliveryMode()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7867, 1114116L);
        try
        {
            checkProducerOpen();
            return defDeliveryMode;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7868, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Set the producer's default priority
    //
    // PARAMETERS
    //      defPriority - the default Priority
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    setPriority(int defPriority)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7869, 1114116L);
        try
        {
            checkProducerOpen();
            if ((defPriority < MQeMessage.MINIMUM_PRIORITY) || (defPriority > MQeMessage.MAXIMUM_PRIORITY))
            {
                JMSException e = new JMSException("Invalid value passed to MessageProducer.setPriority()");
                MQeTrace.trace(this, (short) -7871, 98304L, e);
                throw e;
            }
            this.defPriority = defPriority;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7872, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Gets the producer's default priority
    //
    // RETURNS
    //      the value of the default Priority
    //
    // THROWS      
    //      JMSException
    //------------------------------------------------------------------------
    public int
    getPriority()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7873, 1114116L);
        try
        {
            checkProducerOpen();
            return defPriority;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7874, 1114120L);
        }
    }
    

    //------------------------------------------------------------------------
    // SUMMARY
    // Sets the default length of time in milliseconds from its dispatch time 
    // that a produced message should be retained by the message system.
    //
    // PARAMETERS
    //      defTimeToLive - the default message TTL, in milliseconds.
    //                      value of 0 indicates unlimited
    // THROWS
    //      JMSException
    //
    //------------------------------------------------------------------------
    public void
    setTimeToLive(long defTimeToLive)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7875, 1114116L);
        try
        {
            checkProducerOpen();
            if (defTimeToLive < 0)
            {
                JMSException e = new JMSException("Invalid value passed to MessageProducer.setTimeToLive()");
                MQeTrace.trace(this, (short) -7876, 98304L, e);
                throw e;
            }
            this.defTimeToLive = defTimeToLive;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7877, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Gets the default length of time in milliseconds from its dispatch time 
    // that a produced message should be retained by the message system.
    //
    // RETURNS
    //      the default message TTL, in milliseconds.  value of 0 indicates 
    //      unlimited
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public long
    getTimeToLive()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7878, 1114116L);
        try
        {
            checkProducerOpen();
            return defTimeToLive;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7879, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Retrieves the producer's Destination, as specified when the
    // MessageProducer was created. It is valid even after the
    // MessageProducer.close() method has been called.
    //
    // RETURNS
    //      Destination - returns the destination used to create the producer. 
    //                    null if destination not yet set.
    //
    //------------------------------------------------------------------------
    public Destination
    getDestination() 
    {
        return destination;
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Sends the specified message to the default destination if there is one 
    // otherwise an exception is thrown. Uses the default delivery mode,
    // priority and time to live for the specified message.
    //
    // PARAMETERS
    //      message - message to send
    // 
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    send(Message message)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7880, 1114116L);
        try
        {
        if (destination == null)
        {
            Exception e = null;
            if (JREhasUOE)
                e = new UnsupportedOperationException("neither MessageSender nor send() specified a destination");
            else
                e = new InvalidDestinationException("neither MessageSender nor send() specified a destination");
            MQeTrace.trace(this, (short) -7881, 98304L, e);
            if (JREhasUOE)
                throw (UnsupportedOperationException)e;
            else
                throw (InvalidDestinationException)e;
        }
        sendInternal(null, message, defDeliveryMode, defPriority, defTimeToLive);
        }
        finally
        {
            MQeTrace.trace(this, (short) -7882, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Sends the specified message to the default destination if there is one
    // otherwise an exception is thrown. Specifies the delivery mode, priority 
    // and time to live.
    //
    // PARAMETERS
    //      message - message to send
    //      deliveryMode - delivery mode to use 
    //      priority - priority for this message
    //      timeToLive - time to live for this message (in milliseconds)
    //
    // THROWS      
    //      JMSException
    //------------------------------------------------------------------------
    public void
    send(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7883, 1114116L);
        try
        {
        if (destination == null)
        {
            Exception e = null;
            if (JREhasUOE)
                e = new UnsupportedOperationException("neither MessageSender nor send() specified a destination");
            else
                e = new InvalidDestinationException("neither MessageSender nor send() specified a destination");
            MQeTrace.trace(this, (short) -7884, 98304L, e);
            if (JREhasUOE)
                throw (UnsupportedOperationException)e;
            else
                throw (InvalidDestinationException)e;
        }
        sendInternal(null, message, deliveryMode, priority, timeToLive);
        }
        finally
        {
            MQeTrace.trace(this, (short) -7885, 1114120L);
        }
    }
    

    //------------------------------------------------------------------------
    //
    // SUMMARY
    // Sends the specified message to the specified Destination object using 
    // the producer's default delivery mode, priority and time to live. 
    // If the producer was not created with a destination, use this method.
    //
    // PARAMETERS
    //      destination - destination to send message to 
    //      message - message to send
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    send(Destination destination, Message message)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7886, 1114116L);
        try
        {
        if (this.destination != null)
        {
            Exception e = null;
            if (JREhasUOE)
                e = new UnsupportedOperationException("send(Destination, Message) is not allowed when MessageSender has a Destination");
            else
                e = new JMSException("send(Destination, Message) is not allowed when MessageSender has a Destination");
            MQeTrace.trace(this, (short) -7887, 98304L, e);
            if (JREhasUOE)
                throw (UnsupportedOperationException)e;
            else
                throw (JMSException)e;
        }
        session.checkDestinationValid(destination, false);
        sendInternal(destination, message, defDeliveryMode, defPriority, defTimeToLive);
        }
        finally
        {
            MQeTrace.trace(this, (short) -7888, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Sends the specified message to the specified Destination object using 
    // the given delivery mode, priority and time to live. Producer was not
    // specified with a Destination
    //
    // PARAMETERS
    //      destination - destination to send message to
    //
    //      message - message to send
    //
    //      deliveryMode - delivery mode to use
    //
    //      priority - priority for this message
    //
    //      timeToLive - time to live for this message (in milliseconds)  
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void
    send(Destination destination, Message message, int deliveryMode,
         int priority, long timeToLive)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7889, 1114116L);
        try
        {
        if (this.destination != null)
        {
            Exception e = null;
            if (JREhasUOE)
                e = new UnsupportedOperationException("send(Destination, ...) is not allowed when MessageSender has a Destination");
            else
                e = new JMSException("send(Destination, ...) is not allowed when MessageSender has a Destination");
            MQeTrace.trace(this, (short) -7890, 98304L, e);
            if (JREhasUOE)
                throw (UnsupportedOperationException)e;
            else
                throw (JMSException)e;
        }
        session.checkDestinationValid(destination, false);
        sendInternal(destination, message, deliveryMode, priority, timeToLive);
        }
        finally
        {
            MQeTrace.trace(this, (short) -7891, 1114120L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Internal method to send a message
    //
    // PARAMETERS
    //     destination - destination to send message to (can be null)
    //
    //     message - message to send
    //
    //     deliveryMode - delivery mode to use
    //
    //     priority - priority for this message
    //
    //     timeToLive - time to live for this message (in milliseconds).
    //                  0 = unlimited
    //
    // THROWS
    //     JMSException
    //------------------------------------------------------------------------
    protected void
    sendInternal(Destination destination,Message message, int deliveryMode,
                 int priority, long timeToLive)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7892, 65540L);

        if ((deliveryMode != DeliveryMode.PERSISTENT) && (deliveryMode != DeliveryMode.NON_PERSISTENT))
        {
            JMSException e = new JMSException("invalid DeliveryMode");
            MQeTrace.trace(this, (short) -7893, 98304L, e);
            throw e;
        }
        if ((priority < MQeMessage.MINIMUM_PRIORITY) || (priority > MQeMessage.MAXIMUM_PRIORITY))
        {
            JMSException e = new JMSException("invalid Priority");
            MQeTrace.trace(this, (short) -7894, 98304L, e);
            throw e;
        }
        if (timeToLive < 0)
        {
            JMSException e = new JMSException("invalid TimeToLive");
            MQeTrace.trace(this, (short) -7895, 98304L, e);
            throw e;
        }
        if ((destination != null) && !(destination instanceof MQeJMSQueue))
            throw new JMSException("unsupported Destination:");

        synchronized(session.getStateLock())
        {
            // throws if session or connection closed.
            checkProducerOpen();

            session.checkAsync();
        }

        try
        {
            // Messages from other JMS providers are converted to an MQe message first.
            if (!(message instanceof MQeMessage))
                message = MQeJMSMsgConverters.convertAlienMessage(message);

            // Give the message a destination, a priority and expiration.
            if (destination == null)
                destination = this.destination;
            
            message.setJMSDestination(destination);
            message.setJMSDeliveryMode(deliveryMode);
            message.setJMSPriority(priority);
            // A time to live of 0 means the message never expires.
            if (timeToLive == 0)
            {
                message.setJMSExpiration(0);
            }
            else
            {
                long expiryTime = timeToLive+System.currentTimeMillis();
                message.setJMSExpiration(expiryTime);
            }
    
            // Default the JMS type to the message class.
            if (message.getJMSType() == null)
            {
                message.setJMSType(((MQeMessage)message)._getMessageClass());
            }

            if (MQeConnectionFactory.getJMSXEnabled() == true)
            {
                ((MQeMessage)message)._setReservedProperty("JMSXAppID",MQeConnectionMetaData.JMSX_APPID);
                ((MQeMessage)message)._setReservedProperty("JMSXUserID",session.getConnection().getUserName());
            }
                 
            // wrap the message
            String mQeQMgrName = ((MQeJMSQueue)destination).getMQeQMgrName();
            String mQeQueueName = ((MQeJMSQueue)destination).getMQeQueueName();
            MQeMsgObject mo = null;
            
            if (((MQeJMSQueue)destination).getMQNative() == true)
                mo = MQeJMSMQMsgWrapper.wrapMQNative(message);
            else
                mo = MQeJMSMsgWrapper.toMsgObject(message);
            
            if (disableMessageId == false)
            {
                // Generate an internal message ID and store it in the message.
                byte[] messageID = MQeJMSUtilityMethods.generateMessageID(queueManager.getName(),mo.getTimeStamp());
                ((MQeMessage)message)._internalSetMessageID(messageID);
            }
            else
            {
                //Clear out the messageID from what we are going to write down.
                if(mo.getFields(MQeJMSMsgFieldNames.MQe_JMS_HEADER).contains(MQeJMSMsgFieldNames.MQe_JMS_MESSAGEID) == true)
                {
                    mo.getFields(MQeJMSMsgFieldNames.MQe_JMS_HEADER).delete(MQeJMSMsgFieldNames.MQe_JMS_MESSAGEID);
                }
                
            }
            
            message.setJMSTimestamp(mo.getTimeStamp());  

            MQeTrace.trace(this, (short) -7896, 2162688L, mo);
            MQeTrace.trace(this, (short) -7897, 2162688L, mQeQMgrName, mQeQueueName);

            // send the message                             
            if (transaction != null)
            {
                // send within scope of session
                transaction.putMessage(mQeQMgrName,mQeQueueName,mo);
            }
            else
            {                
               // send across connection
               queueManager.putMessage(mQeQMgrName,mQeQueueName,mo,null,0L);
            }

            MQeTrace.trace(this, (short) -7898, 2162688L, mQeQMgrName, mQeQueueName);
        }
        catch (Exception e)
        {
            JMSException jmse = new JMSException("exception sending message");
            MQeTrace.trace(this, (short) -7899, 98304L, jmse, e);
            jmse.setLinkedException(e);
            throw jmse;
        }
        finally
        {    
            MQeTrace.trace(this, (short) -7900, 65544L);
        }
    }


    //------------------------------------------------------------------------
    // SUMMARY
    //  Returns the state of the producer;
    //  true - producer is closed
    //  false - producer is open
    //
    // RETURNS
    //      true - producer is closed
    //
    //      false - producer is open
    //------------------------------------------------------------------------
    boolean
    isClosed()
    {
        boolean isClosed = (closed || (session != null && session.isClosed()));
        MQeTrace.trace(this, (short) -7901, 2162688L, new Boolean(isClosed));
        return isClosed;
    }

    //------------------------------------------------------------------------
    // SUMMARY
    //  Throws exception if producer or its session is closed.
    //
    // THROWS
    //      IllegalStateException
    //------------------------------------------------------------------------
    void
    checkProducerOpen()
        throws javax.jms.IllegalStateException
    {
        MQeTrace.trace(this, (short) -7902, 65540L);
        if (isClosed())
        {
            javax.jms.IllegalStateException e = new javax.jms.IllegalStateException("MessageProducer is closed");
            MQeTrace.trace(this, (short) -7903, 98304L, e);
            throw e;
        }
        MQeTrace.trace(this, (short) -7904, 65544L);
    }

    //------------------------------------------------------------------------
    // SUMMARY
    //
    // Returns a String containing a description of the MQeMessageProducer
    //
    // RETURNS
    //      String - containing a description of the MQeMessageProducer.
    //------------------------------------------------------------------------
    public String 
    toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Class       : "+getClass().getName()+"\n");
        sb.append("Destination : "+destination+"\n");
        sb.append("Priority    : "+defPriority+"\n");
        sb.append("TimeToLive  : "+defTimeToLive+"\n");
        sb.append("isClosed    : "+closed+"\n");
        return sb.toString();
    }

}

package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;

/**
 * Implements the JMS NullMessage message type.
 */
public class MQeNullMessage 
    extends MQeMessage
    
{
    public static short[] version = { 2, 0, 2, 16 };
    
    //------------------------------------------------------------------------
    // SUMMARY
    // MQeNullMessage constructor
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------ 
    public MQeNullMessage() 
        throws JMSException
    {
        super();
        
        MQeTrace.trace(this, (short) -7911, 1114116L);
        super.messageClass= CLASS_NULL;            
        MQeTrace.trace(this, (short) -7912, 1114120L);
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Clears out the message body. Clearing a message's body does not clear
    // its header values or properties.
    //
    // THROWS
    //      JMSException
    //
    //------------------------------------------------------------------------ 
    public void
    clearBody() 
      throws JMSException
    {
        MQeTrace.trace(this, (short) -7913, 1114116L);
        //Because this is a NULL MESSAGE the body is permanently "clear".
        
        _setReadOnly();
        MQeTrace.trace(this, (short) -7914, 1114120L);
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Returns a string view of this message. Convenience method for
    // debug purposes.
    // 
    // RETURNS
    //      a string view of this message
    //------------------------------------------------------------------------       
    public String 
    toString()
    {
        MQeTrace.trace(this, (short) -7915, 1114116L);
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(NEWLINE);
        sb.append(NULL);
        MQeTrace.trace(this, (short) -7916, 1114120L);
        return sb.toString();
    }   

    //------------------------------------------------------------------------
    // SUMMARY
    // MQe internal method to import data from the MQe representation of the body
    //
    // PARAMETERS
    //  bytes - byte array formatted to MQe representation of message body.
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void  
    _importBody(byte[] bytes)
        throws JMSException
    {
         JMSException e =  new JMSException("cannot import data into a message with no body");
         MQeTrace.trace(this, (short) -7917, 98306L, e);
         throw e;
    }
    
    //------------------------------------------------------------------------
    // SUMMARY
    // MQe internal method to export the data to the MQe representation
    //
    // RETURNS
    //      null, as this message has no body.
    //
    // THROWS
    //      JMSException
    //
    //------------------------------------------------------------------------
    public byte[]
    _exportBody() 
        throws JMSException
    {
        MQeTrace.trace(this, (short) -7918, 98306L);
        return null;   
    }    
}

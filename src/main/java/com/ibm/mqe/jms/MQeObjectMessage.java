package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * Implements the JMS ObjectMessage message type.
 */
public class MQeObjectMessage 
    extends MQeMessage
    implements ObjectMessage
{
    public static short[] version = { 2, 0, 2, 16 };
    
    private byte[] serializedObject = null;

    //------------------------------------------------------------------------
    // SUMMARY
    // MQeObjectMessage constructor
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------ 
    public 
    MQeObjectMessage() 
        throws JMSException
    {
        super();
        
        MQeTrace.trace(this, (short) -8001, 1114116L);

        super.messageClass= CLASS_OBJECT;
        
        MQeTrace.trace(this, (short) -8002, 1114120L);
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // MQeObjectMessage constructor
    //
    // PARAMETERS
    //  object - object to be placed into the message.
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------ 
    public 
    MQeObjectMessage(Serializable object) 
        throws JMSException
    {
        super();
        
        MQeTrace.trace(this, (short) -8003, 1114116L); 

        super.messageClass= CLASS_OBJECT;
        setObject(object);
        MQeTrace.trace(this, (short) -8004, 1114120L);        
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // Sets the serializable object containing this message's data.
    // It is converted to a byte array
    //
    // PARAMETERS
    //  object - object in the message
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------
    public void 
    setObject(Serializable object)
        throws JMSException
    {
        MQeTrace.trace(this, (short) -8005, 1114116L);          
        assertMessageWriteable();
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            serializedObject = baos.toByteArray();
        }
        catch (IOException e)
        {
            serializedObject = null;
            MessageFormatException mfe = new MessageFormatException("object serialization failed");             
            MQeTrace.trace(this, (short) -8007, 98304L, mfe, e);
            mfe.setLinkedException(e);
            throw (mfe);
        }
        finally
        {
            MQeTrace.trace(this, (short) -8008, 1114120L);   
        }
    }

    //------------------------------------------------------------------------
    // SUMMARY
    // gets the serializable object containing this message's data.
    //
    // RETURNS
    //      the deserialized object, or null if there is none
    //
    // THROWS
    //      JMSException
    //------------------------------------------------------------------------ 
    public Serializable
    getObject()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -8009, 1114116L);          
        Serializable object = null;
        try
        {
            if (serializedObject != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(serializedObject);
                ObjectInputStream ois = new ObjectInputStream(bais);
                Object tObject = ois.readObject();
                if (tObject instanceof Serializable)
                    object = (Serializable)tObject;
                else
                    object = null;
            }
        }
        catch (IOException e)
        {
            MessageFormatException mfe = new MessageFormatException("object deserialization failed");
            MQeTrace.trace(this, (short) -8010, 98304L, mfe, e);
            mfe.setLinkedException(e);
            throw (mfe);            
        }
        catch (ClassNotFoundException e)
        {
            MessageFormatException mfe = new MessageFormatException("class not found during object deserialization");
            MQeTrace.trace(this, (short) -8011, 98304L, mfe, e);
            mfe.setLinkedException(e);
            throw (mfe);
        }
        finally
        {
            MQeTrace.trace(this, (short) -8012, 1114120L);   
        }
        return object;
    }


    //------------------------------------------------------------------------
    // SUMMARY
    // Clears out the message body and makes it writeable again. Clearing a
    // message's body does not clear its header values or properties.
    //
    // THROWS
    //      JMSException
    //
    //------------------------------------------------------------------------ 
    public void
    clearBody() 
      throws JMSException
    {
        MQeTrace.trace(this, (short) -8013, 1114116L);
        _setReadWrite();
        serializedObject = null;
        MQeTrace.trace(this, (short) -8014, 1114120L);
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

        MQeTrace.trace(this, (short) -8015, 1114116L); 
        StringBuffer sb = new StringBuffer();
        Serializable object = null;
        sb.append(super.toString());
        sb.append(NEWLINE);
        try
        {
            object = this.getObject();
            if (object != null)
                sb.append(object.toString());
            else
                sb.append(NULL);
        }
        catch (JMSException e)
        {
            sb.append("Object.toString() failed with exception:");
            sb.append(e);
        }
        
        MQeTrace.trace(this, (short) -8016, 1114120L); 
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
        MQeTrace.trace(this, (short) -8017, 65540L);
        serializedObject = bytes;
        MQeTrace.trace(this, (short) -8018, 65544L);
    }
    
    //------------------------------------------------------------------------
    // SUMMARY
    // MQe internal method to export the data to the MQe representation
    //
    // RETURNS
    //      byte array formatted to MQe representation of message body.
    //
    // THROWS
    //      JMSException
    //
    //------------------------------------------------------------------------
    public byte[]
    _exportBody() 
        throws JMSException
    {
        MQeTrace.trace(this, (short) -8019, 65540L);
        MQeTrace.trace(this, (short) -8020, 65544L); 
        if (serializedObject != null)
        {
            return serializedObject;
        }
        else
        {
            return null;
        }
    }
}

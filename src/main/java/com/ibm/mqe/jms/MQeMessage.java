package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * The <code>MQeMessage</code> class is the root class for all MQ Everyplace JMS
 * message types. It provides header fields, property methods, and an
 * acknowledge method.
 */
public abstract class MQeMessage implements Message
{

    public static short version[] = {2, 0, 2, 16};

    /**
     * Default delivery mode for messages.
     */
    public static final int DEFAULT_DELIVERY_MODE = javax.jms.DeliveryMode.PERSISTENT;

    /**
     * Maximum priority a message can have.
     * 9 is the highest priority.
     */
    public static final int MAXIMUM_PRIORITY      = 9;

    /**
     * Minimum priority a message can have.
     * 0 is the lowest priority.
     */
    public static final int MINIMUM_PRIORITY      = 0;

    /**
     * The class of the message
     * @see #_getMessageClass()
     */
    String messageClass = null;

    /**
     * Class used for null messages.
     */
    public static final String CLASS_NULL = "jms_none";


    /**
     * Class for text messages.
     */
    public static final String CLASS_TEXT = "jms_text";


    /**
     * Class used for object messages.
     */
    public static final String CLASS_OBJECT = "jms_object";


    /**
     * Class used for byte messages.
     */
    public static final String CLASS_BYTES = "jms_bytes";


    /**
     * Class used for stream messages.
     */
    public static final String CLASS_STREAM = "jms_stream";


    /**
     * Class used for map messages.
     */
    public static final String CLASS_MAP = "jms_map";


    /**
     * StringBuffer used to represent null values in the provider.
     */
    public static final StringBuffer NULL = new StringBuffer("<null>");


    /**
     * Line separator of the platform.
     */
    protected static final String NEWLINE = System.getProperty("line.separator");


    /**
     * Session to acknowledge when calling acknowledge().
     */
    private MQeSession session = null;


    /**
     * True if messages is read-only.
     */
    boolean readOnly = false;


    /**
     * True if message properties are read-only.
     */
    private boolean propertiesReadOnly = false;


    /**
     * Destination field.
     */
    private Destination JMSDestination = null;


    /**
     * Delivery mode of message.
     */
    private int JMSDeliveryMode = DEFAULT_DELIVERY_MODE;


    /**
     * Reply to destination.
     */
    private javax.jms.Destination JMSReplyTo = null;


    /**
     * The utf8 representation of the message ID.
     */
    private byte[] JMSMessageIDAsBytes = null;


    /**
     * Timestamp field.
     */
    private long JMSTimestamp = 0;


    /**
     * Correlation id of message.
     */
    private String JMSCorrelationID = null;


    /**
     * The byte representation of the correlation ID.
     */
    private byte[] JMSCorrelationIDAsBytes = null;


    /**
     * True if the message may have been delivered before.
     */
    private boolean JMSRedelivered = false;


    /**
     * Externally defined type.
     */
    private String JMSType = null;


    /**
     * Amount of time this message is valid for.
     */
    private long JMSExpiration = 0;


    /**
     * Priority of message.
     */
    private int JMSPriority = DEFAULT_PRIORITY;


    /**
     * Table of all properties in the message.
     */
    private Hashtable properties = new Hashtable();


    /**
     * Length that a correlation ID starting with "ID:" must have: the three prefix characters plus
     * 32 more, so 3 + 32 = 35.
     */
    private static final int MESSAGE_ID_LENGTH = 35;


    /**
     * Property names that assertNameOK rejects, compared ignoring case. These are the JMS message
     * selector keywords.
     */
    static final String[] INVALID_PROPERTY_NAMES = {
        "NULL",
        "TRUE",
        "FALSE",
        "NOT",
        "AND",
        "OR",
        "BETWEEN",
        "LIKE",
        "IN",
        "IS",
        "ESCAPE",
    };


    /**
     * Returns the message ID.
     * <p><b>JMS spec: 3.4.1</b>
     * @exception javax.jms.JMSException if the JMS provider fails to get the message ID due to some internal error.
     */
    public String getJMSMessageID() throws javax.jms.JMSException
    {
        String msgID = null;

        try 
        {
            // An UnsupportedEncodingException from UTF-8 decoding is wrapped in a JMSException
            // with the cause linked, so callers see only JMSException.
            msgID = _outputMessageID(JMSMessageIDAsBytes);
        }
        catch (UnsupportedEncodingException e) 
        {
            JMSException jmsE = new JMSException("UTF8 encoding error");
            MQeTrace.trace(this, (short) -7602, 98304L, jmsE, e);
            jmsE.setLinkedException(e);
            throw jmsE;
        }

        MQeTrace.trace(this, (short) -7601, 3211264L, msgID);
 
        return msgID;
    }


    /**
     * Sets the message ID.
     *<p>
     * The value is stored with an "ext:" prefix so that
     * getJMSMessageID() returns it unchanged.
     * <b>JMS spec: 3.4.1</b>
     * @param id the message ID value
     * @exception javax.jms.JMSException if the ID can't be encoded
     */
    public void setJMSMessageID(String id) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7603, 3211264L, id);
 
        _internalSetMessageID(id);
    }


    /**
     * Returns the time a message was handed off to a provider to be sent.
     * This is set by the provider during the send() call.
     * The value is in the format of normal Java millisecond time values. 
     * <b>JMS spec: 3.4.2</b>
     * @see java.lang.System#currentTimeMillis()
     * @exception JMSException never thrown
     */
    public long getJMSTimestamp() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7604, 3211264L, new Long(JMSTimestamp));
 
        return JMSTimestamp;
    }


    /**
     * Sets the message timestamp. 
     * <b>JMS spec: 3.4.2</b>
     * @param timestamp the timestamp value in Java time
     * @exception JMSException never thrown
     * @see java.lang.System#currentTimeMillis()  
     */
    public void setJMSTimestamp(long timestamp) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7605, 3211264L, new Long(timestamp));
 
        JMSTimestamp = timestamp;
    }


    /**
     * Returns the correlation ID in the form of a byte array.
     * <b>JMS spec: 3.4.3</b>
     * @see #setJMSCorrelationIDAsBytes(byte[]).
     * @exception javax.jms.JMSException never thrown
     */
    public byte[] getJMSCorrelationIDAsBytes() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7606, 3211264L, JMSCorrelationIDAsBytes);
 
        return JMSCorrelationIDAsBytes;
    }


    /**
     * Sets the correlation ID in the form of an array of bytes.
     * Only the bytes before the first zero byte are used; a null or empty
     * array, or one starting with a zero byte, clears the correlation ID.
     * <b>JMS spec: 3.4.3</b>
     * @param correlationID the correlation ID in the form of an array of
     *                      bytes to set the correlation ID to.
     * @see #getJMSCorrelationIDAsBytes().
     * @exception javax.jms.JMSException never thrown
     */
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7607, 1114116L);

        try
        {
            // Both fields are cleared together so getJMSCorrelationID and
            // getJMSCorrelationIDAsBytes agree.
            if (correlationID == null || correlationID.length == 0 || (correlationID != null && correlationID[0] == '\0'))
            {
                JMSCorrelationID = null;
                JMSCorrelationIDAsBytes = null;
            }
            else
            {
                // Counts the bytes up to the first zero byte or the end of the array, whichever
                // comes first. For example, {0x41, 0x42, 0, 0x43} gives a length of 2, so only the
                // first two bytes are kept.
                int length = 0;

                while (length < correlationID.length && correlationID[length] != '\0') length++;

                // The kept bytes are copied into a new array, so later changes to the caller's
                // array do not alter the stored ID. The String form is decoded with the platform
                // default charset, while setJMSCorrelationID encodes with UTF-8.
                JMSCorrelationIDAsBytes = new byte[length];
                System.arraycopy(correlationID, 0, JMSCorrelationIDAsBytes, 0, length);
                JMSCorrelationID = new String(JMSCorrelationIDAsBytes);
            }
        }
        finally
        {
            MQeTrace.trace(this, (short) -7608, 1114120L);
        }

    }


    /**
     * Sets the correlation ID from a String.
     * <b>JMS spec: 3.4.3</b>
     * @param correlationID the Sting containing the correlationID to set.
     * @see #getJMSCorrelationID().
     * @exception JMSException thrown if the String supplied starts with
     *                         "ID:", a prefix reserved for provider-generated
     *                         message ID values, and is not of their length.
     */
    public void setJMSCorrelationID(String correlationID) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7609, 1114116L);

        try
        {
            // A null clears both the String and the byte form, so both getters then return null.
            if (correlationID == null)
            {
                JMSCorrelationID = null;
                JMSCorrelationIDAsBytes = null;
            }
            else
            {
                // Only the exact prefixes "ID:" and "id:" are checked. Such a value must be
                // exactly MESSAGE_ID_LENGTH (35) characters long, so "ID:" followed by 32
                // characters passes and "ID:abc" throws. Any other string is accepted as it is.
                if ((correlationID.startsWith("ID:") || correlationID.startsWith("id:"))
                    && correlationID.length() != MESSAGE_ID_LENGTH)
                {
                    JMSException jmsE = new JMSException("'ID:' prefix reserved for provider-generated message ID values");
                    MQeTrace.trace(this, (short) -7610, 98304L, jmsE);
                    throw jmsE;
                }

                // The check above runs before anything is assigned, so a rejected value leaves the
                // previous correlation ID in place. Both forms are set together so the String and
                // byte getters agree. The bytes are the UTF-8 encoding of the string.
                JMSCorrelationIDAsBytes = correlationID.getBytes("UTF8");
                JMSCorrelationID = correlationID;
            }
        }
        catch (UnsupportedEncodingException e)
        {
            JMSException jmsE = new JMSException("UTF8 encoding error");
            MQeTrace.trace(this, (short) -7611, 98304L, jmsE, e);
            jmsE.setLinkedException(e);
            throw jmsE;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7612, 1114120L);
        }

    }


    /**
     * Returns the String value of the message correlation ID.
     * <b>JMS spec: 3.4.3</b>
     * @see #setJMSCorrelationID(String correlationID).
     * @exception JMSException never thrown
     */
    public String getJMSCorrelationID() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7613, 3211264L, JMSCorrelationID);
 
        return JMSCorrelationID;
    }


    /**
     * Returns a Destination object to which the message should
     * be replied.
     * <b>JMS spec: 3.4.4</b>
     * @exception javax.jms.JMSException never thrown
     */
    public javax.jms.Destination getJMSReplyTo() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7614, 3211264L);
 
        return JMSReplyTo;
    }


    /**
     * Sets a Destination object to which the reply message should
     * be replied.
     * <b>JMS spec: 3.4.4</b>
     * @exception javax.jms.JMSException never thrown
     */
    public void setJMSReplyTo(javax.jms.Destination destination) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7615, 3211264L);
 
        JMSReplyTo = destination;
    }


    /**
     * Returns the destination of the message.
     * <b>JMS spec: 3.4.5</b>
     * @exception javax.jms.JMSException never thrown
     */
    public javax.jms.Destination getJMSDestination() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7616, 3211264L);
 
        return JMSDestination;
    }


    /**
     * Sets the destination of the message.
     * <b>JMS spec: 3.4.5</b>
     * @exception javax.jms.JMSException never thrown
     */
    public void setJMSDestination(javax.jms.Destination destination) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7617, 3211264L);
 
        JMSDestination = destination;
    }


    /**
     * Returns the delivery mode.
     * <b>JMS spec: 3.4.6</b>
     * @see #setJMSDeliveryMode(int jmsDeliveryMode)
     * @exception javax.jms.JMSException never thrown
     */
    public int getJMSDeliveryMode() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7618, 3211264L, new Integer(JMSDeliveryMode));
 
        return JMSDeliveryMode;
    }


    /**
     * Sets the delivery mode of the message.
     * <b>JMS spec: 3.4.6</b>
     * @param jmsDeliveryMode the delivery mode for the message
     * @see #getJMSDeliveryMode()
     * @exception javax.jms.JMSException if the delivery mode is invalid
     */
    public void setJMSDeliveryMode(int jmsDeliveryMode) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7619, 1114116L);
 
        // Only the two DeliveryMode constants are accepted. Any other value throws and leaves the
        // current mode unchanged.
        if (jmsDeliveryMode != javax.jms.DeliveryMode.NON_PERSISTENT
            && jmsDeliveryMode != javax.jms.DeliveryMode.PERSISTENT)
        {
            JMSException jmsE = new JMSException("invalid delivery mode");
            MQeTrace.trace(this, (short) -7620, 98304L, jmsE);
            throw jmsE;
        }

        JMSDeliveryMode = jmsDeliveryMode;
        MQeTrace.trace(this, (short) -7621, 1114120L);
    }


    /**
     * Returns an indication that the message may contain a duplicate
     * message. 
     * <p>
     * That is to say, that another message has been received
     * by the consumer which has the same message ID. 
     * <b>JMS spec: 3.4.7</b>
     * @see #setJMSRedelivered(boolean jmsRedelivered)
     * @exception javax.jms.JMSException never thrown
     */
    public boolean getJMSRedelivered() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7622, 3211264L, new Boolean(JMSRedelivered));
 
        return JMSRedelivered;
    }


    /**
     * Sets an indication that the message may contain a duplicate message.
     * <b>JMS spec: 3.4.7</b>
     * @param jmsRedelivered the value of the redelivery indicator
     * @see #getJMSRedelivered()
     * @exception javax.jms.JMSException never thrown
     */
    public void setJMSRedelivered(boolean jmsRedelivered) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7623, 3211264L, new Boolean(jmsRedelivered));
 
        JMSRedelivered = jmsRedelivered;
    }


    /**
     * Returns the message type identifier.
     * <b>JMS spec: 3.4.8</b>
     * @see #setJMSType(String jmsType)
     * @exception javax.jms.JMSException never thrown
     */
    public String getJMSType() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7624, 3211264L, JMSType);
 
        return JMSType;
    }


    /**
     * Sets the message type identifier.
     * <b>JMS spec: 3.4.8</b>
     * @param jmsType the message type identifier supplied by the client
     * @see #getJMSType()
     * @exception javax.jms.JMSException never thrown
     */
    public void setJMSType(String jmsType) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7625, 3211264L, jmsType);
 
        JMSType = jmsType;
    }


    /**
     * Returns the message's expiration value.
     * <b>JMS spec: 3.4.9</b>
     * @exception javax.jms.JMSException never thrown
     */
    public long getJMSExpiration() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7626, 3211264L, new Long(JMSExpiration));
 
        return JMSExpiration;
    }


    /**
     * Sets the message's expiration value.
     * <b>JMS spec: 3.4.9</b>
     * @param expiration the message's expiration value
     * @see #getJMSExpiration()
     * @exception javax.jms.JMSException never thrown
     */
    public void setJMSExpiration(long expiration) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7627, 3211264L, new Long(expiration));
 
        JMSExpiration = expiration;
    }


    /**
     * Returns the priority level of this message.
     * <b>JMS spec: 3.4.10</b>
     * @see #setJMSPriority(int jmsPriority)
     * @exception javax.jms.JMSException never thrown
     */

    public int getJMSPriority() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7628, 3211264L, new Integer(JMSPriority));
 
        return JMSPriority;
    }


    /**
     * Sets the priority level for this message.
     * <b>JMS spec: 3.4.10</b>
     * @param jmsPriority the priority value
     * @see #getJMSPriority()
     * @exception javax.jms.JMSException if priority number is outside of range 0-9
     */
    public void setJMSPriority(int jmsPriority) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7629, 1114116L);
 
        // The bounds are inclusive: 0 and 9 are accepted, while -1 and 10 throw. On failure the
        // current priority is kept.
        if (jmsPriority > MAXIMUM_PRIORITY || jmsPriority < MINIMUM_PRIORITY)
        {
            JMSException jmsE = new JMSException("priority out of range");
            MQeTrace.trace(this, (short) -7630, 98304L, jmsE);
            throw jmsE;
        }
        else
        {
            JMSPriority = jmsPriority;
            MQeTrace.trace(this, (short) -7631, 1114120L);
        }
    }


    /**
     * Clears a message's properties.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException never thrown
     */
    public void clearProperties() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7632, 1114116L);
 
        // Resetting the flag lets properties be set again after _setReadOnly. The body flag
        // readOnly is left alone, so the body stays read-only.
        propertiesReadOnly = false;
        properties.clear();
        MQeTrace.trace(this, (short) -7633, 1114120L);
    }


    /**
     * Returns true if a property with this name exists, false otherwise.
     * <b>JMS spec: 3.4.11</b>
     * @param name the name of the property to test for
     * @exception javax.jms.JMSException never thrown
     */
    public boolean propertyExists(String name) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7634, 1114116L);
 
        boolean exists = false;

        // A null name returns false instead of reaching Hashtable.containsKey, which would throw
        // NullPointerException. Unlike the getters, a blank name is not rejected here; it is
        // looked up as it is.
        if (name != null) exists = properties.containsKey(name);

        MQeTrace.trace(this, (short) -7635, 1114120L);
        return exists;
    }


    /**
     * Returns the value of the given Boolean property.
     * A missing property gives false.
     * <b>JMS spec: 3.4.11</b>
     * @param name the name of the Boolean property
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to a boolean
     */
    public boolean getBooleanProperty(String name) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7636, 1114116L);
 
        try 
        {
            Object value;
            // A null or blank name throws IllegalArgumentException before any lookup. This is not
            // a JMSException. The same holds for every typed getter below.
            assertNotNull(name);
            value = properties.get(name);
 
            return(toBoolean(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7637, 1114120L);
        }
 
    }


    /**
     * Returns the byte value of the given property.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to a byte.
     *                           java.lang.NumberFormatException the property doesn't exist or
     *                           the String property couldn't be converted to a byte.
     */
    public byte getByteProperty(String name) throws javax.jms.JMSException, NumberFormatException
    {
        MQeTrace.trace(this, (short) -7638, 1114116L);
 
        try 
        {
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            return(toByte(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7639, 1114120L);
        }
 
    }


    /**
     * Returns the short value of the given property.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to a short.
     *                              NumberFormatException the property doesn't exist or
     *                              the String property couldn't be converted to a short.
     */
    public short getShortProperty(String name) throws javax.jms.JMSException, NumberFormatException
    {
        MQeTrace.trace(this, (short) -7640, 1114116L);
 
        try 
        {
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            return(toShort(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7641, 1114120L);
        }
 
    }


    /**
     * Returns the int value of the given property.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to an int.
     *                          java.lang.NumberFormatException the property doesn't exist or
     *                          the String property couldn't be converted to an int.
     */
    public int getIntProperty(String name) throws javax.jms.JMSException, NumberFormatException
    {
        MQeTrace.trace(this, (short) -7642, 1114116L);
 
        try 
        {
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            return(toInt(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7643, 1114120L);
        }
 
    }


    /**
     * Returns the value of the given property as a long.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to a long.
     *                          java.lang.NumberFormatException the property doesn't exist or
     *                          the String property couldn't be converted to a long.
     */
    public long getLongProperty(String name) throws javax.jms.JMSException, NumberFormatException
    {
        MQeTrace.trace(this, (short) -7644, 1114116L);
 
        try 
        {
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            return(toLong(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7645, 1114120L);
        }
 
    }


    /**
     * Returns the value of the given property as a float.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to a float.
     *                          java.lang.NullPointerException the property doesn't exist.
     */
    public float getFloatProperty(String name) throws javax.jms.JMSException, NullPointerException
    {
        MQeTrace.trace(this, (short) -7646, 1114116L);
 
        try 
        {
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            return(toFloat(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7647, 1114120L);
        }
 
    }


    /**
     * Returns the value of the given property as a double.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the value can't be converted
     *                                   to a double.
     *                          java.lang.NullPointerException the property doesn't exist.
     */
    public double getDoubleProperty(String name) throws javax.jms.JMSException, NullPointerException
    {
        MQeTrace.trace(this, (short) -7648, 1114116L);
 
        try 
        {
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            return(toDouble(value));
        }
        finally
        {
            MQeTrace.trace(this, (short) -7649, 1114120L);
        }
 
    }


    /**
     * Returns the value of the given property as a String.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException never thrown
     */
    public String getStringProperty(String name) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7650, 1114116L);
 
        try 
        {
            String str = null;
            Object value;
 
            assertNotNull(name);
            value = properties.get(name);
 
            // Any stored value is returned through toString, so an Integer 5 gives "5" and a
            // Boolean gives "true" or "false". A missing property and the NULL marker both give
            // null.
            if (value == null || value == MQeMessage.NULL) str = null;
            else str = value.toString();
 
            return str;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7651, 1114120L);
        }
 
    }


    /**
     * Returns the value of the given property as a Java object,
     * or null if there is no such property.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException never thrown
     */
    public Object getObjectProperty(String name) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7652, 1114116L);
 
        try 
        {
            Object value = null;

            assertNotNull(name);
            value = properties.get(name);
            // The NULL marker is turned back into null, so a property set to null and a missing
            // property look the same here. propertyExists tells them apart.
            if (value == MQeMessage.NULL) value = null;

            return value;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7653, 1114120L);
        }
 
    }


    /**
     * Returns an enumeration of all the property names.
     *<p>
     * Note that JMS defined header fields are not included in this 
     * enumeration.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException never thrown
     */

    public Enumeration getPropertyNames() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7654, 3211264L);
 
        // The names come straight from the property table, so they include any set through
        // _setReservedProperty. JMS header fields are never in it.
        return properties.keys();
    }


    /**
     * Sets a Boolean property value with the given name, into the
     * message.
     *<p>
     * Properties values are restricted to the property name
     * naming restrictions laid out in the JMS Specifications.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the property name is 
     *                                   not legal.
     *            javax.jms.MessageNotWriteableException if the message
     *                                    properties are read only.
     */
    public void setBooleanProperty(String name, boolean value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7655, 1114116L);
 
        // The read-only check comes before the name check, so on a read-only message an illegal
        // name still reports MessageNotWriteableException. Every setter below follows the same
        // order.
        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Boolean(value));
        MQeTrace.trace(this, (short) -7656, 1114120L);
    }


    /**
     * Sets a Byte property value with the given name, into the Message.
     * @exception javax.jms.JMSException the property name is
     *                                   not legal.
     *                                   javax.jms.MessageNotWriteableException if the message
     *                                   properties are read only.
     */
    public void setByteProperty(String name, byte value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7657, 1114116L);

        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Byte(value));
        MQeTrace.trace(this, (short) -7658, 1114120L);
    }


    /**
     * Sets a short property value with the given name, into the Message.
     * @exception javax.jms.JMSException the property name is 
     *                                   not legal.
     *                                        javax.jms.MessageNotWriteableException if the message
     *                                    properties are read only.
     */
    public void setShortProperty(String name, short value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7659, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Short(value));
        MQeTrace.trace(this, (short) -7660, 1114120L);
    }


    /**
     * Sets a int property value with the given name, into the Message.
     * @exception javax.jms.JMSException the property name is
     *                                   not legal.
     *                                        javax.jms.MessageNotWriteableException if the message
     *                                    properties are read only.
     */
    public void setIntProperty(String name, int value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7661, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Integer(value));
        MQeTrace.trace(this, (short) -7662, 1114120L);
    }


    /**
     * Sets a long property value with the given name, into the Message.
     * @exception javax.jms.JMSException the property name is
     *                                   not legal.
     *                                        javax.jms.MessageNotWriteableException if the message
     *                                    properties are read only.
     */
    public void setLongProperty(String name, long value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7663, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Long(value));
        MQeTrace.trace(this, (short) -7664, 1114120L);
    }


    /**
     * Sets a float property value with the given name, into the Message.
     * @see #getFloatProperty
     * @exception javax.jms.JMSException the property name is 
     *                                   not legal.
     *                                        javax.jms.MessageNotWriteableException if the message
     *                                    properties are read only.
     */
    public void setFloatProperty(String name, float value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7665, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Float(value));
        MQeTrace.trace(this, (short) -7666, 1114120L);
    }


    /**
     * Sets a double property value with the given name, into the Message.
     * @see #getDoubleProperty
     * @exception javax.jms.JMSException the property name is
     *                                   not legal.
     *                                        javax.jms.MessageNotWriteableException if the message
     *                                    properties are read only.
     */
    public void setDoubleProperty(String name, double value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7667, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);
        properties.put(name, new Double(value));
        MQeTrace.trace(this, (short) -7668, 1114120L);
    }


    /**
     * Sets a String property value with the given name, into the Message.
     * @exception javax.jms.JMSException the property name is 
     *                                   not legal.
     *                                        javax.jms.MessageNotWriteableException if the message 
     *                                    properties are read only.
     */
    public void setStringProperty(String name, String value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7669, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);

        // Hashtable cannot hold null values, so a null is stored as the shared NULL marker. The
        // getters compare against it by identity (==) and report null. This means an equal
        // StringBuffer that is a different object would not count as null.
        if (value == null) properties.put(name, MQeMessage.NULL);
        else properties.put(name, value);
        MQeTrace.trace(this, (short) -7670, 1114120L);
    }


    /**
     * Sets a java object property value with the given name, into the
     * Message.
     *<p>
     * Values are restricted to String, Number and Boolean objects.
     * Names are also restricted to the property name restrictions laid
     * out in the JMS Specification.
     * <b>JMS spec: 3.4.11</b>
     * @exception javax.jms.JMSException the property name is 
     *                                   not legal or the value has an invalid type.
     *                                            javax.jms.MessageNotWriteableException if the message 
     *                                    properties are read only.
     */
    public void setObjectProperty(String name, Object value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7671, 1114116L);
 
        assertPropertiesWriteable();
        assertNameOK(name);

        // The accepted types are String, Boolean and any Number subclass. Number includes types
        // such as BigDecimal that none of the to* converters accept. Reading such a value back
        // with a typed getter throws MessageFormatException, but getObjectProperty and
        // getStringProperty still return it.
        if (value == null) properties.put(name, MQeMessage.NULL);
        else if (value instanceof String || value instanceof Number || value instanceof Boolean )
        {
            properties.put(name, value);
        }
        else 
        {
            MessageFormatException mfE = new MessageFormatException("invalid object type");
            MQeTrace.trace(this, (short) -7672, 98304L, mfE, value);
            throw mfE;
        }

        MQeTrace.trace(this, (short) -7673, 1114120L);
    }


    /**
     * Acknowledges the message through its session, if one has been set.
     * <b>JMS spec: *none*</b>
     * @exception javax.jms.JMSException if there is a problem in
     *                                   acknowledging the messages.
     */
    public void acknowledge() throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7674, 1114116L);
 
        // Without a session this does nothing, so acknowledging a message that never went through
        // setSession succeeds without effect.
        if (session != null) session.userAcknowledge();
        MQeTrace.trace(this, (short) -7675, 1114120L);
    }


    /**
     * Sets a session to acknowledge when calling acknowledge().
     *
     * @param session the session to acknowledge.
     */
    void setSession(MQeSession session)
    {
        MQeTrace.trace(this, (short) -7676, 65540L);
        // The session is kept by reference and used by acknowledge. Passing null makes acknowledge
        // a no-op.
        this.session = session;
    }


    /**
     * Clears out the message body. Clearing the message's body does
     * not clear the message's header values or property entries.
     * <b>JMS spec: 3.8.1</b>
     * @exception javax.jms.JMSException if the body can't be cleared
     */
    public abstract void clearBody() throws javax.jms.JMSException;


    /**
     * Imports data from a byte stream.
     * An implementation for _exportBody must also be
     * supplied by derived classes.
     */
    public abstract void _importBody(byte[] byteArray) throws Exception;


    /**
     * Exports data to a byte stream.
     * An implementation for _importBody must also be
     * supplied by derived classes.
     */
    public abstract byte[] _exportBody() throws Exception;


    /**
     * Sets the value of a property without any name checks
     * or read-only checks. Used by the provider to set
     * reserved properties.
     *
     * @param name name of the property
     * @param value the value that it's set to.
     */
    public void _setReservedProperty(String name, Object value) throws javax.jms.JMSException
    {
        MQeTrace.trace(this, (short) -7677, 65540L);

        // There are no name, type or read-only checks here. This is the only method in this class
        // that can store types the public setters reject, such as byte[] or Character. A null
        // value becomes the NULL marker. A null name makes Hashtable.put throw
        // NullPointerException.
        if (value == null) properties.put(name, MQeMessage.NULL);
        else properties.put(name, value);
        MQeTrace.trace(this, (short) -7678, 65544L);
    }


    /**
     * Sets the message into read-only. All message body
     * writing methods will throw the corresponding JMS
     * exception if these methods are attempted.
     */
    public void _setReadOnly()
    {
        MQeTrace.trace(this, (short) -7679, 65540L);

        // Both flags are set together, so after this both property setters and the body writers
        // are refused.
        propertiesReadOnly = true;
        readOnly = true;
        MQeTrace.trace(this, (short) -7680, 65544L);
    }


    /**
     * Makes the message body and properties writeable again.
     */
    void _setReadWrite()
    {
        MQeTrace.trace(this, (short) -7681, 65540L);

        // Clears both flags together, undoing _setReadOnly for properties and body alike.
        propertiesReadOnly = false;
        readOnly = false;
        MQeTrace.trace(this, (short) -7682, 65544L);
    }


    /**
     * Tests whether the name of the property is valid
     * JMS property identifier.
     */
    public boolean isSettablePropertyName(String name)
    {
        boolean settable = false;

        try 
        {
            // Catching Exception turns both the IllegalArgumentException for null or blank names
            // and every MessageFormatException into false.
            assertNameOK(name);
            settable = true;
        }
        catch (Exception e) 
        {
            settable = false;
        }

        return settable;
    }


    /**
     * Assures a name of a property is legal.
     * @exception javax.jms.MessageFormatException 
     *                          The property is not a legal value.
     *            java.lang.IllegalArgumentException
     *                          the name is a null or empty string.
     */
    void assertNameOK(String name) throws IllegalArgumentException, MessageFormatException
    {
        MQeTrace.trace(this, (short) -7683, 65540L);

        try
        {
            assertNotNull(name);
            boolean ok = true;

            // assertNotNull has already rejected null and blank names, so charAt(0) always has a
            // character to read. A name with leading spaces, such as " a", passes assertNotNull
            // but fails here.
            if (!MQeJMSUtilityMethods.isJavaIdentifierStart(name.charAt(0)))
            {

                MessageFormatException mfe = new MessageFormatException("property name starts with an invalid character");
                MQeTrace.trace(this, (short) -7684, 65540L, mfe);
                throw mfe;
            }

            // Every remaining character must be a Java identifier part. The first one that is not
            // throws.
            for (int tl = 1; tl < name.length() && ok; tl++) 
            {
                char c = name.charAt(tl);
                if(!MQeJMSUtilityMethods.isJavaIdentifierPart(c))
                {
                    MessageFormatException mfe = new MessageFormatException("property name contains an invalid character");
                    MQeTrace.trace(this, (short) -7685, 65540L, mfe);
                    throw mfe;
                }
            }

            boolean reserved = false;

            // Reserved words are matched against the whole name, ignoring case. So "null", "Like"
            // and "and" are rejected, while a name that only contains one, such as "ANDROID", is
            // allowed.
            for (int tl = 0; tl < INVALID_PROPERTY_NAMES.length; tl++) 
            {
                String invalid = INVALID_PROPERTY_NAMES[tl];

                if (name.equalsIgnoreCase(invalid))
                {
                    reserved = true;
                    break;
                }
            }

            // Checks run in this order: reserved words first, then the JMS prefix. Only the
            // all-upper "JMS" and all-lower "jms" prefixes are tested, so a mixed-case name such
            // as "Jmsfoo" falls through and is accepted.
            if (reserved)
            {
                MessageFormatException mfe = new MessageFormatException("invalid property name: " + name);
                MQeTrace.trace(this, (short) -7686, 65540L, mfe);
                throw mfe;
            }
            else if (name.startsWith("JMS") || name.startsWith("jms"))
            {
                // A JMSX name is legal only if it matches, ignoring case, one of the names from
                // MQeConnectionMetaData._getJMSXEnumeration. "JMS_" names and every other
                // JMS-prefixed name throw below.
                if(name.startsWith("JMSX") || name.startsWith("jmsx"))
                {
                    boolean validJMSX = false;
                    Enumeration e = MQeConnectionMetaData._getJMSXEnumeration();

                    while (e.hasMoreElements())
                    {
                        String property = (String)e.nextElement();
                        if(name.equalsIgnoreCase(property))
                        {
                            validJMSX = true;
                            break;
                        }
                    }

                    if (!validJMSX)
                    {
                        MessageFormatException mfE;
                        mfE = new MessageFormatException("unsupported JMSX property: " + name);
                        MQeTrace.trace(this, (short) -7687, 65540L, mfE);
                        throw mfE;
                    }
                }
                else if (name.startsWith("jms_") || name.startsWith("JMS_"))
                {
                    // No provider-specific properties are supported.
                    MessageFormatException mfe = new MessageFormatException("unsupported provider-specific property: " + name);
                    MQeTrace.trace(this, (short) -7688, 65540L, mfe);
                    throw mfe;
                }
                else
                {
                    // Other names starting with 'JMS' are reserved.
                    MessageFormatException mfe = new MessageFormatException("invalid application-specific property name: " + name);
                    MQeTrace.trace(this, (short) -7689, 65540L, mfe);
                    throw mfe;
                }
            }
        }
        finally
        {
            MQeTrace.trace(this, (short) -7690, 1114120L);
        }

    }


    /**
     * Throws an exception if the argument is null, or empty String. 
     * Used to state illegal properties.
     */
    void assertNotNull(String s) throws IllegalArgumentException
    {
        // trim() makes a name made only of spaces count as empty. The exception is
        // IllegalArgumentException, which is unchecked, so it passes through callers that declare
        // only JMSException.
        if (s == null || s.trim().length() == 0)
        {
            IllegalArgumentException iae;
            iae = new IllegalArgumentException(
                "property name must not be "
                + ((s == null)
                    ? "null"
                : "an empty String"));
            MQeTrace.trace(this, (short) -7691, 65540L, iae);
            throw iae;
        }
    }


    /**
     * Throws a MesageNotWriteableException
     * Used if the message is read-only.
     */
    void assertMessageWriteable()  throws MessageNotWriteableException
    {
        // Throws once _setReadOnly has been called, until _setReadWrite clears the flag.
        if (readOnly) 
        {
            MessageNotWriteableException mnwE;
            mnwE = new MessageNotWriteableException("message is read only");
            MQeTrace.trace(this, (short) -7692, 98304L, mnwE);
            throw mnwE;
        }
    }


    /**
     * Throws a MessageNotReadableException
     * Used if the message is still writeable.
     */
    void assertMessageNotWriteable() throws MessageNotReadableException
    {
        // Passes only after _setReadOnly has been called. While the body is still writeable, it
        // throws MessageNotReadableException.
        if (!readOnly)
        {
            MessageNotReadableException mnre;
            mnre = new MessageNotReadableException("message is writeable");
            MQeTrace.trace(this, (short) -7693, 98304L, mnre);
            throw mnre;
        }
    }


    /**
     * Throws a MessageNotWriteableException
     * Used if the properties are read-only.
     */
    void assertPropertiesWriteable()  throws MessageNotWriteableException
    {
        if (propertiesReadOnly) 
        {
            MessageNotWriteableException mnwE;
            mnwE = new MessageNotWriteableException("message properties are read only");
            MQeTrace.trace(this, (short) -7694, 98304L, mnwE);
            throw mnwE;
        }
    }


    /**
     * Converts the object type to a Boolean primitive.
     */
    boolean toBoolean(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7695, 65540L);

        boolean bool = true;

        try 
        {
            // A missing property or the NULL marker gives false rather than an exception. A String
            // converts through Boolean.valueOf, so "TRUE" and "true" give true, and any other
            // text, including "yes", gives false. Types other than Boolean and String throw
            // MessageFormatException.
            if (value != null && value != MQeMessage.NULL)
            {
                if (value instanceof Boolean) 
                {
                    bool = ((Boolean) value).booleanValue();
                }
                else if (value instanceof String)
                {
                    String bl = (String) value;
                    bool = Boolean.valueOf(bl).booleanValue();
                }
                else
                {
                    MessageFormatException mfe;
                    mfe = new MessageFormatException("invalid property type conversion");
                    MQeTrace.trace(this, (short) -7696, 98304L, mfe, value);
                    throw mfe;
                }
            }
            else bool = false;
        }
        finally
        {
             MQeTrace.trace(this, (short) -7697, 65544L);
        }
 
        return(bool); 
    }


    /**
     * Converts the object to a byte.
     */
    byte toByte(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7698, 65540L);
 
        byte theByte;
 
        try 
        {
            // Only a Byte or a String is accepted. Short, Integer and other wider types throw
            // MessageFormatException even when the value would fit. A missing or null value throws
            // NumberFormatException. For example, "12" gives 12, while "200" makes Byte.parseByte
            // throw NumberFormatException because it is outside -128..127.
            if (value != null && value != MQeMessage.NULL) 
            {
                if (value instanceof Byte)
                {
                    theByte = ((Byte) value).byteValue();
                }
                else if (value instanceof String)
                {
                    String byteS = (String) value;
                    theByte = Byte.parseByte(byteS);
                }
                else
                {
                    MessageFormatException mfe;
                    mfe = new MessageFormatException("invalid property type conversion");
                    MQeTrace.trace(this, (short) -7700, 98304L, mfe, value);
                    throw mfe;
                }
            }
            else 
            {
                NumberFormatException nfe = new NumberFormatException("attempt to convert a null to a byte");
                MQeTrace.trace(this, (short) -7699, 98304L, nfe);
                throw nfe;
            }
        }
        finally
        {
            MQeTrace.trace(this, (short) -7701, 65544L);
        }
 
        return(theByte);
    }


    /**
     * Converts the property value to an array of bytes.
     */
    byte[] toBytes(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7702, 65540L);
 
        byte[] bytes = null;
 
        try 
        {
            // A missing value or the NULL marker returns null instead of throwing. Only a byte[]
            // is accepted, and the stored array itself is returned, not a copy. The public setters
            // never store a byte[], so such a value can only come from _setReservedProperty.
            if (value != null && value != MQeMessage.NULL) 
            {
                if (value instanceof byte[])
                {
                    bytes = (byte[]) value;
                }
                else
                {
                    MessageFormatException mfe = new MessageFormatException("invalid property type conversion");
                    MQeTrace.trace(this, (short) -7703, 98304L, mfe, value);
                    throw mfe;
                }
            }
        }
        finally
        {
            MQeTrace.trace(this, (short) -7704, 65544L);
        }
 
        return (bytes);
    }


    /**
     * Converts a property value to a char.
     */
    char toChar(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7705, 65540L);
 
        try 
        {
            char c;

            // Only a Character converts. setObjectProperty rejects Character, so such a value can
            // only come from _setReservedProperty. A missing value throws NullPointerException.
            if (value != null && value != MQeMessage.NULL)
            {
                if (value instanceof Character)
                {
                    c = ((Character)value).charValue();
                }
                else
                {
                    MessageFormatException mfe = new MessageFormatException("invalid property type conversion");
                    MQeTrace.trace(this, (short) -7707, 98304L, mfe, value);
                    throw mfe;
                }
            }
            else
            {
                NullPointerException npe;
                npe = new NullPointerException("attempt to convert a null to a char");
                MQeTrace.trace(this, (short) -7706, 98304L, npe);
                throw npe;
            }

            return c;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7708, 65544L);
        }

    }


    /**
     * Converts a property value to a double.
     */
    double toDouble(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7709, 65540L);

        try 
        {
            double theDouble = -0.0;

            // Double and String convert, and Float widens. Integral types throw
            // MessageFormatException. A missing value throws NullPointerException, not
            // NumberFormatException.
            if (value == null || value == MQeMessage.NULL)
            {
                NullPointerException npe;
                npe = new NullPointerException("attempt to convert a null to a double");
                MQeTrace.trace(this, (short) -7710, 98304L, npe);
                throw npe;
            }
            else if (value instanceof Double)
            {
                theDouble = ((Double) value).doubleValue();
            }
            else if (value instanceof Float)
            {
                theDouble = ((Float)value).doubleValue();
            }
            else if (value instanceof String)
            {
                String bl = (String) value;
                theDouble = Double.valueOf(bl).doubleValue();
            }
            else
            {
                MessageFormatException mfe;
                mfe = new MessageFormatException("invalid property type conversion");
                MQeTrace.trace(this, (short) -7711, 98304L, mfe, value);
                throw mfe;
            }

            return theDouble;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7712, 65544L);
        }

    }


    /**
     * Converts the object value to a float.
     */
    float toFloat(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7713, 65540L);

        try
        {
            float theFloat = -0.0F;

            // Only Float and String convert. A Double throws MessageFormatException. A missing
            // value throws NullPointerException, unlike the integral converters, which throw
            // NumberFormatException. Float.valueOf throws NumberFormatException for text such as
            // "abc".
            if (value == null || value == MQeMessage.NULL)
            {
                NullPointerException npe;
                npe = new NullPointerException("attempt to convert a null to a float");
                MQeTrace.trace(this, (short) -7714, 98304L, npe);
                throw npe;
            }
            else if (value instanceof Float)
            {
                theFloat = ((Float) value).floatValue();
            }
            else if (value instanceof String)
            {
                String bl = (String) value;
                theFloat = Float.valueOf(bl).floatValue();
            }
            else
            {
                MessageFormatException mfe;
                mfe = new MessageFormatException("invalid property type conversion");
                MQeTrace.trace(this, (short) -7715, 98304L, mfe, value);
                throw mfe;
            }
            return theFloat;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7716, 65544L);
        }

    }


    /**
     * Converts the object to an integer primitive.
     */
    int toInt(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7717, 65540L);

        try 
        {
            int theInt = -999;

            // Accepts Integer, String, and Short or Byte, which widen without loss. Long throws
            // MessageFormatException even for small values. A missing or null value throws
            // NumberFormatException.
            if (value == null || value == MQeMessage.NULL)
            {
                NumberFormatException nfe;
                nfe = new NumberFormatException("attempt to convert a null to an int");
                MQeTrace.trace(this, (short) -7718, 98304L, nfe);
                throw nfe;
            }
            else if (value instanceof Integer)
            {
                theInt = ((Integer) value).intValue();
            }
            else if (value instanceof Short)
            {
                short theShort = ((Short) value).shortValue();
                theInt = theShort;
            }
            else if (value instanceof Byte)
            {
                byte theByte = ((Byte) value).byteValue();
                theInt = theByte;
            }
            else if (value instanceof String)
            {
                String intS = (String) value;
                theInt = Integer.parseInt(intS);
            }
            else
            {
                MessageFormatException mfE = new MessageFormatException("invalid property type conversion");
                MQeTrace.trace(this, (short) -7719, 98304L, mfE, value);
                throw mfE;
            }

            return theInt;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7720, 65544L);
        }

    }


    /**
     * Converts the object to a long primitive.
     */
    long toLong(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7721, 65540L);

        long theLong = -999;

        try 
        {
            // Every integral wrapper is accepted and widened, and a String is parsed with
            // Long.parseLong. Float and Double throw MessageFormatException.
            if (value == null || value == MQeMessage.NULL)
            {
                NumberFormatException nfe = new NumberFormatException("attempt to convert a null to a long");
                MQeTrace.trace(this, (short) -7722, 98304L, nfe);
                throw nfe;
            }
            else if (value instanceof Long)
            {
                theLong = ((Long) value).longValue();
            }
            else if (value instanceof Integer)
            {
                theLong = ((Integer) value).intValue();
            }
            else if (value instanceof Short)
            {
                theLong = ((Short) value).shortValue();
            }
            else if (value instanceof Byte)
            {
                theLong = ((Byte) value).byteValue();
            }
            else if (value instanceof String)
            {
                String stringLong = (String) value;
                theLong = Long.parseLong(stringLong);
            }
            else
            {
                MessageFormatException mfE;
                mfE = new MessageFormatException("invalid property type conversion");
                MQeTrace.trace(this, (short) -7723, 98304L, mfE, value);
                throw mfE;
            }
        }
        finally
        {
            MQeTrace.trace(this, (short) -7724, 65544L);
        }

        return theLong;
    }


    /**
     * Converts the object to a short primitive.
     */
    short toShort(Object value) throws JMSException
    {
        MQeTrace.trace(this, (short) -7725, 65540L);

        try 
        {
            short shortV = -999;

            // Accepts Short, Byte (widened) and String. Integer and Long throw
            // MessageFormatException even for small values. A missing or null value throws
            // NumberFormatException.
            if (value == null || value == MQeMessage.NULL)
            {
                NumberFormatException nfE;
                nfE = new NumberFormatException("attempt to convert a null to a short");
                MQeTrace.trace(this, (short) -7726, 98304L, nfE);
                throw nfE;
            }
            else if (value instanceof Short)
            {
                shortV = ((Short) value).shortValue();
            }
            else if (value instanceof Byte)
            {
                shortV = ((Byte) value).shortValue();
            }
            else if (value instanceof String)
            {
                String bl = (String) value;
                shortV = Short.parseShort(bl);
            }
            else
            {
                MessageFormatException mfe;
                mfe = new MessageFormatException("invalid property type conversion");
                MQeTrace.trace(this, (short) -7727, 98304L, mfe, value);
                throw mfe;
            }

            return shortV;
        }
        finally
        {
            MQeTrace.trace(this, (short) -7728, 65544L);
        }

    }    


    /**
     * Prints the message contents.
     */
    public String toString() 
    {
        MQeTrace.trace(this, (short) -7729, 65540L);
 
        StringBuffer buffer = new StringBuffer();

        // A JMSException from any getter, such as a message ID encoding error, stops the listing.
        // The error is appended to the text built so far.
        try 
        {
            buffer.append(NEWLINE);
            buffer.append(" HEADER FIELDS");
            buffer.append(NEWLINE);
            buffer.append("------------------------------------------------------------------");
            buffer.append(NEWLINE);
            buffer.append(" JMSType:          ");buffer.append(getJMSType());
            buffer.append(NEWLINE);
            buffer.append(" JMSDeliveryMode:  ");
            buffer.append(getJMSDeliveryMode());
            buffer.append(NEWLINE);
            buffer.append(" JMSExpiration:    ");buffer.append(getJMSExpiration());
            buffer.append(NEWLINE);
            buffer.append(" JMSPriority:      ");buffer.append(getJMSPriority());
            buffer.append(NEWLINE);
            buffer.append(" JMSMessageID:     ");buffer.append(getJMSMessageID());
            buffer.append(NEWLINE);
            buffer.append(" JMSTimestamp:     ");buffer.append(getJMSTimestamp());
            buffer.append(NEWLINE);
            buffer.append(" JMSCorrelationID: ");buffer.append(getJMSCorrelationID());
            buffer.append(NEWLINE);
            buffer.append(" JMSDestination:   ");

            // Only an MQeJMSQueue destination is printed, as the queue manager name and the queue
            // name joined by ":". Any other non-null destination leaves the field empty.
            // JMSReplyTo below uses its own toString instead.
            if(JMSDestination != null)
            {
                if(JMSDestination instanceof MQeJMSQueue)
                {
                    buffer.append(((MQeJMSQueue)JMSDestination).getMQeQMgrName() +":");
                    buffer.append(((MQeJMSQueue)JMSDestination).getMQeQueueName());
                }
            }
            else
                buffer.append("null");

            buffer.append(NEWLINE);
            buffer.append(" JMSReplyTo:       ");

            if(JMSReplyTo != null)
                buffer.append(JMSReplyTo.toString());
            else
                buffer.append("null");

            buffer.append(NEWLINE);
            buffer.append(" JMSRedelivered:   ");buffer.append(getJMSRedelivered());
            buffer.append(NEWLINE);
            buffer.append(NEWLINE);
            buffer.append(" PROPERTY FIELDS");
            if(propertiesReadOnly)
                buffer.append(" (read only)");

            buffer.append(NEWLINE);
            buffer.append("------------------------------------------------------------------");
 
            Enumeration e = getPropertyNames();

            while (e.hasMoreElements()) 
            {
                String property = (String) e.nextElement();
                buffer.append(NEWLINE);buffer.append(" ");buffer.append(property);
                // getObjectProperty maps the NULL marker back to null, so a property set to null
                // prints as "null", not "<null>".
                buffer.append(" : ");buffer.append(getObjectProperty(property));
            }

            buffer.append(NEWLINE);
            buffer.append(NEWLINE);
            // Only the body heading and its read-only state are written here. The body contents
            // are not printed.
            buffer.append(" MESSAGE BODY");
            if(readOnly)
                buffer.append(" (read only)");

            buffer.append(NEWLINE);
            buffer.append("------------------------------------------------------------------");
 
        }
        catch (JMSException jE)
        {
            buffer.append(NEWLINE);
            buffer.append("An error occured in toString(): ");
            buffer.append(jE);
        }
 
        MQeTrace.trace(this, (short) -7730, 65544L);
 
        return (buffer.toString());
    }


    /**
     * Sets the UTF8 representation of the message ID header.
     * For JMS-defined message header fields.
     */
    protected void _internalSetMessageID(byte[] id) throws JMSException
    {
        // The array is stored as given, not copied, and without the "ext:" prefix. getJMSMessageID
        // therefore shows it as "ID:" plus hex, unless its bytes begin with the UTF-8 text "ext:".
        JMSMessageIDAsBytes = id;
    }


    /**
     * @see #setJMSMessageID(String)
     */
    private void _internalSetMessageID(String id) throws JMSException
    {
        MQeTrace.trace(null, (short) -7731, 65540L);
 
        try 
        {
            // A null ID clears the stored bytes, and getJMSMessageID then returns null. Otherwise
            // the "ext:" prefix marks the ID as set by the caller, so _outputMessageID returns it
            // unchanged instead of as hex.
            if (id == null) JMSMessageIDAsBytes = null;
            else JMSMessageIDAsBytes = ("ext:" + id).getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            JMSException jmsE = new JMSException("UTF8 encoding error");
            MQeTrace.trace(this, (short) -7732, 98304L, jmsE, e);
            jmsE.setLinkedException(e);
            throw jmsE;
        }
        finally
        {
            MQeTrace.trace(null, (short) -7733, 65544L);
        }
 
    }


    /**
     * @see #getJMSMessageID()
     */
    String _outputMessageID(byte[] msgIDAsBytes) throws UnsupportedEncodingException 
    {
        MQeTrace.trace(null, (short) -7734, 65540L);
        String msgID = null;

        try 
        {
            // A null array gives a null ID.
            if (msgIDAsBytes != null) 
            {
                // Stored IDs come in two forms. Bytes stored through setJMSMessageID begin with
                // the UTF-8 text "ext:". They come back as the caller's string with those four
                // characters removed. Any other bytes are shown as "ID:" followed by their hex
                // text. For example, setJMSMessageID("abc") stores the bytes of "ext:abc", and
                // this method returns "abc".
                String temp = new String(msgIDAsBytes, "UTF8");
                if (temp.startsWith("ext:"))
                    msgID = temp.substring(4);
                else 
                {
                    StringBuffer buffer = new StringBuffer();
                    MQeJMSUtilityMethods.binToHex(msgIDAsBytes, 0, msgIDAsBytes.length, buffer);
                    msgID = "ID:" + buffer.toString();
                }
            }
        }
        finally
        {
            MQeTrace.trace(null, (short) -7735, 65544L);
        }
 
        return msgID;
    }


    final byte[] _getJMSMessageIDAsBytes()
    {
        // Returns the internal array without copying it, so a caller that changes its contents
        // changes this message's ID.
        return JMSMessageIDAsBytes;
    }


    final String _getMessageClass()
    {
        return messageClass;
    }


}

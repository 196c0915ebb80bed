package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/***************************************************************************80*
 * NAME:     MQeStreamMessage.
 *
 * DESCRIPTION: MQe implementation of javax.jms.StreamMessage.
 *
 *****************************************************************************/

/**
 * <P>This exposes the contents of an MQeMessage as a stream of bytes and provides methods 
 * for writing and reading the data back out of the buffer.
 * 
 */

public class MQeStreamMessage extends MQeMessage implements StreamMessage {

    /**
     * <p>MQSeries Everyplace versioning information which identifies the release when this object
     * was last changed.
     */
    public static short[] version = {2, 0, 2, 16};

    // element tags
    public final static byte NULL_ELEMENT = 0;
    /**
     * Each tag is written into the body ahead of its value and read back by readNextElement, so
     * these numbers are part of the stored format. The value follows in DataOutputStream
     * big-endian form: a boolean as one byte 1 or 0, a char or short as 2 bytes, an int or float
     * as 4, a long or double as 8, a byte array as a 4-byte length then the bytes, and a string as
     * writeUTF output.
     */
    public final static byte BOOLEAN_ELEMENT = 1;
    public final static byte BYTE_ELEMENT = 2;
    public final static byte BYTE_ARRAY_ELEMENT = 3;
    public final static byte CHAR_ELEMENT = 4;
    public final static byte DOUBLE_ELEMENT = 5;
    public final static byte FLOAT_ELEMENT = 6;
    public final static byte INT_ELEMENT = 7;
    public final static byte LONG_ELEMENT = 8;
    public final static byte SHORT_ELEMENT = 9;
    public final static byte STRING_ELEMENT = 10;

    // valid range for the tag values
    public final static byte ELEMENT_TAG_MIN = NULL_ELEMENT;
    /**
     * readNextElement treats any tag outside this range as a corrupt stream, so a new tag must
     * fall inside it and get its own branch there.
     */
    public final static byte ELEMENT_TAG_MAX = STRING_ELEMENT;

    /**
     * Together with LINE_LENGTH, this caps a dump at 200 bytes.
     */
    private static final int MAX_LINES = 10; // no of lines of output in toString
    private static final int LINE_LENGTH = 20; // no of characters (bytes) per line


    // stream data is a simple byte array
    private byte[] dataArray = new byte[0];

    // objects for reading
    private DataInputStream dataRead = null;
    private ByteArrayInputStream byteRead = null;
    /**
     * The number of readBytes calls made on the current array, or 0 when no array read is in
     * progress. readNextElement checks it before decoding a new element.
     */
    private int bytesReadCounter = 0;
    /**
     * Bytes of byteCache not yet copied out. byteCache.length minus this value gives the offset of
     * the next copy.
     */
    private int byteArrayRemaining = 0;

    // objects for writing
    private DataOutputStream dataWrite = null;
    private ByteArrayOutputStream byteWrite = null;
    /**
     * Set by readNextElement after each element is decoded, and cleared by a read method only once
     * it has handed the value back, or by reset and clearBody. While it is set, readNextElement returns currentElement again
     * instead of decoding. A read that fails its type conversion therefore leaves the same element
     * for the next read to try as another type.
     */
    private boolean retrying = false;

    /**
     * The last decoded element, returned again while retrying is set. It is null both for a
     * NULL_ELEMENT and before any read.
     */
    private Object currentElement = null;

    /**
     * Holds the whole array being handed out by readBytes across its calls.
     */
    private byte[] byteCache = null;


    // ------------------------------------------------------------------------
    /**
     * <p>Create a MQeStreamMessage object. 
     * 
     * <p>Override the default JMS constructor to set the class
     * name, and then clear the entire body of the message
     *  
     */
    public MQeStreamMessage() throws JMSException {
        MQeTrace.trace(this, (short) -8801, 1114116L);

        super.messageClass = CLASS_STREAM;
        // The new message starts with an empty body in read-write mode.
        clearBody();

        MQeTrace.trace(this, (short) -8802, 1114120L);
    }


    // ---------------------------------------------------------------------
    // public JMS methods
    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a boolean from the bytes message stream.
     * 
     * @return the boolean value read.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a boolean.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public boolean readBoolean() throws JMSException {
        MQeTrace.trace(this, (short) -8803, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            boolean result = toBoolean(readNextElement());
            // Cleared only after toBoolean succeeds. If it throws, the element stays cached and
            // the next read of any type gets it again. The other typed reads follow the same rule.
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8804, 1114120L);
        }
    }


    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a byte value from the bytes message stream.
     * 
     * @return a byte value from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a byte.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public byte readByte() throws JMSException {
        MQeTrace.trace(this, (short) -8805, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            byte result = toByte(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8806, 1114120L);
        }
    }


    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a short value from the bytes message stream.
     * 
     * @return a short value from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a short.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public short readShort() throws JMSException {
        MQeTrace.trace(this, (short) -8807, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            short result = toShort(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8808, 1114120L);
        }
    }


    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a Unicode character value from the bytes message stream.
     * 
     * @return a Unicode character from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a char.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public char readChar() throws JMSException {
        MQeTrace.trace(this, (short) -8809, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            char result = toChar(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8810, 1114120L);
        }
    }


    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a int value from the bytes message stream.
     * 
     * @return a int value from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to an int.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public int readInt() throws JMSException {
        MQeTrace.trace(this, (short) -8811, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            int result = toInt(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8812, 1114120L);
        }
    }


    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a long value from the stream message.
     * 
     * @return a long value from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a long.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public long readLong() throws JMSException {
        MQeTrace.trace(this, (short) -8813, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            long result = toLong(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8814, 1114120L);
        }
    }


    // ---------------------------------------------------------------------    
    /**
     * <P>Reads a float value from the stream message.
     * 
     * @return a float value from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a float.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public float readFloat() throws JMSException {
        MQeTrace.trace(this, (short) -8815, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            float result = toFloat(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8816, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Reads a double value from the stream message.
     * 
     * @return a double value from the bytes message stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a double.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public double readDouble() throws JMSException {
        MQeTrace.trace(this, (short) -8817, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();      
            double result = toDouble(readNextElement());
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8818, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Reads a string from the stream message.
     * 
     * @return a String read from the bytes message steam.
     * @exception JMSException if the JMS implementation fails to read 
     *  					the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a String.
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public String readString() throws JMSException {
        MQeTrace.trace(this, (short) -8819, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();
            Object nextElement = readNextElement();
            // null is always acceptable
            if (nextElement != null) {
                // byte arrays don't convert back to a string
                // which leaves the other three types - Boolean, char, or String
                // ..or number types which convert to a string representation
                if (nextElement instanceof byte[]) {
                    // The array stays cached with retrying set, so readBytes or readObject can
                    // still take it.
                    MessageFormatException e = new MessageFormatException("invalid type conversion");
                    MQeTrace.trace(this, (short) -8820, 98304L, e);
                    throw e;
                } else {
                    retrying = false;
                    // Boolean, Character and number elements convert through toString; for
                    // example, an int 42 reads as "42".
                    return nextElement.toString();
                }
            } else {
                retrying = false;
                // A NULL_ELEMENT is consumed here and reads as null.
                return null;
            }
        }
        finally {
            MQeTrace.trace(this, (short) -8821, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Reads a byte array from the stream message.
     * 
     * <P> If the length of the array value being read is less than the size
     *  of the array, the array is filled corresponding to the length of 
     *  the value. If the length of the array value is greater than the
     *  size of the array, the value is read into the array. The return 
     *  value of the method will be the number of bytes read (this value is
     *  always less than or equal to the array length of the buffer). The 
     *  next call to read for an array value must be made with a new 
     *  array in order to read the next value.
     *   
     * <P> At end of stream the value -1 is returned. A value of 0 may be
     *  returned if the stream currently contains a zero length array
     *  byte array.
     * 
     * @param value the bytes array into which the data is read.
     * @return the number of bytes read or -1 at end of stream.
     * @exception JMSException if the JMS implementation fails to read 
     *  							the message due to some internal error.
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException if the stream does not contain a
     * 				value of the correct type or can be converted
     * 				to a byte[].
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public int readBytes(byte[] value) throws JMSException {
        // bytesReadCounter counts the calls made on the current array. Example: a 10-byte array
        // read with a 4-byte buffer returns 4, 4, 2 and then -1. The -1 call clears the counter
        // and retrying, so the next read takes a new element. A zero-length array returns 0 in one
        // call. An array that fits in the first call returns its length in one call, with no -1
        // call after it.
        MQeTrace.trace(this, (short) -8822, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();

            // result value is what we will hand back
            int result = 0;

            // if the byte[] read starts we need to grab the array
            // and copy it into a temporary buffer
            if (bytesReadCounter == 0) {
                Object nextElement = readNextElement();
                // writeBytes(null) and writeString(null) both write NULL_ELEMENT, so a null array
                // reads as -1 rather than as an empty array.
                if (nextElement == null) {
                    // a null element reads as end of data
                    retrying = false;
                    return -1;
                } else {
                    // the value we are looking at must by a byte[]
                    // or an exception is thrown
                    if (nextElement instanceof byte[]) {
                        byteCache = (byte[])nextElement;
                        byteArrayRemaining = byteCache.length;
                    } else {
                        // The element that is not an array stays cached with retrying set, so the
                        // matching typed read can still take it.
                        MessageFormatException e = new MessageFormatException("invalid type conversion");
                        MQeTrace.trace(this, (short) -8923, 98304L, e);
                        throw e;
                    }
                }
            }

            if (byteArrayRemaining == 0) {
                // zero length byte array or at end of stream
                if (bytesReadCounter != 0) {
                    result = -1;
                } else {
                    result = 0;
                }
                // Both outcomes clear the counter and retrying, so the next call decodes a fresh
                // element.
                retrying = false;
                bytesReadCounter = 0;
            } else {
                // how much of the byteCache has been read
                int currentOffset = byteCache.length - byteArrayRemaining;

                // copy as many bytes as fit into the user provided array
                System.arraycopy(byteCache, currentOffset, value, 0, Math.min(value.length, byteArrayRemaining));

                // When the buffer exactly matches the remaining bytes, the counter still runs and
                // remaining becomes 0, so the next call returns -1. A zero-length buffer copies
                // nothing and returns 0, with the array still in progress.
                if (value.length <= byteArrayRemaining) {
                    // the buffer was filled, so keep the counter running
                    // for the rest of the array
                    bytesReadCounter++; 
                    result = value.length;
                    byteArrayRemaining -= value.length;
                } else {
                    // the rest of the array fitted into the buffer
                    result = byteArrayRemaining;     
                    byteArrayRemaining = 0;

                    // an array read over several calls needs one more call
                    // to report the end
                    if (bytesReadCounter != 0) {
                        bytesReadCounter++; 
                    } else {
                        // The whole array fitted in the first call, so the counter stays 0 and the
                        // next call reads a new element with no -1 in between.
                        retrying = false;       
                    }
                }
            }

            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8824, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Reads a Java object from the stream message.
     * 
     * <P> This method can be used to return, in objectified format, an 
     *  object in the Java programming language ("Java object"). If the 
     *  value in the stream is a primitive type, it will be converted to 
     *  its associated object form.
     * 
     * @return a Java object from the stream message, in objectified
     *  format (for example, if the object was written as an int, an 
     *  Integer is returned).
     * @exception JMSException if the JMS implementation fails to read
     *                          the message due to some internal error.  
     * @exception MessageEOFException if end of message reached.
     * @exception MessageFormatException this type conversion is invalid.	
     * @exception MessageNotReadableException if message in write-only mode.  
     */
    public Object readObject() throws JMSException {
        MQeTrace.trace(this, (short) -8825, 1114116L);
        try {
            assertMessageNotWriteable();
            prepareForRead();
            // A byte array element comes back as the cached array itself, the same array readBytes
            // copies from.
            Object result = readNextElement();
            retrying = false;
            return result;
        }
        finally {
            MQeTrace.trace(this, (short) -8826, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a boolean to the stream message. The value true is written as 
     *  the value (byte)1; the value false is written as the value (byte)0.
     * 
     * @param value the boolean value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *  the message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeBoolean(boolean value) throws JMSException {
        MQeTrace.trace(this, (short) -8827, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(BOOLEAN_ELEMENT);
            // readNextElement decodes only the byte 1 as true.
            dataWrite.writeByte(value ? (byte)1 : (byte)0);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8828, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8829, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a byte to the stream message.
     * 
     * @param value the byte value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *                            the message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeByte(byte value) throws JMSException {
        MQeTrace.trace(this, (short) -8830, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(BYTE_ELEMENT);
            dataWrite.writeByte(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8831, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8832, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a short to the stream message.
     * 
     * @param value the short value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *  message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeShort(short value) throws JMSException {
        MQeTrace.trace(this, (short) -8833, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(SHORT_ELEMENT);
            dataWrite.writeShort(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8834, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8835, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a char to the stream message.
     * 
     * @param value the char value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *  message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeChar(char value) throws JMSException {
        MQeTrace.trace(this, (short) -8836, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(CHAR_ELEMENT);
            dataWrite.writeChar(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8837, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8838, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes an int to the stream message.
     * 
     * @param value the int value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *  message due to some internal error.
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeInt(int value) throws JMSException {
        MQeTrace.trace(this, (short) -8839, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(INT_ELEMENT);
            dataWrite.writeInt(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8840, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8841, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a long to the stream message.
     * 
     * @param value the long value to be written.
     * @exception JMSException if the JMS implementation fails to write
     *  message due to some internal error.
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeLong(long value) throws JMSException {
        MQeTrace.trace(this, (short) -8842, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(LONG_ELEMENT);
            dataWrite.writeLong(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8843, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8844, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a float to the stream message.
     * 
     * @param value the float value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *  		message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.      
     */
    public void writeFloat(float value) throws JMSException {
        MQeTrace.trace(this, (short) -8845, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(FLOAT_ELEMENT);
            dataWrite.writeFloat(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8846, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8847, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a double to the stream message.
     * 
     * @param value the double value to be written.
     * @exception JMSException if the JMS implementation fails to write 
     *  		message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeDouble(double value) throws JMSException {
        MQeTrace.trace(this, (short) -8848, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            dataWrite.writeByte(DOUBLE_ELEMENT);
            dataWrite.writeDouble(value);
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8849, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8850, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a string to the stream message.
     * 
     * @param value the string value to be written.
     * @exception JMSException if the JMS implementation fails to write message
     *  			due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeString(String value) throws JMSException {
        MQeTrace.trace(this, (short) -8851, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();
            if (value != null) {
                dataWrite.writeByte(STRING_ELEMENT);
                // writeUTF puts a 2-byte length in front, so a string whose encoding exceeds 65535
                // bytes throws UTFDataFormatException, which is reported as "write failed".
                dataWrite.writeUTF(value);
            } else {
                // A null string becomes a NULL_ELEMENT, so readString and readObject return null
                // for it.
                dataWrite.writeByte(NULL_ELEMENT);
            }
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8852, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8853, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a byte array to the stream message.
     * 
     * <P> If a null byte array is passed, a null element is written.
     * 
     * @param value the byte array value to be written.
     * @exception JMSException if the JMS implementation fails to write message
     *  				due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.  
     */
    public void writeBytes(byte[] value) throws JMSException {
        MQeTrace.trace(this, (short) -8854, 1114116L);
        try {
            // calculate the length of the array
            // and assume we are writing from zero
            if (value != null) {
                writeBytes(value, 0, value.length);
            } else {
                try {
                    assertMessageWriteable();
                    // if it is null then write a null element
                    getOutputStream();
                    // A null array is stored as a NULL_ELEMENT, which readBytes returns as -1.
                    dataWrite.writeByte(NULL_ELEMENT);
                }
                catch (IOException e) {
                    JMSException ex = new JMSException("write failed");
                    MQeTrace.trace(this, (short) -8855, 98304L, ex, e);
                    ex.setLinkedException(e);
                    throw ex;
                }
            }
        }
        finally {
            MQeTrace.trace(this, (short) -8856, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a portion of a byte array as a byte array to the stream message.
     * 
     * <P>The a byte array is written starting at the specified offset. The
     *  number of bytes written is specified by the parameter length.
     * 
     * @param value the byte array value to be written.
     * @param offset the initial offset within the byte array.
     * @param length the number of bytes to use.
     * @exception JMSException if the JMS implementation fails to write
     *  				message due to some internal error.  
     * @exception MessageNotWriteableException if message in read-only mode.
     */
    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        MQeTrace.trace(this, (short) -8857, 1114116L);
        try {
            assertMessageWriteable();

            if (offset < 0) {
                JMSException ex = new JMSException("negative offset");
                MQeTrace.trace(this, (short) -8858, 98304L, ex);
                throw ex;
            }

            // Example: for a 10-byte array, offset 4 with length 6 ends exactly at the end and is
            // accepted, while length 7 is rejected. A negative length is caught by the next check
            // instead, since offset 2 with length -1 passes this one.
            if (value != null && (offset + length) > value.length) {
                JMSException ex = new JMSException("incorrectly specified offset and/or length.");
                MQeTrace.trace(this, (short) -8859, 98304L, ex);
                throw ex;
            }

            if (length < 0) {
                JMSException ex = new JMSException("length is negative.");
                MQeTrace.trace(this, (short) -8860, 98304L, ex);
                throw ex;
            }

            if (value == null) {
                getOutputStream();
                dataWrite.writeByte(NULL_ELEMENT);
            } else {
                getOutputStream();
                dataWrite.writeByte(BYTE_ARRAY_ELEMENT);
                // Example: writing 3 bytes adds 8 to the body, made up of the tag, a 4-byte length
                // and the 3 bytes.
                dataWrite.writeInt(length);
                dataWrite.write(value, offset, length);
            }
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8861, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8862, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Writes a Java object to the stream message.
     * 
     * <P> Note that this method only works for the objectified primitive
     * object types (Integer, Double, Long ...), String objects and byte 
     * arrays.
     * 
     * @param value the object to use for the stream value
     *  (this must have a valid Java object type)
     * @exception JMSException if the JMS implementation fails to write message
     *  due to some internal error.
     * @exception MessageNotWriteableException if message in read-only mode.
     * @exception MessageFormatException if the object is of an invalid Java object type.    
     */
    public void writeObject(Object value) throws JMSException {
        MQeTrace.trace(this, (short) -8863, 1114116L);
        try {
            assertMessageWriteable();
            getOutputStream();

            // Each typed writer checks writability and appends its own tag, so an object produces
            // the same bytes as the matching typed call. An unsupported type is rejected before
            // anything is written.
            if (value == null) {
                dataWrite.writeByte(NULL_ELEMENT);
            } else if (value instanceof Boolean) {
                writeBoolean(((Boolean)value).booleanValue());
            } else if (value instanceof Byte) {
                writeByte(((Byte)value).byteValue()); 
            } else if (value instanceof byte[]) {
                writeBytes((byte[])value);
            } else if (value instanceof Character) {
                writeChar(((Character)value).charValue());
            } else if (value instanceof Double) {
                writeDouble(((Double)value).doubleValue());
            } else if (value instanceof Float) {
                writeFloat(((Float)value).floatValue());
            } else if (value instanceof Integer) {
                writeInt(((Integer)value).intValue());
            } else if (value instanceof Long) {
                writeLong(((Long)value).longValue());
            } else if (value instanceof Short) {
                writeShort(((Short)value).shortValue());
            } else if (value instanceof String) {
                writeString(((String)value));
            } else {
                MessageFormatException ex = new MessageFormatException("invalid object type");
                MQeTrace.trace(this, (short) -8864, 98304L, ex);
                throw ex;
            }
        }
        catch (IOException e) {
            JMSException ex = new JMSException("write failed");
            MQeTrace.trace(this, (short) -8865, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8866, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Puts the message body in read-only mode and repositions the stream
     * of bytes to the beginning.
     * 
     * @exception JMSException if the JMS implementation fails to reset the message
     *  			due to some internal error.   
     */
    public void reset() throws JMSException {
        MQeTrace.trace(this, (short) -8867, 1114116L);
        try {

            if (!readOnly) {
                _setReadOnly();
                // is there any data waiting to be committed
                if (dataWrite != null) {
                    // if so, commit it
                    dataWrite.flush();
                    // The output stream already holds the earlier body copied in by
                    // getOutputStream, so this array is the complete body.
                    dataArray = byteWrite.toByteArray();
                    // drop the write streams
                    byteWrite = null;
                    dataWrite.close();
                    dataWrite = null;
                }
            } else {
                // In read mode the input stream is dropped so getInputStream reopens it over
                // dataArray, and the next read starts from the first element.
                if (dataRead != null) {
                    byteRead = null;
                    dataRead.close();
                    dataRead = null;
                }
            }

            // Abandons a byte array read left part way, which would otherwise block
            // readNextElement from moving on, and drops a cached element, so the next read
            // decodes the first element.
            bytesReadCounter = 0;
            retrying = false;
        }
        catch (IOException e) {
            JMSException ex = new JMSException ("unable to reset stream");
            MQeTrace.trace(this, (short) -8868, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8869, 1114120L);
        }
    }


    // ---------------------------------------------------------------------
    /**
     * <P>Clears out the message body and puts the message in read-write mode.
     */
    public void clearBody() throws JMSException {
        MQeTrace.trace(this, (short) -8870, 1114116L);
        _setReadWrite();
        try {
            if (dataRead != null) {
                byteRead = null;
                dataRead.close();
                dataRead = null;
            }

            if (dataWrite != null) {
                byteWrite = null;
                dataWrite.close();
                dataWrite = null;
            }

            // With an empty array, the next getOutputStream copies nothing into the new stream.
            dataArray = new byte[0];
            bytesReadCounter = 0;
            retrying = false;
        }
        catch (IOException e) {
            JMSException ex = new JMSException ("unable to clear message body");
            MQeTrace.trace(this, (short) -8871, 98304L, ex, e);
            ex.setLinkedException(e);
            throw ex;
        }
        finally {
            MQeTrace.trace(this, (short) -8872, 1114120L);
        }
    }


    /**
     * <p>Return a string containing details of the messag body. 
     * 
     * <p>
     * The string is suitable for debugging, and may change in the future.  
     */
    public String toString() {
        MQeTrace.trace(this, (short) -8873, 1114116L);

        if (!readOnly) {
            if (byteWrite != null) {
                MQeTrace.trace(this, (short) -8874, 3211264L);
                // In write mode the body so far exists only in the output stream, so it is copied
                // out for display. dataWrite stays open, so getOutputStream will not copy
                // dataArray in a second time.
                dataArray = byteWrite.toByteArray();
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(NEWLINE);

        if (dataArray == null) {
            sb.append(NULL);
        } else if (dataArray.length == 0) {
            sb.append("<zero length>");
        } else {
            int offset = 0;
            // At most MAX_LINES lines of LINE_LENGTH bytes are shown, which is 200 bytes. Example:
            // 45 bytes print as lines of 20, 20 and 5; exactly 200 bytes print in full; 250 bytes
            // print 200 followed by "...".
            for (int i = 0; i < MAX_LINES; i++) {
                if (dataArray.length > (offset + LINE_LENGTH)) {
                    MQeJMSUtilityMethods.binToHex(dataArray, offset, LINE_LENGTH, sb);
                    sb.append(NEWLINE);
                    offset += LINE_LENGTH;
                } else {
                    MQeJMSUtilityMethods.binToHex(dataArray, offset, (dataArray.length - offset), sb);
                    offset = dataArray.length;
                    sb.append(NEWLINE);
                    break;
                }
            }
            if (offset != dataArray.length) {
                sb.append("...");
                sb.append(NEWLINE);
            }
        }

        MQeTrace.trace(this, (short) -8875, 1114120L);
        return sb.toString();
    }


    // ---------------------------------------------------------------------
    // body import and export 
    // ---------------------------------------------------------------------
    /**
     * <p>Installs this message body onto an underlying (or superclass)
     * message.
     * 
     * <p>
     * This version populates a buffer with bytes.
     * 
     * <p>
     * This message is set to read-only.  
     */
    public void _importBody(byte[] body) throws JMSException {
        MQeTrace.trace(this, (short) -8876, 65540L);

        // A null body keeps the current data, but the message is still made read-only.
        if (body != null) {
            dataArray = body;
            byteWrite = null;
            dataWrite = null;
        }

        _setReadOnly();

        MQeTrace.trace(this, (short) -8877, 65544L);
    }


    /**
     * <p>Export a message body, to be stored with this object.
     * 
     * <p>
     * This version converts the current contents of the byte buffer.  
     */
    public byte[] _exportBody () throws JMSException {
        MQeTrace.trace(this, (short) -8878, 65540L);

        try {
            reset();
            // reset() first commits any pending writes and makes the body read-only. An empty body
            // is exported as null.
            if (dataArray.length == 0) {
                return null;
            } else {
                return dataArray;
            }
        }
        finally {
            MQeTrace.trace(this, (short) -8879, 65544L);
        }
    }


    // ---------------------------------------------------------------------
    // private methods 
    // ---------------------------------------------------------------------
    /**
     * getInputStream checks if the input stream is open.
     * If so it returns it, else opens it.
     */ 
    private DataInputStream getInputStream() {
        if (dataRead == null) {
            MQeTrace.trace(this, (short) -8880, 2162688L);
            // The stream reads the array held at the moment it is opened. Assigning a new
            // dataArray later does not change an open stream.
            byteRead = new ByteArrayInputStream(dataArray, 0, dataArray.length);
            dataRead = new DataInputStream(byteRead);
        }
        return dataRead;
    }


    // ---------------------------------------------------------------------
    /**
     * getOutputStream checks if the output stream is open.
     * If so it returns it, else opens it.
     */
    private DataOutputStream getOutputStream() throws IOException {
        if (dataWrite == null) {
            MQeTrace.trace(this, (short) -8881, 2162688L);
            byteWrite = new ByteArrayOutputStream();
            dataWrite = new DataOutputStream(byteWrite);
            // The current body is copied in first, so later writes append after it rather than
            // replace it. After clearBody the body is empty and nothing is copied.
            dataWrite.write(dataArray);
        }
        return dataWrite;
    }


    // ---------------------------------------------------------------------
    /**
     * prepareForRead opens the inputstream, and marks the current position, ready for readNextElement
     */
    private void prepareForRead() throws JMSException {
        getInputStream();
        MQeTrace.trace(this, (short) -8882, 2162688L);
        // The read limit passed is the number of bytes already consumed. Example: with a 30-byte
        // body and 12 bytes still available, the limit is 18.
        try {
            //copy the marker
            dataRead.mark(dataArray.length - dataRead.available());
        }
        catch (IOException e) {
            JMSException ex = new JMSException("attempt to mark stream failed");
            MQeTrace.trace(this, (short) -8883, 98304L, ex);
            ex.setLinkedException(e);
            throw ex;
        }
    }


    // ---------------------------------------------------------------------
    private Object readNextElement() throws JMSException {
        MQeTrace.trace(this, (short) -8884, 65540L);
        // A previous read could not convert this element, or a byte array read is still running,
        // so the cached element is returned without touching the stream or the byte array check
        // below.
        if (retrying) {
            return currentElement;
        }
        try {
            // throw an exception if another byte[] is in progress
            if (bytesReadCounter != 0) {
                MessageFormatException ex = new MessageFormatException ("cannot read next element until byte[] read completed");
                MQeTrace.trace(this, (short) -8885, 98304L, ex, new Integer(bytesReadCounter));
                throw ex;
            }

            // readByte sign-extends, so a tag byte of 128 or more becomes negative and falls
            // outside the accepted range.
            int tag = dataRead.readByte(); 
            if ((tag >= ELEMENT_TAG_MIN) && (tag <= ELEMENT_TAG_MAX)) {
                if (tag == NULL_ELEMENT) {
                    currentElement = null;
                } else if (tag == BOOLEAN_ELEMENT) {
                    currentElement = new Boolean(dataRead.readByte() == (byte)1);
                } else if (tag == BYTE_ELEMENT) {
                    currentElement = new Byte(dataRead.readByte());
                } else if (tag == BYTE_ARRAY_ELEMENT) {
                    int length = dataRead.readInt();
                    // A negative or oversized length is rejected before anything is allocated.
                    // Example: a length of 1000 with 10 bytes left fails here instead of
                    // allocating 1000 bytes and then reaching end of data.
                    if ((length < 0) || (length > dataRead.available())) {
                        JMSException ex = new JMSException ("invalid byte array length " + length + ": stream corrupt ");
                        MQeTrace.trace(this, (short) -8886, 98304L, ex);
                        throw ex;
                    }
                    currentElement = new byte[length];
                    // Since length is at most available(), this single read fills the whole array
                    // from the in-memory stream.
                    dataRead.read((byte[])currentElement, 0, length);
                } else if (tag == CHAR_ELEMENT) {
                    currentElement = new Character(dataRead.readChar());
                } else if (tag == DOUBLE_ELEMENT) {
                    currentElement = new Double(dataRead.readDouble());
                } else if (tag == FLOAT_ELEMENT) {
                    currentElement = new Float(dataRead.readFloat());
                } else if (tag == INT_ELEMENT) {
                    currentElement = new Integer(dataRead.readInt());
                } else if (tag == LONG_ELEMENT) {
                    currentElement = new Long(dataRead.readLong());
                } else if (tag == SHORT_ELEMENT) {
                    currentElement = new Short(dataRead.readShort());
                } else if (tag == STRING_ELEMENT) {
                    currentElement = new String(dataRead.readUTF());
                }
            } else {
                JMSException ex = new JMSException ("invalid tag " + tag + ": stream corrupt ");
                MQeTrace.trace(this, (short) -8886, 98304L, ex);
                throw ex;
            }
        }
        catch (IOException e) {
            // EOFExceptions map to MessageEOFExceptions
            // the rest to JMSExceptions
            if (e instanceof EOFException) {
                // An element cut short also ends here, for example an INT_ELEMENT tag followed by
                // only two bytes.
                MessageEOFException ex = new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -8887, 98304L, ex, e);
                throw ex;
            } else {
                JMSException ex = new JMSException ("stream read failed");
                MQeTrace.trace(this, (short) -8888, 98304L, ex, e);
                ex.setLinkedException(e);
                throw ex;
            }
        }
        finally {
            MQeTrace.trace(this, (short) -8889, 65544L);
        }
        // Reached only after a complete decode. An exception above leaves retrying unset and
        // currentElement unchanged.
        retrying = true;
        return currentElement;
    }


}

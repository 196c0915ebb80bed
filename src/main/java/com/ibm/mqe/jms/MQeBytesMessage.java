package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**********************************************************************
 * JMS MQe BytesMessage
 * The BytesMessage has a body that contains a stream of uninterpreted 
 * bytes.
 */
public class MQeBytesMessage extends MQeMessage
              implements  BytesMessage
{
    /* _writeBytes is the stream used whilst the message is write-only to
       hold the written data before it is frozen. */
    private ByteArrayOutputStream _writeBytes;
    /* writeStream is the stream used whilst the message is write-only to
       write data to. */
    private DataOutputStream writeStream;
    /* dataBuffer is the byte array holding the messages payload data */
    private byte[] dataBuffer;
    /* readStream is the stream used whilst the message is read-only to
       read data from.  The streams are implemented via byte arrays */
    private ByteArrayInputStream readStream;
    /**
     * Caps the hex dump in toString at MAX_LINES lines of LINE_LENGTH bytes each.
     */
    private static final int    MAX_LINES   = 10;
    private static final int    LINE_LENGTH = 30;
    /**
     * The charset readUTF uses to decode the bytes after the length prefix when they are not
     * modified UTF-8.
     */
    private static final String ENCODING    = "UTF8";

    public  static  short[]     version     = { 2, 0, 2, 16 };

    /* used to indicate a mark is in force. Set to true by readLong() and
       readUTF() so that the nested readXXX calls do not move the mark
       they have set. It is unset again by the methods that set it. */
    private boolean markInUse = false;

    /**********************************************************************
     * Constructs a bytes message in writable form so writeXXX operations
     * can be immediately performed without having to clear the message
     * body.
     * @exception JMSException if up an unexpected error occurs
     **********************************************************************/
    
    public MQeBytesMessage()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -6301, 1114116L);

        super.messageClass = CLASS_BYTES;
        // A new message starts writable with empty write streams, so writeXXX works without
        // calling clearBody first.
        clearBody();

        MQeTrace.trace(this, (short) -6302, 1114120L);
    } // MQeBytesMessage()
    
    /**********************************************************************
     * Get the number of bytes of the message body
     *
     * @return     The length, in bytes, of the message body
     *
     * @exception  MessageNotReadableException  If message-only write-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public long getBodyLength()
                throws JMSException
    {
        // Only allowed once the body is read-only. The result is the whole body size, whatever the
        // current read position.
        assertMessageNotWriteable();

        // Widened to long from the int length of the body array.
        return _getLength();
    } // getBodyLength()

    /**********************************************************************
     * Read a boolean from the message
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/
    
    public boolean readBoolean()
                throws JMSException
    {
        int br = 0;
        
        MQeTrace.trace(this, (short) -6303, 1114116L);

        try {
            assertMessageNotWriteable();

            br = readStream.read();
            if(br < 0) {
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6305, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6306, 1114120L);
        }
        // Any non-zero byte reads as true, not only the 1 that writeBoolean writes.
        return (br != 0);
    } // readBoolean()

    /**********************************************************************
     * Read a signed 8-bit value from the mesage body stream
     *
     * @result     A signed 8-bit value
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public byte readByte()
               throws JMSException
    {
        int br = 0;
        
        MQeTrace.trace(this, (short) -6307, 1114116L);

        try {
            assertMessageNotWriteable();
            br = readStream.read();
            if(br < 0) {
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6309, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6310, 1114120L);
        }
        // The cast maps 128..255 to -128..-1. For example, 0xFF gives -1.
        return (byte) br;
    } // readByte()

    /**********************************************************************
     * Read an unsigned 8-bit value from the mesage body stream
     *
     * @result     An unsigned 8-bit value
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public int readUnsignedByte()
               throws JMSException
    {
        int br = 0;
        
        MQeTrace.trace(this, (short) -6311, 1114116L);

        try {
            assertMessageNotWriteable();

            br = readStream.read();
            if(br < 0) {
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6313, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6314, 1114120L);
        }
        // Returned without a cast, so the range is 0..255.
        return br;
    } // readUnsignedByte()

    /**********************************************************************
     * Read a signed 16-bit value from the mesage body stream
     *
     * @result     A signed 16-bit value
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public short readShort()
                throws JMSException
    {
        int r1, r2;
        
        MQeTrace.trace(this, (short) -6315, 1114116L);

        try {
            assertMessageNotWriteable();

            // When nested inside a read that has already marked, the outer mark is kept so a reset
            // undoes the whole outer read.
            if(markInUse == false) {
                readStream.mark(2);
            }

            r1 = readStream.read();
            r2 = readStream.read();
            // Checking the last byte is enough. Once ByteArrayInputStream is exhausted it keeps
            // returning -1, so a missing first byte also makes r2 negative.
            if(r2 < 0) {
                // Returns to the mark so a short read consumes nothing. For example, a lone
                // trailing byte is still there for readByte afterwards. Inside readUTF the mark is
                // the outer one, so the whole string read is undone.
                readStream.reset();
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6317, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6318, 1114120L);
        }
        // Big-endian, high byte first, matching DataOutputStream.writeShort. The cast gives the
        // sign: FF FE is 65534, which becomes -2.
        return (short)((r1 << 8) + r2);
    } // readShort()

    /**********************************************************************
     * Read an unsigned 16-bit value from the mesage body stream
     *
     * @result     An unsigned 16-bit value
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public int readUnsignedShort()
                throws JMSException
    {
        int r1, r2;
        
        MQeTrace.trace(this, (short) -6319, 1114116L);

        try {
            assertMessageNotWriteable();

            // Also called from readUTF with markInUse set, so an EOF here rewinds to readUTF's
            // mark.
            if(markInUse == false) {
                readStream.mark(2);
            }

            r1 = readStream.read();
            r2 = readStream.read();
            if(r2 < 0) {
                readStream.reset();
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6321, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6322, 1114120L);
        }
        // Not cast, so the result stays in 0..65535. For example, FF FE gives 65534.
        return (r1 << 8) + r2;
    } // readUnsignedShort()

    /**********************************************************************
     * Read a Unicode character value from the mesage body stream
     *
     * @result     A Unicode character from the message body stream
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public char readChar()
                throws JMSException
    {
        int r1, r2;
        
        MQeTrace.trace(this, (short) -6323, 1114116L);

        try {
            assertMessageNotWriteable();

            if(markInUse == false) {
                readStream.mark(2);
            }

            r1 = readStream.read();
            r2 = readStream.read();
            if(r2 < 0) {
                readStream.reset();
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6325, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6326, 1114120L);
        }
        // One big-endian UTF-16 code unit, as written by writeChar. For example, 00 41 gives 'A'.
        return (char) ((r1 << 8) + r2);
    } // readChar()

    /*********************************************************************
     * Read a signed 32-bit value from the mesage body stream
     *
     * @result     A signed 32-bit value
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public int readInt()
               throws JMSException
    {
        int r1 = 0, r2 = 0, r3 = 0, r4 = 0;
        
        MQeTrace.trace(this, (short) -6327, 1114116L);

        try {
            assertMessageNotWriteable();

            // Nested under readLong (directly or via readDouble), the mark set there is kept. A
            // failed second half then rewinds all eight bytes, not just four.
            if(markInUse == false) {
                readStream.mark(4);
            }

            r1 = readStream.read();
            r2 = readStream.read();
            r3 = readStream.read();
            r4 = readStream.read();
            if(r4 < 0) {
                readStream.reset();
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6329, 98304L, exception);
                throw exception;
            }
        }
        finally {
           MQeTrace.trace(this, (short) -6330, 1114120L);
        }
        // A shift of 24 on a byte of 0x80 or more wraps to a negative int, which is the intended
        // sign. For example, FF FF FF FE gives -2.
        return (r1 << 24) + (r2 << 16) + (r3 << 8) + r4;
    } // readInt()

    /**********************************************************************
     * Read a signed 64-bit value from the mesage body stream.
     *
     * @result     A signed 64-bit value
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public long readLong()
                throws JMSException
    {
        /* the long is read by calling readInt twice. If there is less
           than a long to read, the stream must be reset back to the start
           of the long rather than to the start of the second int, so the
           mark is set here and markInUse stops readInt from moving it. */
        MQeTrace.trace(this, (short) -6331, 1114116L);
        try {
            assertMessageNotWriteable();

            // mark stream, if we read less than a long the 
            // reset to no data read.
            readStream.mark(8);
            // Set only after marking, so the nested readInt calls keep this mark instead of
            // setting their own. If the second readInt hits the end, its reset comes back here and
            // none of the eight bytes count as read. For example, with 6 bytes left, the first int
            // takes 4, the second finds only 2, and all 6 remain available afterwards.
            markInUse = true;

            // The mask stops sign extension when the int is widened. For bytes 00 00 00 01 FF FF
            // FF FF the halves are 1 and -1. Masked, the result is (1 << 32) + 4294967295 =
            // 0x1FFFFFFFF. Unmasked, the -1 would subtract and give 0xFFFFFFFF.
            long data = (((long) readInt()) & 0xFFFFFFFFl);
            data = (data << 32) + (((long) readInt()) & 0xFFFFFFFFl);
            MQeTrace.trace(this, (short) -6333, 1114120L);
            return data;
        }
        finally {
           // Cleared in finally so an EOF from either readInt cannot leave the flag set. A stale
           // flag would stop every later readXXX from setting its own mark.
           markInUse = false;
        }
    } // readLong()

    /**********************************************************************
     * Read a float from the mesage body stream.
     *
     * @result     A float
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public float readFloat()
                 throws JMSException
    {
        
        MQeTrace.trace(this, (short) -6334, 1114116L);
        try { 
            // Cannot mark the stream here, as the other readXXX methods reset
            // back no read stream on error. If you reset back here it resets
            // back to the no data read position.
            // mark done in readInt().
            return Float.intBitsToFloat(readInt());
        }
        finally {
           MQeTrace.trace(this, (short) -6335, 1114120L);
        }

    } // readFloat()

    /**********************************************************************
     * Read a double from the mesage body stream.
     *
     * @result     A double 
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/
    
    public double readDouble()
                  throws JMSException
    {
        
        MQeTrace.trace(this, (short) -6336, 1114116L);
        try { 
            // Cannot mark the stream here, as the other readXXX methods reset
            // back no read stream on error. If you reset back here it resets
            // back to the no data read position.
            // mark done in readLong().
            return Double.longBitsToDouble(readLong());
        }
        finally {
           MQeTrace.trace(this, (short) -6337, 1114120L);
        }
    } // readDouble()

   /**********************************************************************
     * Read a string that has been encoded using a modifed UTF-8 format 
     * from the message body stream.
     *
     * @result     A Java String from the message body stream
     *
     * @exception  MessageEOFException          
     *   If end of message bytes has been reached 
     * @exception  MessageNotReadableException  
     *   If message-only write-only 
     * @exception  JMSException                 
     *   If update operation fails due to a JMS service problem, such as 
     *   QMgr unavailable, lost during processing, its update capability 
     *   is disabled, etc.
     **********************************************************************/

    public String readUTF()
                throws JMSException
    {

        MQeTrace.trace(this, (short) -6338, 1114116L);

        try {
            assertMessageNotWriteable();

            // mark stream, if we read less than length then reset to no data read.
            readStream.mark(8);
            // Stops readUnsignedShort from moving the mark, so an EOF in the length prefix or in
            // the body both rewind to before the prefix. The limit of 8 does not cap the string
            // length: ByteArrayInputStream ignores the read-ahead limit, and the mark stays valid
            // however far the read goes.
            markInUse = true;
          
            // The 2-byte big-endian prefix gives a length of 0..65535. It matches the prefix
            // DataOutputStream.writeUTF puts in front of the encoded bytes.
            int length = readUnsignedShort();
            byte b[] = new byte[length];
            // an empty string reads no bytes, even at the end of the stream
            if(length > 0 && readBytes(b, length) != length) {
                // Rewinds past the prefix as well, so a failed readUTF consumes nothing. For
                // example, a prefix of 10 with only 4 bytes after it leaves all 6 bytes unread.
                readStream.reset();
                JMSException exception = 
                  new MessageEOFException("EOF reached");
                MQeTrace.trace(this, (short) -6340, 98304L, exception);
                throw exception;
            }
            MQeTrace.trace(this, (short) -6341, 1114120L);
            // The bytes after the prefix are modified UTF-8, as DataOutputStream.writeUTF writes
            // them, so DataInputStream.readUTF decodes them with the prefix put back in front. The
            // prefix itself is not part of the string. Bytes that are not modified UTF-8, for
            // example a four-byte sequence, are decoded with ENCODING as before.
            try {
                return new DataInputStream(new ByteArrayInputStream(
                    ByteBuffer.allocate(length + 2).putShort((short) length).put(b).array())).readUTF();
            }
            catch (IOException e) {
                return (new String(b, 0,length, ENCODING));
            }
        } // try
        catch (UnsupportedEncodingException e) {
               JMSException exception = 
               new JMSException(
                  "encoding error - UTF8 not supported by JRE");
            MQeTrace.trace(this, (short) -6342, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        } // catch
        finally {
            markInUse = false;
        }
    } // readUTF()

    /**********************************************************************
     * Read a number of bytes from the message body stream
     *
     * @result     The number of bytes read
     *
     * @exception  MessageNotReadableException If message-only write-only
     * @exception  JMSException                If update operation fails due 
     *                                         to a JMS service problem, such 
     *                                         as QMgr unavailable, lost 
     *                                         during processing, its update 
     *                                         capability is disabled, etc.
     **********************************************************************/

    public int readBytes(byte[] value)
               throws JMSException
    {
        int ret = 0;
           
        MQeTrace.trace(this, (short) -6343, 1114116L);

        try {
            // Asks for the whole array. The return value says how many bytes were actually filled.
            ret =  readBytes(value, value.length);
        } // try
        finally {
            MQeTrace.trace(this, (short) -6344, 1114120L);
        }
        return ret;
    } // readBytes(byte[])

    /**********************************************************************
     * Read a number of byte from the message body stream.
     *
     * @result     The number of bytes read
     *
     * @exception  MessageNotReadableException If message-only write-only
     * @exception  JMSException                If update operation fails due 
     *                                         to a JMS service problem, such 
     *                                         as QMgr unavailable, lost 
     *                                         during processing, its update 
     *                                         capability is disabled, etc.
     **********************************************************************/

    public int readBytes(byte[] value, int length)
              throws JMSException
    {
        // Unlike the fixed-size reads, a short read here is not an error and does not rewind. The
        // count may be below length, and is -1 when no bytes remain.
        int ret;

        MQeTrace.trace(this, (short) -6345, 1114116L);

        assertMessageNotWriteable();

        // The length must lie in 0..value.length. Otherwise an IndexOutOfBoundsException is
        // thrown, not a JMSException, and nothing is read.
        if (value.length >= length && length >=0 ) {
            MQeTrace.trace(this, (short) -6348, 1114120L);
            ret = readStream.read(value, 0, length);
        }
        else {
            IndexOutOfBoundsException exception = 
              new IndexOutOfBoundsException("invalid length");
            MQeTrace.trace(this, (short) -6347, 98304L, exception);
            throw exception;
        }
        return ret;
    } // readBytes(byte[],int)

    /**********************************************************************
     * Write a boolean in 1-byte form to the message body stream.
     *
     * @param value The boolean value to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public void writeBoolean(boolean val)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6349, 1114116L);
        // Written as one byte, 1 or 0. readBoolean treats any non-zero byte as true.
        writeByte((byte)(val ? 1 : 0));
        MQeTrace.trace(this, (short) -6350, 1114120L);
    } // writeBoolean(boolean)

    /**********************************************************************
     * Write a byte to the message body stream.
     *
     * @param value The byte to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/
   
    public void writeByte(byte value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6351, 1114116L);
        try {
            assertMessageWriteable();
            writeStream.writeByte(value);
        }
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");
            MQeTrace.trace(this, (short) -6353, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }
        MQeTrace.trace(this, (short) -6354, 1114120L);
    } // writeByte(byte)

    /**********************************************************************
     * Write a short (16-bits) to the message body stream.
     *
     * @param value The short to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, 
     *                                          its update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public void writeShort(short value)
                 throws JMSException
    {
        MQeTrace.trace(this, (short) -6355, 1114116L);
        try {
            assertMessageWriteable();
            // DataOutputStream writes big-endian, the order every readXXX here assembles.
            writeStream.writeShort(value);
        } // try
        catch (IOException e) {
            JMSException exception =
               new JMSException("write failed");
            MQeTrace.trace(this, (short) -6357, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        } // catch
        MQeTrace.trace(this, (short) -6358, 1114120L);
    } // writeShort(short)

    /**********************************************************************
     * Write a char (a 16-bit Unicode character) to the message body stream.
     *
     * @param value The char to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, 
     *                                          its update capability is 
     *                                          disabled, etc.
     **********************************************************************/
      
    
    public void writeChar(char value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6359, 1114116L);
        try {
            assertMessageWriteable();
            writeStream.writeChar(value);
        } // try
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");

            MQeTrace.trace(this, (short) -6361, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }// catch
        MQeTrace.trace(this, (short) -6362, 1114120L);
    } // writeChar(char)

    /**********************************************************************
     * Write an int (32-bits) to the message body stream.
     *
     * @param value The int to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/
    
    public void writeInt(int value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6363, 1114116L);
        try {
            assertMessageWriteable();
            writeStream.writeInt(value);
        } // try
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");

            MQeTrace.trace(this, (short) -6365, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }
        MQeTrace.trace(this, (short) -6366, 1114120L);
    } // writeInt(int)

    /**********************************************************************
     * Write a long (64-bit) to the message body stream.
     *
     * @param value The long to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, their 
     *                                          update capability is disabled,
     *                                          etc.
     **********************************************************************/
   
    public void writeLong(long value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6367, 1114116L);
        try {
            assertMessageWriteable();
            writeStream.writeLong(value);
        } // try
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");

            MQeTrace.trace(this, (short) -6369, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }// catch
        MQeTrace.trace(this, (short) -6370, 1114120L);
    } // writeLong(long)

    /**********************************************************************
     * Write a float to the message body stream.
     *
     * @param value The float to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public void writeFloat(float value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6371, 1114116L);
        try {
            assertMessageWriteable();
            // Stored as the raw 32-bit pattern so readFloat can rebuild it with
            // Float.intBitsToFloat through readInt.
            writeStream.writeInt(Float.floatToIntBits(value));
        } // try
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");

            MQeTrace.trace(this, (short) -6373, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }// catch
        MQeTrace.trace(this, (short) -6374, 1114120L);
    } // writeFloat(float)

    /**********************************************************************
     * Write a double to the message body stream.
     *
     * @param value The double to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/
    
    public void writeDouble(double value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6375, 1114116L);
        try {
            assertMessageWriteable();
            // Stored as the raw 64-bit pattern so readDouble can rebuild it with
            // Double.longBitsToDouble through readLong.
            writeStream.writeLong(Double.doubleToLongBits(value));
        } // try
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");
            MQeTrace.trace(this, (short) -6377, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }
        MQeTrace.trace(this, (short) -6378, 1114120L);
    } // writeDouble(double)

    /**********************************************************************
     * Write a String to the message body stream using a UTF-* encoding 
     * in a machine-independent manner. For more information on UTF *
     * encodings, see Java IO DataInput.
     *
     * @param value The String to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/
    public void writeUTF(String value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6379, 1114116L);
        
        try {
            assertMessageWriteable();

            // A null string writes nothing at all, not even the 2-byte length, so it leaves no
            // trace for readUTF.
            if(value != null)
                writeStream.writeUTF(value);
        } // try
        catch (UTFDataFormatException uee) {
            JMSException exception = 
               new JMSException(
                  "encoding error converting String to UTF8");

            MQeTrace.trace(this, (short) -6381, 98304L, exception, uee);
            exception.setLinkedException(uee);
            throw exception;
        } // catch
        catch (IOException ie) {
            JMSException exception = 
               new JMSException("write failed");

            MQeTrace.trace(this, (short) -6382, 98304L, exception, ie);
            exception.setLinkedException(ie);
            throw exception;
        } // catch
        MQeTrace.trace(this, (short) -6383, 1114120L);
    } // writeUTF(String)

    /**********************************************************************
     * Write a byte[] to the message body stream.
     *
     * @param value The byte[] to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public void writeBytes(byte[] value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6384, 1114116L);

        try {
            // A null array writes nothing and raises no error.
            if (value != null) {
                writeBytes(value, 0, value.length);
            }
        }
        finally {
            MQeTrace.trace(this, (short) -6385, 1114120L);
        }
    } // writeBytes(byte[])

    /**********************************************************************
     * Write part of a byte array to the byte stream.
     *
     * @param value  The byte[] to be written
     * @param offset The initial offset within the byte array
     * @param length The number of bytes to use
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public void writeBytes(byte[] value, int offset, int length)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6386, 1114116L);
        try {

            assertMessageWriteable();
            // As in the single-argument form, a null array is silently skipped even though offset
            // and length are given.
            if(value != null) {
                if(offset < 0) {
                    JMSException exception = 
                        new JMSException("negative offset");
                    MQeTrace.trace(this, (short) -6388, 98304L, exception);
                    throw exception;
                }

                // A negative length with a valid offset passes this test. It is caught by the next
                // check.
                if((offset + length) > value.length) {
                    JMSException exception = 
                        new JMSException(
                            "incorrectly specified offset and/or length.");
                    MQeTrace.trace(this, (short) -6389, 98304L, exception);
                    throw exception;
                }

                if(length < 0) {
                    JMSException exception = 
                        new JMSException("length is negative.");
                    MQeTrace.trace(this, (short) -6390, 98304L, exception);
                    throw exception;
                }
                // Writes the raw bytes with no length prefix. A reader must know the count to get
                // them back with readBytes.
                writeStream.write(value, offset, length);
            }
        }
        catch (IOException e) {
            JMSException exception = 
               new JMSException("write failed");

            MQeTrace.trace(this, (short) -6391, 98304L, exception, e);
            exception.setLinkedException(e);
            throw exception;
        }
        MQeTrace.trace(this, (short) -6392, 1114120L);
    } // writeBytes(byte[],int,int)

    /**********************************************************************
     * Write an object (a byte[], a String or a primitive wrapper) to the
     * byte message stream using the matching write<type> method.
     *
     * @param value The object to be written
     *
     * @exception  MessageNotWriteableException If message-only read-only
     * @exception  MessageFormatException       If object is of an
     *                                          invalid type
     * @exception  JMSException                 If update operation fails 
     *                                          due
     *                                          to a JMS service problem, 
     *                                          such as QMgr unavailable, 
     *                                          lost during processing, its 
     *                                          update capability is 
     *                                          disabled, etc.
     **********************************************************************/

    public void writeObject(Object value)
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6393, 1114116L);
           // A null object writes nothing and raises no error.
           if(value != null) {
            // A byte[] is written raw without a length. A String goes through writeUTF and so
            // carries a 2-byte length prefix.
            if(value instanceof byte[])
                writeBytes((byte[]) value);
            else if (value instanceof String)
                writeUTF((String) value);
            else if (value instanceof Integer)
                writeInt(((Integer) value).intValue());
            else if (value instanceof Byte)
                writeByte(((Byte)value).byteValue());
            else if (value instanceof Short)
                writeShort(((Short)value).shortValue());
            else if (value instanceof Long)
                writeLong(((Long)value).longValue());
            else if (value instanceof Float)
                writeFloat(((Float)value).floatValue());
            else if (value instanceof Double)
                writeDouble(((Double)value).doubleValue());
            else if (value instanceof Character)
                writeChar(((Character)value).charValue());
            else if (value instanceof Boolean)
                writeBoolean(((Boolean)value).booleanValue());
            else {
                // Any other type, including other Number subclasses, is rejected and nothing is
                // written.
                JMSException exception = 
                   new MessageFormatException("invalid object type"); 
                MQeTrace.trace(this, (short) -6394, 98304L, exception);
                throw exception;
            }
        }
        MQeTrace.trace(this, (short) -6395, 1114120L);
    } // writeObject(Object)

    /**********************************************************************
     * Put the message body in read-only mode and repositions the stream 
     * to the beginning
     *
     * @exception  JMSException If update operation fails due to a JMS 
     *                          service problem, such as QMgr unavailable, 
     *                          lost during processing, its update 
     *                          capability is disabled, etc.
     **********************************************************************/

     public void reset()
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6396, 1114116L);
        
        // The first reset after writing freezes the written bytes into dataBuffer and drops both
        // write streams. Further writes need clearBody, which recreates them. Later resets only
        // rewind.
        if(super.readOnly == false) {
            dataBuffer = _writeBytes.toByteArray();
            writeStream = null;
            _writeBytes = null;
            _setReadOnly();
        }

        // A fresh stream over the same buffer puts the read position back at byte 0. Any mark is
        // discarded.
        readStream = new ByteArrayInputStream(dataBuffer);

        MQeTrace.trace(this, (short) -6397, 1114120L);
    } // reset()

    /**********************************************************************
     * clear the message body to its default state.
     *
     * @exception  JMSException If update operation fails due to a JMS 
     *                          service problem, such as QMgr unavailable, 
     *                          lost during processing, its update 
     *                          capability is disabled, etc.
     **********************************************************************/
    public void clearBody()
                throws JMSException
    {
        MQeTrace.trace(this, (short) -6398, 1114116L);
        
        // Setting read only false ensures the message can be overwritten.
        _setReadWrite();

        // With dataBuffer null, _getLength reports 0 until reset freezes the written bytes.
        dataBuffer = null;
        readStream = null;

        // The write streams start empty, so anything written before clearBody is lost.
        _writeBytes = new ByteArrayOutputStream();
        writeStream = new DataOutputStream(_writeBytes);

        MQeTrace.trace(this, (short) -6399, 1114120L);
    } // clearBody()

    /**********************************************************************
     * Standard string representation of the object
     *
     * @return  A string containing the JMS header, properties and body
     **********************************************************************/

    public String toString()
    {
        MQeTrace.trace(this, (short) -6400, 1114116L);
        
        // In write mode the bytes written so far are copied into dataBuffer for the dump. The
        // message stays writable and no read stream is created.
        if(super.readOnly == false) {
            dataBuffer = _writeBytes.toByteArray();
        }

        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toString());

        buffer.append(MQeMessage.NEWLINE);
        int position = 0;

        // At most MAX_LINES lines of LINE_LENGTH bytes, so 300 bytes are shown. For example, 75
        // bytes print as lines of 30, 30 and 15.
        for(int count = 0; count < MAX_LINES; count++) {
            // Strictly greater, so exactly 30 remaining bytes go through the else branch on one
            // line. A body of exactly 300 bytes ends there with no "...".
            if(dataBuffer.length > 
                (position + LINE_LENGTH)) {
                MQeJMSUtilityMethods.binToHex(dataBuffer, position, LINE_LENGTH, buffer);
                buffer.append(MQeMessage.NEWLINE);
                position += LINE_LENGTH;
            }
            else {
                MQeJMSUtilityMethods.binToHex(dataBuffer,
                            position, dataBuffer.length - position, buffer);
                position = dataBuffer.length; 
                buffer.append(MQeMessage.NEWLINE);
                break;
            }
        }

        // Only a body longer than 300 bytes leaves bytes unshown. For example, 301 bytes print ten
        // full lines and then "...".
        if(position != dataBuffer.length) {
            buffer.append("...");
            buffer.append(MQeMessage.NEWLINE);
        }

        MQeTrace.trace(this, (short) -6401, 1114120L);
        return buffer.toString();
    } // to string()

    /* ============================================================== */
    /* _internal methods                                              */
    /* ============================================================== */

    public void _importBody(byte[] value)
         throws JMSException
    {
        MQeTrace.trace(this, (short) -6402, 65540L);

        // Clears the current body and write streams before the imported bytes replace them.
        clearBody();

        if(value != null) {
            // The caller's array is held directly, not copied. Later changes to it show up in the
            // message body.
            dataBuffer = value;
        }
        else {
            // A null body becomes an empty array, so reads report EOF instead of failing on a null
            // buffer.
            dataBuffer = new byte[0];
        }
        readStream = new ByteArrayInputStream(dataBuffer);
        // An imported body is readable at once, starting at byte 0.
        _setReadOnly();

        MQeTrace.trace(this, (short) -6403, 65544L);
    } // _importBody(byte[])

    public byte[] _exportBody()
         throws JMSException
    {
        byte[] data;
        
        MQeTrace.trace(this, (short) -6404, 65540L);

        // reset freezes a writable message into read-only and rewinds the read position, so
        // exporting has those side effects.
        reset();
        data = null;
        // An empty body exports as null, not as a zero-length array. A non-empty body returns the
        // internal buffer itself.
        if (dataBuffer.length > 0)
            data = dataBuffer;
        MQeTrace.trace(this, (short) -6405, 65544L);
        return(data);
    } // _exportBody()

    int _getLength()
        throws JMSException
    {
        MQeTrace.trace(this, (short) -6406, 65540L);

        int len = 0;
        // dataBuffer is null while the message is writable after clearBody. The length is then 0.
        if (dataBuffer != null)
           len = dataBuffer.length;

        MQeTrace.trace(this, (short) -6407, 65544L);
        return(len);
    }
    /* ============================================================== */
    /* End of _internal methods                                       */
    /* ============================================================== */

} // MQeBytesMessage

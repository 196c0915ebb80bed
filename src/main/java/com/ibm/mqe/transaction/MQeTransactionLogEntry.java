/*
 * Holds one logged queue operation: the target queue manager and queue, the origin queue manager,
 * a timestamp, a confirm ID and a put or get command. It can turn itself into bytes and back.
 * exportBody writes three UTF strings, then two longs, then one byte. importBody reads them back
 * in that same order, so the two methods must change together. A null string travels as a marker
 * string and is read back as null. getMsgUIDFields and setMsgUIDFields copy only the origin queue
 * manager and the timestamp to and from an MQeFields object.
 */
package com.ibm.mqe.transaction;

import com.ibm.mqe.MQeFields;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MQeTransactionLogEntry implements MQeLoggable
{
	public static short version[] = { 2,0,2,16  } ;
  
	public static final byte PUT_MESSAGE = 0;
	public static final byte GET_MESSAGE = 1;

	private String			queueManager;
	private String			queue;
	private long			confirmID;
	private long			timestamp;
	private String			originQueueManager;
	private byte			command;

	/**
	 * Marker written in place of a null string. importBody turns it back into null, so a real name
	 * equal to this marker would also come back as null.
	 */
	private static final String NULL="<N>";

	
	public MQeTransactionLogEntry()
	{
	}

	public MQeTransactionLogEntry(byte[] body)throws IOException
	{
		importBody(body);
	}

	
	public void setQueueManager(String aQueueManager)
	{
		queueManager = aQueueManager;  
	}

	
	public String getQueueManager()
	{
		return(queueManager);  
	}


	public void setQueue(String aQueue)
	{
		queue = aQueue; 
	}


	public String getQueue()
	{
		return(queue); 
	}

	public void setConfirmID(long aConfirmID)
	{
		confirmID = aConfirmID;
	}

	
	public long getConfirmID()
	{
		return(confirmID);  
	}


	public void setTimestamp(long theTimestamp)
	{
		timestamp = theTimestamp;
	}

	
	public long getTimestamp()
	{
		return(timestamp);  
	}


	public void setOriginQueueManager(String originManager)
	{
		originQueueManager = originManager;
	}

	
	public String getOriginQueueManager()
	{
		return(originQueueManager);  
	}

	
	public void setCommand(byte aCommand)
	{
		command = aCommand;
	}
	
	
	public byte getCommand()
	{
		return(command);  
	}


	/**
	 * Uses the same two keys that setMsgUIDFields reads, so a fields object built here sets the
	 * same two values when passed back.
	 */
	public MQeFields getMsgUIDFields()throws Exception
	{
		MQeFields aUID = new MQeFields();
		aUID.putAscii("\u00b2",originQueueManager);
		aUID.putLong("\u00b4",timestamp);
		return(aUID);
	}


	public void setMsgUIDFields(MQeFields msgUIDFields)throws Exception
	{
		timestamp = msgUIDFields.getLong("\u00b4");
		originQueueManager = msgUIDFields.getAscii("\u00b2");
	}


	/**
	 * build a string from this object's attributes (for debugging purposes
	 * @return	a formatted string
	 */
	public String toString()
	{
		StringBuffer msg = new StringBuffer();
		msg.append("Target QMgr: " + queueManager + "\n");
		msg.append("Target Queue: " + queue + "\n");
		msg.append("Origin QMgr: " + originQueueManager + "\n");
		msg.append("timestamp: " + timestamp + "\n");
		msg.append("confirmID: " + confirmID + "\n");
		// Any command value other than PUT_MESSAGE is shown as "Get".
		msg.append("command: " + (command == PUT_MESSAGE ? "Put" : "Get"));
		return(msg.toString());
	}

	/**
	 * return a hashcode for the object
	 * @return	hash value
	*/
	public int hashCode()
	{
		// Null strings and zero numbers count as 1, so one empty field does not make the whole
		// product zero. The product is a long, and the cast to int keeps only its low 32 bits.
		return((int)Math.abs( 137 * ((queueManager != null ? queueManager.hashCode() : 1) * (queue != null ? queue.hashCode() : 1) * (originQueueManager != null ? originQueueManager.hashCode() : 1) * (confirmID != 0 ? confirmID : 1) * (timestamp != 0 ? timestamp : 1) * (command != 0 ? command : 1)) )); 
	}


	public byte[] exportBody() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(out);
		// writeUTF throws UTFDataFormatException for a string whose encoded form is longer than
		// 65535 bytes.
		os.writeUTF(queueManager != null ? queueManager : NULL);
		os.writeUTF(queue != null ? queue : NULL);
		os.writeUTF(originQueueManager != null ? originQueueManager : NULL);
		os.writeLong(timestamp);
		os.writeLong(confirmID);
		os.writeByte(command);
		return(out.toByteArray());
	}


	/**
	 * An empty or truncated array ends in EOFException, and any fields read before that point have
	 * already been overwritten.
	 */
	public void importBody(byte[] objectBody) throws IOException
	{
		if( objectBody == null )
		{
			throw(new IOException("attempt to import a null entry"));
		}
		else
		{
	    ByteArrayInputStream in = new ByteArrayInputStream(objectBody);
      DataInputStream is = new DataInputStream(in);
      String value = is.readUTF();
      queueManager = (value.equals(NULL) ? null : value);
			value = is.readUTF();
			queue = (value.equals(NULL) ? null : value);
			value = is.readUTF();
			originQueueManager = (value.equals(NULL) ? null : value);
	    timestamp = is.readLong();
		  confirmID = is.readLong();
    	command = is.readByte();
		}
	}
}

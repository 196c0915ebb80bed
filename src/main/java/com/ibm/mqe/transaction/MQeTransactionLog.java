package com.ibm.mqe.transaction;

import com.ibm.mqe.MQeTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * An ordered list of loggable entries, a lock flag that blocks further additions, and a creation
 * timestamp. The whole state can be exported to bytes and rebuilt from them.
 */
public class MQeTransactionLog
{
	public static short version[] = { 2,0,2,16  } ;
  
	private boolean   	isLocked = false;
	private Vector    	theLog;
	private long		timestamp;

	public MQeTransactionLog()
	{
		MQeTrace.trace(this,(short)-24401,524292L);
		theLog = new Vector();
		timestamp = System.currentTimeMillis();
		MQeTrace.trace(this,(short)-24402,524296L);
	}

	/**
	 * Rebuilds a log from bytes produced by exportBody; the lock flag and timestamp come from the
	 * bytes, not from the clock.
	 */
	public MQeTransactionLog(byte[] body)throws IOException
	{
		MQeTrace.trace(this,(short)-24403,524292L);
		importBody(body);
		MQeTrace.trace(this,(short)-24404,524296L);
	}
	
	
	/**
	 * Appends to the tail and silently ignores null entries. Locking stops additions only;
	 * removeEntry still works on a locked log.
	 */
	public void addEntry(MQeLoggable aLogEntry)throws InvalidStateException
	{
		MQeTrace.trace(this,(short)-24405,524292L);
		try
		{
			if(isLocked)
			{
				Throwable ex = new InvalidStateException("log is locked");
				MQeTrace.trace(this,(short)-24406,557056L,ex);
				throw (InvalidStateException) ex;
			}
			if(aLogEntry != null)
				theLog.addElement(aLogEntry);
		}
		finally
		{
			MQeTrace.trace(this,(short)-24407,524296L);
		}
	}
	
	/**
	 * Takes from the head, so entries come out in the order they were added. Returns null when the
	 * log is empty.
	 */
	public synchronized Object removeEntry()throws InvalidStateException
	{
		MQeTrace.trace(this,(short)-24408,524292L);
		try
		{
			Object anEntry = null;

			if(!theLog.isEmpty())
			{
				anEntry = theLog.firstElement();
				theLog.removeElementAt(0);
			}
			else
				MQeTrace.trace(this,(short)-24409,524290L);
			return (anEntry);
		}
		finally
		{
			MQeTrace.trace(this,(short)-24410,524296L);
		}
	}

	/**
	 * Puts an entry just taken by removeEntry back at the head, so it comes out first again. Unlike
	 * addEntry this also works on a locked log.
	 */
	synchronized void restoreEntry(Object anEntry)
	{
		theLog.insertElementAt(anEntry,0);
	}

	/**
	 * lock prevents further additions to the log
	 */
	public void lock()throws InvalidStateException
	{
		MQeTrace.trace(this,(short)-24411,524292L);
		try
		{
			if(isLocked)
			{
				Throwable ex = new InvalidStateException("log is already locked");
				MQeTrace.trace(this,(short)-24412,557056L,ex);
				throw (InvalidStateException) ex;
			}
			// Locking is one-way here; only importing a body that records the log as unlocked
			// clears the flag.
			isLocked = true;
		}
    finally
		{
			MQeTrace.trace(this,(short)-24413,524296L);
		}
	}


	/**
	 * check the log locking status
	 * @return	lock status
	 */
	final public boolean isLocked()
	{
		MQeTrace.trace(this,(short)-24414,2621440L,new Boolean(isLocked));
		return(isLocked);
	}

	/**
	 * get the current log size
	 * @return	log size
	 */
	public int size()
	{
		int currentSize = theLog.size();
		MQeTrace.trace(this,(short)-24415,2621440L,new Integer(currentSize));
		return(currentSize);
	}
	
	/**
	 * is there anything in the log
	 * @return	true if empty
	 */
	public boolean isEmpty()
	{
		MQeTrace.trace(this,(short)-24416,2621440L,new Boolean(theLog.isEmpty()));
		return(theLog.isEmpty());
	}

	/**
	 * build a string representation of this object for debugging purposes
	 * @return	a formatted string
	 */
	public String toString()
	{
		StringBuffer msg = new StringBuffer();
	
		msg.append("Timestamp: " + timestamp + "\n");
		msg.append("The log is " + (isLocked ? "locked" : "unlocked") + "\n");
		
		for(int i = 0; i < theLog.size() ; ++i)
			msg.append("\nentry " + i + "--->\n" + theLog.elementAt(i).toString() + "\n");
		return(msg.toString());
	}

	/**
	 * return a hashcode value for this object
	 * @return	hash value
  	*/
	public int hashCode()
	{
		return(Math.abs(137 * (theLog != null ? theLog.hashCode() : 0) + (isLocked ? 1 : 0)));  
	}

	/**
	 * return the logs timestamp
	 * @return	the timestamp value
	 */
	public long timestamp()
	{
		return(timestamp); 
	}

	/**
	 * export the state information of this object as an array of bytes
	 * @return	object state as an array of bytes
	 * @exception	IOException if the export fails
 	*/
	public byte[] exportBody() throws IOException
	{
		MQeTrace.trace(this,(short)-24417,524292L);
		try
		{
			// Layout is a boolean lock flag, an 8-byte timestamp, a 2-byte entry count, then each
			// entry as a 2-byte length followed by that many bytes. An empty log exports to 1+8+2
			// = 11 bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream os = new DataOutputStream(out);
      os.writeBoolean(isLocked);
      os.writeLong(timestamp);
      os.writeShort(theLog.size());
	    for( int i = 0; i < theLog.size() ; ++i)
    	{
				// Every stored entry must be an MQeLoggable, or this cast fails.
				byte[] entryBody = ((MQeLoggable)theLog.elementAt(i)).exportBody();
				os.writeShort(entryBody.length);
				os.write(entryBody);
			}
			return(out.toByteArray());
		}
		finally
		{
			MQeTrace.trace(this,(short)-24418,524296L);
		}
	}

	/**
	 * import the state information contained in an array of bytes into this object
	 * @param	objectBody of byte array to be imported
	 * @exception	IOException if the import fails
	 */
	public void importBody(byte[] objectBody)throws IOException
	{
		MQeTrace.trace(this,(short)-24419,524292L);
		
		// An empty array is rejected the same way as null.
		if( objectBody == null || objectBody.length == 0)
		{
			Throwable ex = new IOException("null body");
			MQeTrace.trace(this,(short)-24420,557056L,ex);
			throw (IOException) ex;
		}
		else
		{
			try
			{
				// The old entries are dropped before reading, so a failed import does not keep the
				// previous contents.
				theLog = new Vector();
			  InputStream in = new ByteArrayInputStream(objectBody);
        DataInputStream is = new DataInputStream(in);
        isLocked = is.readBoolean();
        timestamp = is.readLong();
        short numOfEntries = is.readShort();

        for( int i = 0 ; i < numOfEntries ; ++i )
				{
					short entryLength = is.readShort();
		      byte[] entryBody = new byte[(int)entryLength];
		      in.read(entryBody);
					// Entries are always rebuilt as MQeTransactionLogEntry, whatever MQeLoggable
					// type was exported.
					MQeTransactionLogEntry entry = new MQeTransactionLogEntry();
					entry.importBody(entryBody);
					theLog.insertElementAt(entry,i);
	      }
			}
			catch(EOFException ex)
			{
				// Running out of bytes before the declared entry count is reported as a plain
				// IOException.
				IOException ioEx = new IOException("import failed, EOF reached");
				MQeTrace.trace(this,(short)-24421,557056L,ioEx);
				throw(ioEx);
			}
			finally
			{
				MQeTrace.trace(this,(short)-24422,524296L);
			}
		}
	}
}

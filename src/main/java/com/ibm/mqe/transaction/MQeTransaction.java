/*
 * Runs one queue-based transaction over an MQe queue manager: puts and gets are done under confirm
 * IDs, recorded in a MQeTransactionLog, and later confirmed on commit or undone on rollback. Every
 * log change is saved as a single message on the transaction queue by writeLog, which also deletes
 * the record it replaces. The normal call order is begin, any puts, gets or logMessage calls, then
 * prepare and commit, or rollback; commit runs prepare itself when the state is still active. Each
 * state change is first passed to the listener, and the listener's own transaction-manager states
 * decide whether work may run at all. With the put cache on, puts are only held in memory until
 * prepare sends them.
 */
package com.ibm.mqe.transaction;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.TransactionRolledBackException;

/**
 * The MQ Everyplace transaction class.
 */

public class MQeTransaction implements MQeTransactionStatus, MQeTransactionStatusListener 
{
	// The version section is used to define the version of the code.
    public static  short version [] = { 2, 0, 2, 16 };

	/**
	 * Current state; changeState is the only method that sets it, so the listener is told of every
	 * change.
	 */
	private byte				  transactionState		= 0;
	/**
	 * Fixed by the constructor; when true, putMessage only queues messages and prepareInternal
	 * sends them.
	 */
	private boolean				  putCacheEnabled 		= false;
	/**
	 * Holds cached messages; element i pairs with element i of putLogCache, so both vectors must
	 * grow and shrink together.
	 */
	private Vector 				  putMessageCache 		= null;
	private Vector 				  putLogCache			= null;
	/**
	 * Stays null until begin or the constructor's imported log sets it, so log-using methods rely
	 * on one of those having run.
	 */
	private MQeTransactionLog 	  theLog 				= null;
	private MQeQueueManager 	  theQM 				= null;
	private final String 		  originQMgr;
	/**
	 * Queue on the default queue manager that holds the saved log record.
	 */
	private String				  transactionQueue	    = null;
	/**
	 * Field name under which the exported log body is stored in each log record message.
	 */
	protected static final String LOG						= "\u008c";
	/**
	 * UID of the log record last written, deleted by the next writeLog; null when no record is
	 * stored.
	 */
	private MQeFields 			  oldUID			  	= null;
	private MQeTransactionStatusListener   theListener  = null;
	/**
	 * False until the listener reports TM_STATE_ACTIVE; every put, get, log, prepare, rollback and
	 * commit checks it first.
	 */
	private boolean 			  transactionManagerActive = false;
	/**
	 * Pause in milliseconds between confirm retries of one log entry.
	 */
	private static final int	  COMMIT_RETRY			= 250;
	/**
	 * Milliseconds one entry may keep failing before commitInternal gives up; at 250 ms per pause
	 * that is roughly 40 retries.
	 */
	private static final int	  TRANSACTION_TIMEOUT   = 10000;
	
	MQeTransaction (String _tQueue, byte[] _log, boolean _cacheMode) throws MQeTransactionException
	{
		MQeTrace.trace(this,(short) -24301,524292L,_tQueue);		
		transactionQueue = _tQueue;
		try
		{
			// A supplied byte array rebuilds an earlier log, letting recover finish it; without
			// one the log is created by begin.
			if (_log != null)
			{
				theLog = new MQeTransactionLog(_log);
			}
			// if cache mode is enabled then initialise the internal cahces
			putCacheEnabled = _cacheMode;
			if (putCacheEnabled)
			{
				putMessageCache = new Vector();
				putLogCache = new Vector();
			}
			// Every queue operation and log write goes through this default queue manager.
			theQM = MQeQueueManager.getDefaultQueueManager();
			originQMgr = theQM.getName();
			MQeTrace.trace(this,(short) -24302,524292L,originQMgr);
		}
		catch (MQeException e)
		{
			MQeTransactionException rethrow = 
				new MQeTransactionException("failed to find queue manager");
			MQeTrace.trace(this,(short) -24303,557056L,rethrow,e);
			rethrow.setLinkedException(e);	
			throw rethrow;
		}
		catch (IOException e)
		{
			MQeTransactionException rethrow = 
				new MQeTransactionException("log import failed");
			MQeTrace.trace(this,(short) -24304,557056L,rethrow,e);
			rethrow.setLinkedException(e);	
			throw rethrow;
		}
		finally
		{
			MQeTrace.trace(this,(short) -24305,524296L);
		}
	}

	// public methods

	public void begin () throws MQeTransactionException, InvalidStateException
	{
		MQeTrace.trace(this,(short) -24306,524292L);		
		try
		{
			// A new transaction may only start from the no-transaction state, so a rolled-back or
			// committed transaction can be reused.
			if (transactionState != STATE_NO_TRANSACTION)
			{
				InvalidStateException e = new InvalidStateException("transaction is already active");
				MQeTrace.trace(this,(short) -24307,557056L,e);
				throw e;
			}
			// A fresh empty log is created, so nothing is carried over from an imported or earlier
			// log.
			theLog = new MQeTransactionLog();
			changeState (STATE_ACTIVE);
		}
		finally
		{
			MQeTrace.trace(this,(short) -24308,524296L);
		}
	}
	
	public void dispose () throws InvalidStateException
	{
		MQeTrace.trace(this,(short) -24309,524292L);
		try
		{
			// Disposal is only allowed once no transaction is running; the state itself is left
			// unchanged and only the listener is told.
			if (transactionState != STATE_NO_TRANSACTION)
			{
				InvalidStateException e = new InvalidStateException("can only dispose an active transaction");
				MQeTrace.trace(this,(short) -24310,557056L,e);
				throw e;
			}
			if (theListener != null)
				theListener.statusChanged(this,new Byte(STATE_FINALIZED));
		}
		finally
		{
			MQeTrace.trace(this,(short) -24311,524296L);
		}
	}
	
	public void putMessage (String _targetQM, String _targetQueue, MQeMsgObject _message) 
			throws MQeTransactionException, InvalidStateException
	{		
		MQeTrace.trace(this,(short) -24312,524292L);
		try
		{
			assertTransactionManagerActive ();
			checkQueue (_targetQM,_targetQueue);
			if (transactionState != STATE_ACTIVE)
			{
				InvalidStateException e = new InvalidStateException("transaction inactive");
				MQeTrace.trace(this,(short) -24313,557056L,e);
				throw e;
			}
			try
			{
				// create a transaction log entry for this message
				long id = MQe.uniqueValue();
				MQeTransactionLogEntry entry = createLogEntry (_targetQM,_targetQueue,id,null,MQeTransactionLogEntry.PUT_MESSAGE);
				// The log entry and its confirm ID are made before the branch so that a cached put
				// carries the same ID later used by prepareInternal.
				if (putCacheEnabled)
				{
					if (_message == null)
					{
						MQeTransactionException e = new MQeTransactionException("null message");
						MQeTrace.trace(this,(short) -24314,557056L,e);
						throw e;					
					}
					else
					{			
						// message is being cached i.e. not being put immediatley
						putMessageCache.addElement(_message);
						putLogCache.addElement(entry);
					}				
				}
				else
				{
					// put log entry before putting message
					theLog.addEntry (entry);
					writeLog ();
					// The put is done under the confirm ID, so until confirmed it can still be
					// undone by rollbackInternal using that ID.
					theQM.putMessage (_targetQM,_targetQueue,_message,null,id);
					// The UID only exists after the put, and commitInternal needs it to confirm
					// the put, so the log is written again.
					entry.setMsgUIDFields (_message.getMsgUIDFields());
					try
					{
						writeLog ();
					}
					catch (Exception e)
					{
						// The message is already on the queue but its UID may be unsaved, so the
						// transaction can then only be rolled back.
						changeState (STATE_ROLLBACK_ONLY);
						throw e;
					}
				}
			}
			catch (Exception e)
			{
				MQeTransactionException rethrow = 
					new MQeTransactionException("put failed");
				MQeTrace.trace(this,(short) -24315,557056L,rethrow,e);
				rethrow.setLinkedException(e);	
				throw rethrow;
			}
		}
		finally
		{
			MQeTrace.trace(this,(short) -24316,524296L);
		}
	}	
	
	public MQeMsgObject getMessage (String _targetQM, String _targetQueue, MQeFields _msgField) 
			throws MQeTransactionException, InvalidStateException
	{
		MQeTrace.trace(this,(short) -24317,524292L);
		try
		{
			assertTransactionManagerActive ();
			checkQueue (_targetQM,_targetQueue);
			if (transactionState != STATE_ACTIVE)
			{
				InvalidStateException e = new InvalidStateException("transaction inactive or prepared");
				MQeTrace.trace(this,(short) -24318,557056L,e);
				throw e;
			}
			MQeMsgObject message = null;
			try
			{
				long id = MQe.uniqueValue();
				// The message is got under a confirm ID first and logged afterwards; if logging
				// fails the message stays pending and the state becomes rollback only.
				message = theQM.getMessage (_targetQM,_targetQueue,_msgField,null,id);
				MQeTrace.trace(this,(short) -24319,2621440L,message);
				try
				{
					// A null result adds no log entry, so a get that finds nothing leaves the log
					// unchanged.
					if (message != null)
					{
						// create a transaction log entry for this message
						MQeTransactionLogEntry entry = createLogEntry (_targetQM,_targetQueue,id,null,MQeTransactionLogEntry.GET_MESSAGE);
						theLog.addEntry (entry);
						entry.setMsgUIDFields (message.getMsgUIDFields());
						writeLog ();
					}				
				}
				catch (Exception e)
				{
					changeState (STATE_ROLLBACK_ONLY);
					throw e;
				}
			}
			catch (MQeException e)
			{
				// Code 121 ends the get with a null result instead of an exception; codes 106 and
				// 108 get their own messages and any other code a general one.
				if (e.code() == 121)
				{
					MQeTrace.trace(this,(short) -24320,2621440L);
					return null;
				}
				else if (e.code() == 106)
				{
					MQeTransactionException rethrow = 
						new MQeTransactionException("unknown queue manager");
					MQeTrace.trace(this,(short) -24321,557056L,rethrow,e);
					rethrow.setLinkedException(e);	
					throw rethrow;
				}
				else if (e.code() == 108)
				{
					MQeTransactionException rethrow = 
						new MQeTransactionException("unknown queue");
					MQeTrace.trace(this,(short) -24322,557056L,rethrow,e);
					rethrow.setLinkedException(e);	
					throw rethrow;
				}
				else
				{
					MQeTransactionException rethrow = 
						new MQeTransactionException("get message failed");
					MQeTrace.trace(this,(short) -24323,557056L,rethrow,e);
					rethrow.setLinkedException(e);	
					throw rethrow;
				}
			}
			catch (Exception e)
			{
				MQeTransactionException rethrow = 
					new MQeTransactionException("get failed");
				MQeTrace.trace(this,(short) -24324,557056L,rethrow,e);
				rethrow.setLinkedException(e);	
				throw rethrow;
			}
			return message;	
		}
		finally
		{
			MQeTrace.trace(this,(short) -24325,524296L);
		}
	}	
		
	public void logMessage (String _targetQM, String _targetQueue, MQeFields _uid, long _id, byte _command)
		throws MQeTransactionException
	{
		MQeTrace.trace(this,(short) -24326,524292L);
		try
		{
			assertTransactionManagerActive ();
			if (transactionState != STATE_ACTIVE)
			{
				InvalidStateException e = new InvalidStateException("transaction inactive or prepared");
				MQeTrace.trace(this,(short) -24327,557056L,e);
				throw e;
			}
			// Unlike put and get, the caller supplies both the UID and the confirm ID, and no
			// queue operation is done here.
			MQeTransactionLogEntry entry = createLogEntry (_targetQM,_targetQueue,_id,_uid,_command);
			theLog.addEntry (entry);
			writeLog ();
		}
		catch (Exception e)
		{
			// Every failure in the try, including the state checks, reaches the caller wrapped as
			// a "log update" exception with the cause linked.
			MQeTransactionException rethrow = 
				new MQeTransactionException("log update");
			MQeTrace.trace(this,(short) -24328,557056L,rethrow,e);
			rethrow.setLinkedException(e);	
			throw rethrow;
		}
		finally
		{
			MQeTrace.trace(this,(short) -24329,524296L);
		}
	}

	public void prepare () throws MQeTransactionException, InvalidStateException, TransactionRolledBackException 
	{
		MQeTrace.trace(this,(short) -24330,524292L);
		try
		{
			assertTransactionManagerActive ();
			if (transactionState == STATE_NO_TRANSACTION)
			{
				InvalidStateException e = new InvalidStateException("no active transaction to prepare");
				MQeTrace.trace(this,(short) -24331,557056L,e);
				throw e;
			}
			if (transactionState != STATE_ACTIVE)
			{
				InvalidStateException e = new InvalidStateException("transaction already prepared for commit or rollback");
				MQeTrace.trace(this,(short) -24332,557056L,e);
				throw e;
			}
			// prepareInternal locks the log, and the lock is what later makes recover or a closing
			// manager commit instead of roll back.
			prepareInternal ();
			changeState (STATE_PREPARED);
		}
		finally
		{
			MQeTrace.trace(this,(short) -24333,524296L);
		}
	}
	
	public void rollback () throws MQeTransactionException, InvalidStateException
	{
		MQeTrace.trace(this,(short) -24334,524292L);
		try
		{
			assertTransactionManagerActive ();
			if (transactionState == STATE_NO_TRANSACTION)
			{
				InvalidStateException e = new InvalidStateException("no active transaction to roll back");
				MQeTrace.trace(this,(short) -24335,557056L,e);
				throw e;
			}
			if ((transactionState != STATE_ACTIVE) && (transactionState != STATE_ROLLBACK_ONLY))
			{
				InvalidStateException e = new InvalidStateException("transaction already prepared for commit");
				MQeTrace.trace(this,(short) -24336,557056L,e);
				throw e;
			}
			// The state is set to rollback only before undoing, so if rollbackInternal throws, the
			// transaction stays rollback only and rollback can be called again.
			changeState (STATE_ROLLBACK_ONLY);
			rollbackInternal ();		
			changeState (STATE_NO_TRANSACTION);
		}
		finally
		{
			MQeTrace.trace(this,(short) -24337,524296L);
		}
	}
	
	/**
	 * Synchronized so two threads cannot confirm the same log at once; commit still calls the
	 * unsynchronized prepare and changeState.
	 */
	public synchronized void commit () throws MQeTransactionException, InvalidStateException, TransactionRolledBackException 
	{
		MQeTrace.trace(this,(short) -24338,524292L);
		try
		{
			assertTransactionManagerActive ();
			if (transactionState == STATE_NO_TRANSACTION)
			{
				InvalidStateException e = new InvalidStateException("no active transaction to commit");
				MQeTrace.trace(this,(short) -24339,557056L,e);
				throw e;
			}
			if (transactionState == STATE_ROLLBACK_ONLY)
			{
				InvalidStateException e = new InvalidStateException("transaction is rollback only");
				MQeTrace.trace(this,(short) -24340,557056L,e);
				throw e;
			}
			// From active, prepare runs first and may throw TransactionRolledBackException; from
			// prepared it goes straight to confirming.
			if (transactionState == STATE_ACTIVE)
			{
				prepare ();
			}
			// If commitInternal times out, the state stays committing and the unconfirmed entry is
			// back in the log.
			changeState (STATE_COMMITTING);
			commitInternal ();
			changeState (STATE_NO_TRANSACTION);
		}
		finally
		{
			MQeTrace.trace(this,(short) -24341,524296L);
		}
	}

	public boolean isPutCacheEnabled ()
	{
		return putCacheEnabled;
	}
	
	public int getPutCacheSize () throws InvalidStateException
	{
		MQeTrace.trace(this,(short) -24342,524292L);
		try
		{
			if (putCacheEnabled == false)
			{
				InvalidStateException e = new InvalidStateException("put cache is inactive");
				MQeTrace.trace(this,(short) -24344,557056L,e);
				throw e;
			}
			int size = (putMessageCache != null)?putMessageCache.size():0;
			MQeTrace.trace(this,(short) -24343,524292L,new Integer(size));		
			return size;
		}
		finally
		{
			MQeTrace.trace(this,(short) -24345,524296L);
		}
	}		
	
	public byte getState ()
	{
		return transactionState;
	}
	
	public void statusChanged (Object _source, Object status)
	{
		MQeTrace.trace(this,(short) -24346,524296L,_source,status);
		if (status instanceof Byte)
		{
			byte state = ((Byte)status).byteValue();
			// Values outside the TM state range are ignored, so transaction states passed by other
			// senders change nothing here.
			if ((state < TM_MIN_STATE) || (state > TM_MAX_STATE))
				return;
			else
			{
				if (state == TM_STATE_ACTIVE)
				{
					transactionManagerActive = true;		
				}
				else if (state == TM_STATE_INACTIVE)
				{
					transactionManagerActive = false;
				}
				else if (state == TM_STATE_CLOSING)
				{
					// On closing, a locked log is committed and an unlocked one rolled back;
					// failure is only traced, so the transaction manager's close goes on.
					try
					{
						if (theLog.isLocked())
						{
							commitInternal ();
						}
						else
						{
							rollbackInternal ();
						}
					}
					catch (MQeTransactionException e)
					{
						MQeTrace.trace (this,(short) -24347,524296L,e);
					}
				}
			}
		}
		else
		{
			MQeTrace.trace (this,(short) -24348,524296L);
		}	
	}
	
	public String toString ()
	{
		// The text form is that of the log, or "null" before any log exists.
		return String.valueOf(theLog);
	}
	
	// protected methods
	
	protected void setListener (MQeTransactionStatusListener _listener)
	{
		theListener = _listener;
	}
	
	protected MQeTransactionStatusListener getListener ()
	{
		return theListener;
	}
	
	protected void recover () throws MQeTransactionException
	{
		MQeTrace.trace(this,(short) -24349,524292L);
		try
		{
			// For an imported log, locked means prepare had finished, so the work is confirmed;
			// otherwise every logged operation is undone.
			if (theLog.isLocked())
			{
				commitInternal ();
			}
			else
			{
				rollbackInternal ();
			}
		}
		finally
		{
			MQeTrace.trace(this,(short) -24350,524296L);
		}
	}
	
	protected void finalize ()
	{
		MQeTrace.trace(this,(short) -24351,2621440L,new Integer(hashCode()));
		if (theListener != null)
		{
			theListener.statusChanged(this,new Byte(STATE_FINALIZED));
		}
	}

	// private methods
	
	private void assertTransactionManagerActive () throws MQeTransactionException
	{
		if (transactionManagerActive == false)
		{
			MQeTransactionException e = new MQeTransactionException("transaction manager inactive");
			MQeTrace.trace(this,(short) -24352,557056L,e);
			throw e;
		}
	}
		 
	private void changeState (byte _state)
	{
		// Only states within MIN_STATE..MAX_STATE are looked up in STATE for the trace, so other
		// values cannot index outside it.
		MQeTrace.trace(this,(short) -24353,2621440L,new Integer(hashCode()),(_state >= MIN_STATE && _state <= MAX_STATE)?STATE[_state]:"*UNKNOWN*");
		// The listener is called before the field changes, so during the callback getState still
		// returns the old state.
		if (theListener != null)
			theListener.statusChanged(this,new Byte(_state));
		transactionState = _state;
	}	
	
	private void prepareInternal () throws MQeTransactionException, TransactionRolledBackException 
	{
		MQeTrace.trace(this,(short) -24354,524292L);
		try
		{
			// put message and write log entry
			if (putCacheEnabled)
			{
				try
				{
					for (Enumeration e = putMessageCache.elements(); e.hasMoreElements();)
					{
						MQeMsgObject message = (MQeMsgObject)e.nextElement();
						// Entries are taken from the front of putLogCache in step with the message
						// enumeration, so message i is sent with the entry made for it in
						// putMessage.
						MQeTransactionLogEntry entry = (MQeTransactionLogEntry)putLogCache.elementAt(0);
						putLogCache.removeElementAt(0);
						theLog.addEntry (entry);
						// The entry is saved before the put and again after the UID is set, the
						// same order as an uncached put.
						writeLog ();
						theQM.putMessage (entry.getQueueManager(),entry.getQueue(),message,null,entry.getConfirmID());
						entry.setMsgUIDFields (message.getMsgUIDFields());	
						writeLog ();
					}
				}	
				catch (Exception e)
				{
					// Rollback only lets rollback pass its state check; after rollback succeeds
					// the state is no transaction, so begin can start a new one.
					changeState (STATE_ROLLBACK_ONLY);
					try
					{
						rollback ();
					}
					catch (Exception noRollback)
					{
						MQeTransactionException rethrow = new MQeTransactionException("failed to rollback, transaction now rollback only");
						MQeTrace.trace(this,(short) -24355,557056L,rethrow,noRollback);
						rethrow.setLinkedException(noRollback);	
						throw rethrow;
					}	
					// The caller gets TransactionRolledBackException with a new, empty active
					// transaction in place; a failed rollback instead leaves the state rollback
					// only.
					begin ();
					TransactionRolledBackException rethrow = new TransactionRolledBackException ("Transaction Rolled Back");
					MQeTrace.trace(this,(short) -24372,557056L,rethrow,e);
					rethrow.setLinkedException(e);	
					throw rethrow;
				}
			}
			// lock the log 
			theLog.lock();
			writeLog ();
		}
		finally
		{
			// reset cache
			putLogCache = new Vector();
			// The finally clears both caches on success and failure, so cached puts are never sent
			// twice.
			putMessageCache = new Vector();		
			MQeTrace.trace(this,(short) -24356,524296L);
		}
	}
	
	private void rollbackInternal () throws MQeTransactionException
	{
		MQeTrace.trace(this,(short) -24357,524292L);
		try
		{
			if (theLog.isLocked ())
			{
				// too late at this point to do a rollback - must complete commit
				MQeTransactionException e = new MQeTransactionException ("cannot rollback a locked log");
				MQeTrace.trace(this,(short) -24358,557056L,e);
				throw e;			
			}
			// run through the log undoing operations previously performed
			while (theLog.isEmpty() == false)
			{
				// The stored record is only rewritten after the loop. If an undo fails, it still
				// lists every entry, including those just removed here, and the failed entry is put
				// back in the log so that a retried rollback undoes it.
				MQeTransactionLogEntry entry = (MQeTransactionLogEntry)theLog.removeEntry();
				String qm = entry.getQueueManager();
				String q = entry.getQueue();
				long id = entry.getConfirmID();
				try
				{
					theQM.undo (qm,q,id);
				}
				catch (MQeException e)
				{
					if (e.code() != 121)
					{
						theLog.restoreEntry(entry);
						MQeTransactionException rethrow = new MQeTransactionException("rollback failed");
						MQeTrace.trace(this,(short) -24359,557056L,rethrow,e);
						rethrow.setLinkedException(e);	
						throw rethrow;
					}
				}
				catch (Exception e)
				{
					theLog.restoreEntry(entry);
					MQeTransactionException rethrow = new MQeTransactionException("rollback failed");
					MQeTrace.trace(this,(short) -24360,557056L,rethrow,e);
					rethrow.setLinkedException(e);	
					throw rethrow;
				}
			}
			// cached puts were never put, so they are dropped
			putLogCache = new Vector();
			putMessageCache = new Vector();
			writeLog ();
		}
		finally
		{
			MQeTrace.trace(this,(short) -24361,524296L);
		}
	}
	
	private void commitInternal () throws MQeTransactionException
	{
		MQeTrace.trace(this,(short) -24362,524292L);
		try
		{
			// Only a log locked by prepareInternal may be confirmed, which keeps a half-built log
			// from being committed.
			if (theLog.isLocked () == false)
			{
				// an unprepared log can only be rolled back
				MQeTransactionException e = new MQeTransactionException ("cannot commit an unprepared log");
				MQeTrace.trace(this,(short) -24363,557056L,e);
				throw e;			
			}	
			// run through the log confirming operations previously performed
			while (theLog.isEmpty() == false)
			{
				MQeTransactionLogEntry entry = (MQeTransactionLogEntry)theLog.removeEntry();
				String qm = entry.getQueueManager();
				String q = entry.getQueue();
				MQeFields id = null;
				try
				{
					// The UID saved after each put or get identifies what to confirm; an entry
					// without one fails here and stops the commit.
					id = entry.getMsgUIDFields();
				}
				catch (Exception e)
				{
					MQeTransactionException rethrow = new MQeTransactionException("failed to read log record");
					MQeTrace.trace(this,(short) -24364,557056L,rethrow,e);
					rethrow.setLinkedException(e);	
					throw rethrow;
				}
				byte command = entry.getCommand();
				boolean done = false;
				long startTime = System.currentTimeMillis();
				// Each entry is retried until its confirm succeeds, code 6 is reported, or it has
				// been failing for more than TRANSACTION_TIMEOUT; for example, failures at 0, 250
				// and ... 10250 ms end with the timeout.
				while (!done)
				{
					try
					{
						if (command == MQeTransactionLogEntry.PUT_MESSAGE)
						{
							theQM.confirmPutMessage (qm,q,id);
						}
						else if (command == MQeTransactionLogEntry.GET_MESSAGE)
						{
							theQM.confirmGetMessage (qm,q,id);
						}
						done = true;
					}
					catch (Exception e)
					{
						// reason code 6: report and stop retrying this entry
						if ((e instanceof MQeException) && (((MQeException)e).code() == 0x06))
						{
							MQeTrace.trace(this,(short) -24365,2621440L);
							done = true;
						}
						else if ((System.currentTimeMillis() - startTime) > TRANSACTION_TIMEOUT)
						{
							// put the entry back so that a retried commit confirms it
							theLog.restoreEntry(entry);
							MQeTransactionException rethrow = new MQeTransactionException("transaction timed out while attempting to commit");
							MQeTrace.trace(this,(short) -24366,557056L,rethrow,e);
							rethrow.setLinkedException(e);	
							throw rethrow;
						}
						else
						{
							// pause for a while
							MQeTrace.trace(this,(short) -24367,524290L);
							try 
							{
								// An interrupt only shortens this pause; the retry loop carries
								// on.
								Thread.sleep(COMMIT_RETRY);
							}
							catch (InterruptedException ex1)
							{
							}
						}
					}
				}				
			}
			// After every entry is confirmed the log is empty, so this write stores no new record
			// and only deletes the last one.
			writeLog ();
		}
		finally
		{
			MQeTrace.trace(this,(short) -24368,524296L);
		}
	}
	
	private void writeLog () throws MQeTransactionException
	{
		MQeTrace.trace(this,(short) -24369,524292L);		
		try
		{
			MQeFields logID = null;
			// only write a log record if there is a transaction in progress
			if (theLog.size() > 0)
			{
				// The whole log is exported each time, so the stored record always holds the full
				// current log, never a delta.
				MQeMsgObject message = new MQeMsgObject ();
				message.putArrayOfByte(LOG,theLog.exportBody());
				// The new record is put before the old one is removed, so a failure between the
				// two steps still leaves at least one record on the queue.
				theQM.putMessage (null,transactionQueue,message,null,0);
				logID = message.getMsgUIDFields();
			}
			// now delete the previous log entry
			if (oldUID != null)
			{
				// The old record is removed by getting it by UID; if it cannot be found the write
				// fails and oldUID keeps its old value.
				if (theQM.getMessage (null,transactionQueue,oldUID,null,0) == null)
				{
					MQeTransactionException rethrow = new MQeTransactionException("before image not found");
					MQeTrace.trace(this,(short) -24370,557056L,rethrow);
					throw rethrow;
				}				
			}
			// With an empty log logID is null, so after a successful write no record remains and
			// the next write deletes nothing.
			oldUID = logID;
		}
		catch (Exception e)
		{
			MQeTransactionException rethrow = 
				new MQeTransactionException("failed to write transaction log");
			MQeTrace.trace(this,(short) -24371,557056L,rethrow,e);
			rethrow.setLinkedException(e);	
			throw rethrow;
		}
	}	
	
	private void checkQueue (String _qm, String _q)
	{
		// no queue checks are made
	}
	
	private MQeTransactionLogEntry createLogEntry (String _qm, String _q, long _id, MQeFields _uid, byte _command) throws Exception
	{
		MQeTransactionLogEntry entry = new MQeTransactionLogEntry ();
		entry.setQueueManager(_qm);
		entry.setQueue(_q);
		entry.setConfirmID(_id);
		// Put and get entries pass a null UID and set it only after the operation, once the queue
		// manager has assigned one.
		if (_uid !=  null)
			entry.setMsgUIDFields (_uid);
		entry.setCommand (_command);
		return entry;
	}
}

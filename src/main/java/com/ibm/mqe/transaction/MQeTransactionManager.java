package com.ibm.mqe.transaction;

import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.registry.MQeRegistry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton that creates transactions and keeps each one's last reported status in a table keyed
 * by the transaction. It also owns the system queue that holds logged transactions for recovery.
 */
public class MQeTransactionManager implements MQeTransactionStatus,MQeTransactionStatusListener
{
	public static short version[] = { 2,0,2,16  } ;
  /**
	 * transaction manager singleton
	 */
	private static volatile MQeTransactionManager theTransactionManager = null;

	/**
	 * is put cache in use
	 */
	private static boolean putCacheEnabled = true;

	/**
	 * is the transactin manager active
	 */
	private static boolean isActive = false;

	/**
	 * Used both for the registry lookup and as the log queue of every transaction this manager
	 * creates.
	 */
	private static final String QUEUE_NAME = "SYSTEM.TRANSACTION.QUEUE";

	/**
	 * Set by the constructor; every static helper reads it, so it must be assigned before
	 * transactionQueueExists runs.
	 */
	private static MQeQueueManager theQM = null;

	/**
	 * Null until activate and again after close; maps each transaction to its last status as a
	 * Byte.
	 */
	private static Hashtable transactionTable = null;

	/**
	 * Default constructor
	 * @exception	MQeTransactionException, if there is a problem in the set up of the TransactionManager
	 */
	private MQeTransactionManager()throws MQeTransactionException
	{
		MQeTrace.trace(this,(short)-24201,524292L);
		try
		{
			// The default queue manager must exist and be active before the transaction queue can
			// be looked up.
			if((theQM = MQeQueueManager.getDefaultQueueManager()) == null)
			{
				Throwable ex = new MQeTransactionManagerException("no queue manager found");
				MQeTrace.trace(this,(short)-24202,557056L,ex);
				throw (MQeTransactionManagerException)ex;
			}
			else
			  try
			  {
					theQM.assertActive();
			  }
				catch(MQeException ex)
				{
						Throwable nex = new MQeTransactionManagerException("queue manager not active");
						MQeTrace.trace(this,(short)-24203,557056L,nex,ex);
						((MQeTransactionManagerException)nex).setLinkedException(ex);
						throw (MQeTransactionManagerException)nex;
				}
				// An existing queue is taken to hold logged transactions and is recovered; a
				// missing queue is created empty.
				if(!transactionQueueExists())
				{
					MQeTrace.trace(this,(short)-24204,2621440L);
					createTransactionQueue();
				}
				else
				{
					MQeTrace.trace(this,(short)-24205,2621440L);
					recoverOnRestart();
				}
			}
		finally
		{
			MQeTrace.trace(this,(short)-24206,524296L);
		}
	}


	public synchronized void activate()throws InvalidStateException
	{
		MQeTrace.trace(this,(short)-24207,524292L);
		try
		{
			if(isActive())
			{
				Throwable ex = new InvalidStateException("already active");
				MQeTrace.trace(this,(short)-24208,557056L,ex);
				throw (InvalidStateException)ex;
			}

			// Created lazily and kept across deactivate, so transactions recorded earlier stay
			// tracked.
			if(transactionTable == null)
				transactionTable = new Hashtable();

			// tell every transaction already in the table that the manager has been activated
			if(transactionTable.size() > 0)
			{
				Enumeration e = transactionTable.keys();
				while(e.hasMoreElements())
				{
					MQeTransaction aTransaction = (MQeTransaction)e.nextElement();
					// Each known transaction receives status 1 before the active flag is set.
					aTransaction.statusChanged(this,new Byte(TM_STATE_ACTIVE));
				}
			}

			isActive = true;
		}
		finally
		{
			MQeTrace.trace(this,(short)-24209,524296L);
		}
	}


	/**
	 * shutdown of the transaction manager
	 * @exception	MQeTransactionException, if there a problem in the shutdown
	 */
	public synchronized void close()throws MQeTransactionException
	{
		MQeTrace.trace(this,(short)-24210,524292L);
		try
		{
			// Guarded by the singleton reference rather than isActive, so an inactive manager can
			// still be closed.
			if(theTransactionManager == null)
			{
				Throwable ex = new InvalidStateException("transaction manager is closed");
				MQeTrace.trace(this,(short)-24211,557056L,ex);
				throw (InvalidStateException)ex;
			}

			isActive = false;

			if(transactionTable != null && transactionTable.size() > 0)
			{
				MQeTrace.trace(this,(short)-24212,2621440L,new Integer(transactionTable.size()));
				Enumeration e = transactionTable.keys();
				while(e.hasMoreElements())
				{
					MQeTransaction aTransaction = (MQeTransaction)e.nextElement();
					// Only transactions whose getState is not 0 are sent status -1.
					if(aTransaction.getState() != STATE_NO_TRANSACTION)
						aTransaction.statusChanged(this,new Byte(TM_STATE_CLOSING));

					transactionTable.remove(aTransaction);
				}
				MQeTrace.trace(this,(short)-24213,2621440L);
			}

			// Closing removes the transaction queue, so the next start creates a fresh one and has
			// nothing to recover.
			if(transactionQueueExists())
			{
				MQeTrace.trace(this,(short)-24214,2621440L);
				deleteTransactionQueue();
			}
		}
		finally
		{
			// report any entries still left before the table is discarded
			if(transactionTable != null && transactionTable.size() != 0)
				MQeTrace.trace(this,(short)-24215,524290L,new Integer(transactionTable.size()));

			// Clearing the singleton lets getDefaultTransactionManager build a new manager, which
			// looks up the default queue manager again.
			transactionTable = null;
			theTransactionManager = null;
			MQeTrace.trace(this,(short)-24216,524296L);
		}
	}


	public synchronized void deactivate()throws InvalidStateException
	{
		if(!isActive())
		{
			throw(new InvalidStateException("transaction manager is inactive"));
		}

		MQeTrace.trace(this,(short)-24217,524292L);
		try
		{
			// refuse to deactivate while any transaction is in progress; otherwise tell every
			// transaction in the table that the manager has been deactivated
			if(transactionTable.size() > 0)
			{
				// Any stored status other than 0 counts as in progress and blocks deactivation.
				Enumeration transElements = transactionTable.elements();

				boolean aTransactionIsActive = false;
				while(transElements.hasMoreElements() && !aTransactionIsActive)
					if(((Byte)transElements.nextElement()).byteValue() != STATE_NO_TRANSACTION)
						aTransactionIsActive = true;

				if(aTransactionIsActive)
				{
					Throwable ex = new InvalidStateException("cannot deactivate while active transaction are in progress");
					MQeTrace.trace(this,(short)-24218,557056L,ex);
					throw (InvalidStateException)ex;
				}
				else
				{
					Enumeration keys = transactionTable.keys();
					while(keys.hasMoreElements())
						((MQeTransaction)keys.nextElement()).statusChanged(this,new Byte(TM_STATE_INACTIVE));
				}
			}

			isActive = false;
		}
		finally
		{
			MQeTrace.trace(this,(short)-24219,524296L);
		}
	}


	/**
	 *  disable put cache
	 * @exception	InvalidStateException
	 */
	public synchronized void disablePutCache()throws InvalidStateException
	{
		// Only changeable while inactive, because newTransaction hands the current setting to each
		// transaction when it is created.
		if(!isActive)
		{
			MQeTrace.trace(this,(short)-24220,2621440L);
			putCacheEnabled = false;
		}
		else
		{
			Throwable ex = new InvalidStateException("cannot disable put cache while transaction manager is active");
			MQeTrace.trace(this,(short)-24221,557056L,ex);
			throw (InvalidStateException)ex;
		}
	}


	/**
	 * enable use pf put cache
	 * @exception	InvalidStateException
	 */
	public synchronized void enablePutCache()throws InvalidStateException
	{
		if(!isActive)
		{
			MQeTrace.trace(this,(short)-24222,2621440L);
			putCacheEnabled = true;
		}
		else
		{
			Throwable ex = new InvalidStateException("cannot enable put cache while transaction manager is active");
			MQeTrace.trace(this,(short)-24223,557056L,ex);
			throw (InvalidStateException)ex;
		}
	}


	/**
	 * find the number of Transactions being managed
	 * @return	transaction count
	 */
	public synchronized int getTransactionCount()
	{
		// Reports 0 while inactive, even if the table still holds entries.
		int count = isActive ? transactionTable.size() : 0;
		MQeTrace.trace(this,(short)-24224,2621440L,new Integer(count));
		return(count);
	}


	/**
	 * return the default TransactionManager
	 * @return the transaction manager
	 * @exception	MQeTransactionException
	 */
	public static synchronized MQeTransactionManager getDefaultTransactionManager()throws MQeTransactionException
	{
		MQeTrace.trace(null,(short)-24225,524292L);
		try
		{
			// The class-level lock makes creation happen once. A constructor failure leaves the
			// reference null, so the next call tries again.
			if(theTransactionManager == null)
			{
				MQeTrace.trace(null,(short)-24226,2621440L);
				theTransactionManager = new MQeTransactionManager();
			}
			return(theTransactionManager);
		}
		finally
		{
			MQeTrace.trace(null,(short)-24227,524296L);
		}
	}


	/**
	 * is this transaction manager active 
	 * @return	true if active
	 */
	public synchronized boolean isActive()
	{
		return(isActive);
	}


	/**
	 * is the put cache flag set
	 * @return	true if enabled
	 */
	public synchronized boolean isPutCacheEnabled()
	{
		return(putCacheEnabled);
	}


	/**
	 * create a new Transaction
	 * @return	an MQeTransaction
	 * @exception	MQeTransactionException
	 */
	public synchronized MQeTransaction newTransaction()throws MQeTransactionException 
	{
		MQeTrace.trace(this,(short)-24228,524292L);
		try
		{
			if(!isActive)
			{
				Throwable ex = new InvalidStateException("transaction manager inactive");
				MQeTrace.trace(this,(short)-24229,557056L,ex);
				throw (InvalidStateException)ex;
			}
			// create a transaction and set this class as it's listener
			MQeTransaction aTransaction = new MQeTransaction(QUEUE_NAME,null,putCacheEnabled);
			aTransaction.setListener(this);
			// add it to the  list of active transactions
		  transactionTable.put(aTransaction,new Byte(STATE_NO_TRANSACTION));
		  aTransaction.statusChanged(this,new Byte(TM_STATE_ACTIVE));

			MQeTrace.trace(this,(short)-24230,2621440L,new Integer(aTransaction.hashCode()));
			return(aTransaction);
		}
		finally
		{
			MQeTrace.trace(this,(short)-24231,524296L);
		}
	}


	/**
	 * a callback method used to inform the this transaction manager of a change in status of one of the
	 * transactions being managed
	 * @param	aTransaction is the Transaction object
	 * @param	status is the status of the Transaction
	 */
	public synchronized void statusChanged(Object aTransaction,Object status)
	{
		MQeTrace.trace(this,(short)-24232,524292L);
 
		// Only an MQeTransaction with a Byte status from 0 to 5 changes the table. Status 5
		// removes it, 0 to 4 store it, and anything else is only traced.
		if((aTransaction instanceof MQeTransaction) && (status instanceof Byte))
		{
			byte aStatus = ((Byte)status).byteValue();
			if(aStatus >= MIN_STATE && aStatus <= MAX_STATE)
			{
				MQeTrace.trace(this,(short)-24233,2621440L,new Integer(aTransaction.hashCode()),new Byte(aStatus));
				if(aStatus != STATE_FINALIZED)
					transactionTable.put(aTransaction,status);
				else
					transactionTable.remove(aTransaction);
			}
			else
				MQeTrace.trace(this,(short)-24234,524290L,new Integer(aTransaction.hashCode()),new Byte(aStatus));
		}
		else
			MQeTrace.trace(this,(short)-24235,524290L,aTransaction.getClass().getName(),status.getClass().getName());

		MQeTrace.trace(this,(short)-24236,524296L);
	}


	/**
	 * build a string from this object's attributes (for debugging purposed)
	 * @return	a formatted string
	 */
	public String toString()
	{
		StringBuffer msg = new StringBuffer();
		msg.append("TransactionMgrId:  " + hashCode() + "\n");
		msg.append("isActive:          " + isActive + "\n");
		msg.append("putCacheEnabled:   " + putCacheEnabled + "\n");
		msg.append("transaction count: " + (transactionTable != null ? ""+transactionTable.size() : "null") + "\n");
		msg.append("TransactionTable:\n");
		if(transactionTable != null)
		{
			Enumeration keys = transactionTable.keys();
			while(keys.hasMoreElements())
			{
				MQeTransaction aTransaction = (MQeTransaction)keys.nextElement();				
				byte state = ((Byte)transactionTable.get(aTransaction)).byteValue();
				// The stored status is used directly as an index into STATE.
				msg.append(aTransaction.hashCode() + ": " + STATE[state] + "\n");
			}
		}
		else
			msg.append("empty");

		return(msg.toString());
	}


	/**
	 * activate the Transaction Manager for the duration of the recovery and recover every
	 * transaction recorded in the transaction queue
	 * @exception	MQeTransactionException
	 */
	private void recoverOnRestart()throws MQeTransactionException
	{
		MQeTrace.trace(this,(short)-24237,524292L);
		try
		{
			// The manager is active only for the recovery; the finally block deactivates it, so
			// after construction it stays inactive until activate is called.
			activate();
			Object aMsgUID = null;

			// browse the transaction queue for the records of all transaction activity
			MQeEnumeration msgEntries = theQM.browseMessages(null,QUEUE_NAME,null,null,false);
			long theMessageLockID = msgEntries.getLockId();

			while(msgEntries.hasMoreElements())
			{
				MQeMsgObject anObject = (MQeMsgObject)msgEntries.nextElement();
				MQeFields anInnerUID = anObject.getMsgUIDFields();
				// Each UID gets the lock ID from this browse before it is passed to deleteMessage.
				anInnerUID.putLong("\u00b8",theMessageLockID);
				// get the body of the message which is the logged transaction
				if(anObject.contains(MQeTransaction.LOG))
				{
					MQeTrace.trace(this,(short)-24238,2621440L);
					byte[] msgBody = anObject.getArrayOfByte(MQeTransaction.LOG);
					// rebuild the transaction from the logged body and recover it
					MQeTransaction aTransaction = new MQeTransaction(QUEUE_NAME,msgBody,putCacheEnabled);
					// The message is deleted only after recover returns, so a failed recovery
					// leaves it on the queue. Any failure, including a message without a body,
					// ends recovery as "restart recovery failed".
					aTransaction.recover();
					// delete this msg from the system transaction queue
					theQM.deleteMessage(null,QUEUE_NAME,anInnerUID);
				}
				else
				{
					Throwable ex = new MQeTransactionManagerException("invalid message in transaction queue");
					MQeTrace.trace(this,(short)-24239,557056L,ex);
					throw (MQeTransactionManagerException)ex;
				}
			}
		}
		catch(Exception ex)
		{
			Throwable tex = new MQeTransactionManagerException("restart recovery failed");
			MQeTrace.trace(this,(short)-24240,557056L,tex,ex);
			((MQeTransactionException)tex).setLinkedException(ex);
			throw(MQeTransactionException)tex;
		}
		finally
		{
			deactivate();
			MQeTrace.trace(this,(short)-24241,524296L);
		}
	}


	/**
	 * is the Transaction queue instance in the database or not
	 * @return	true is if the transaction queue does exist, false otherwise
	 * @exception	MQeTransactionException, if there is an access problem
	 */
	private static boolean transactionQueueExists()throws MQeTransactionException
	{
		MQeTrace.trace(null,(short)-24242,524292L);
		try
		{
			MQeRegistry theRegistry = theQM.getRegistry();
			// The registry key is the queue manager name, the registry separator, then the queue
			// name.
			MQeFields aRegistryObject = theRegistry.readFields("Queue",theQM.getName() + theRegistry.getSeparator() + QUEUE_NAME);	
			MQeTrace.trace(null,(short)-24243,2621440L,new Boolean(aRegistryObject != null));
			return(aRegistryObject != null );
		}
		catch(MQeException ex)
		{
			Throwable tex = new MQeTransactionManagerException("transaction queue check failed");
			MQeTrace.trace(null,(short)-24244,557056L,tex);
			((MQeTransactionException)tex).setLinkedException(ex);
			throw((MQeTransactionException)tex);
		}
		finally
		{
			MQeTrace.trace(null,(short)-24245,524296L);
		}
	}


	/**
	 * create the transaction qeueue within this queue manager
	 * @exception	MQeTransactionException
	 */
	private void createTransactionQueue()throws MQeTransactionException
	{
		MQeTrace.trace(this,(short)-24246,524292L);
		try
		{
			// Checked again so a call when the queue already exists does nothing.
			if(!transactionQueueExists())
				MQeTransactionManagerUtils.createLocalQueueDef(QUEUE_NAME);
		}
		catch(Exception ex)
		{
			Throwable tex = new MQeTransactionManagerException("failed to create transaction queue");
			MQeTrace.trace(this,(short)-24247,557056L,tex);
			((MQeTransactionException)tex).setLinkedException(ex);
			throw((MQeTransactionException)tex);
		}
		finally
		{
			MQeTrace.trace(this,(short)-24248,524296L);
		}
	}


	/**
	 * delete the transaction qeueue instance from the database
	 * @exception	MQeTransactionException
	 */
	private void deleteTransactionQueue()throws MQeTransactionException
	{
		MQeTrace.trace(this,(short)-24249,524292L);
		try
		{
			if(transactionQueueExists() )
				MQeTransactionManagerUtils.deleteLocalQueueDef(QUEUE_NAME);
		}
		catch(Exception ex)
		{
			Throwable tex = new MQeTransactionManagerException("failed to delete transaction queue");
			MQeTrace.trace(this,(short)-24250,557056L,tex);
			((MQeTransactionException)tex).setLinkedException(ex);
			throw((MQeTransactionException)tex);
		}
		finally
		{
			MQeTrace.trace(this,(short)-24251,524296L);
		}
	}	


}

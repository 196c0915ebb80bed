package com.ibm.mqe.transaction;

/**
 * Raised by the transaction manager for queue manager, transaction queue and recovery failures.
 */
public class MQeTransactionManagerException extends MQeTransactionException
{
	public static short version[] = { 2,0,2,16  } ;
  /**
	 * constructs a TransactionManagerException with a given String message
	 * @param msg	the descriptive string message for this exception
	 */
	public MQeTransactionManagerException(String msg)
	{
		super(msg);
	}
}

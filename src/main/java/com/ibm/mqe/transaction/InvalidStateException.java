/*
 * Transaction exception type that carries only a message, passed to MQeTransactionException.
 */
package com.ibm.mqe.transaction;

public class InvalidStateException extends MQeTransactionException
{

	/**
	 * Version info.
	 */
	public static short[] version =
	{ 2, 0, 2, 16 };

	public InvalidStateException(String mess)
	{
		super(mess);
	}
}

package com.ibm.mqe.transaction;

/**
 * Holds an optional underlying exception set with setLinkedException, kept apart from the
 * Throwable cause; null until set.
 */
public class MQeTransactionException extends Exception 
{
	// The version section is used to define the version of the code.
    public static  short version [] = { 2, 0, 2, 16 };

	// linkedException is written to and returned from this class.	
	private Exception linkedException = null;

	public MQeTransactionException (String message)
	{
		super(message);
	}

	public void setLinkedException (Exception _e)
	{
		linkedException = _e;
	}
	 
	public Exception getLinkedException ()
	{
		return linkedException;
	}
}

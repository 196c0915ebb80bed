/*
 * Contract for objects whose body converts to and from bytes, possibly throwing IOException.
 */
package com.ibm.mqe.transaction;

import java.io.IOException;

public interface MQeLoggable
{

	/**
	 * Version info.
	 */
	public final static short[] version =
	{ 2, 0, 2, 16 };

	public abstract void importBody(byte[] payload) throws IOException;

	public abstract byte[] exportBody() throws IOException;
}

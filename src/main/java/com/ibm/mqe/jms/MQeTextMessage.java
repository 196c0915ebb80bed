/*
 * Holds a JMS text message body as a String and turns it into UTF-8 bytes for transport, and back
 * again, through _exportBody and _importBody. Both constructors mark the message with CLASS_TEXT.
 * setText and clearBody change the text, and a null text round-trips as a null byte array.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class MQeTextMessage extends MQeMessage implements
        TextMessage
{

	/**
	 * Version info.
	 */
	public static short[] version =
	{ 2, 0, 2, 16 };

	// the payload...
	private String theText = null;

	// the text encoding we're going to use...
	private final String encoding = "UTF8";

	public MQeTextMessage() throws JMSException
	{

		MQeTrace.trace(this, (short) -8951, 1114116L);
		super.messageClass = CLASS_TEXT;
		MQeTrace.trace(this, (short) -8952, 1114120L);
	}

	public MQeTextMessage(String aMessageText) throws JMSException
	{

		MQeTrace.trace(this, (short) -8953, 1114116L);
		super.messageClass = CLASS_TEXT;
		theText = aMessageText;
		MQeTrace.trace(this, (short) -8954, 1114120L);
	}

	public void setText(String aText) throws JMSException
	{

		MQeTrace.trace(this, (short) -8955, 1114116L);
		try
		{
			// Runs before the assignment, so if it throws, the previous text is kept unchanged.
			super.assertMessageWriteable();
			theText = aText;
		}
		finally
		{
			MQeTrace.trace(this, (short) -8956, 1114120L);
		}
	}

	public String getText() throws JMSException
	{

		MQeTrace.trace(this, (short) -8957, 1114116L);
		try
		{
			return theText;
		}
		finally
		{
			MQeTrace.trace(this, (short) -8958, 1114120L);
		}
	}

	public void clearBody() throws JMSException
	{

		MQeTrace.trace(this, (short) -8959, 1114116L);
		_setReadWrite();
		theText = null;
		MQeTrace.trace(this, (short) -8960, 1114120L);
	}

	public String toString()
	{

		MQeTrace.trace(this, (short) -8961, 1114116L);
		StringBuffer dump = new StringBuffer();
		dump.append(super.toString());
		dump.append(NEWLINE);
		// A null body is shown as the NULL constant.
		if ( theText == null )
		{
			dump.append(NULL);
		}
		else
		{
			dump.append(theText);
		}

		MQeTrace.trace(this, (short) -8962, 1114120L);
		return dump.toString();
	}

	public void _importBody(byte[] aPayload) throws UnsupportedEncodingException
	{

		MQeTrace.trace(this, (short) -8963, 65540L);
		try
		{
			// A null payload gives a null text, matching _exportBody, which returns null for a
			// null text.
			if ( aPayload == null )
			{
				theText = null;
			}
			else
			{
				// Decodes as UTF-8; for example, bytes 0x48 0x69 give "Hi".
				theText = new String(aPayload, encoding);
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8964, 65544L);
		}
	}

	public byte[] _exportBody() throws UnsupportedEncodingException
	{

		MQeTrace.trace(this, (short) -8965, 65540L);
		byte[] result = null;
		try
		{
			// A null text exports as null, not as an empty array.
			if ( theText != null )
			{
				result = theText.getBytes(encoding);
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8966, 65544L);
		}
		return result;
	}
}

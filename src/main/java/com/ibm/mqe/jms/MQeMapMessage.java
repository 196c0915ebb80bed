package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/**
 * MQe implementation of the MapMessage interface.
 *
 * @see javax.jms.MapMessage
 * @see com.ibm.mqe.MQeFields
 */

public class MQeMapMessage extends MQeMessage implements MapMessage {
// Main fields or objects
	public static short[] version = { 2, 0, 2, 16 };
	/**
	 * Holds the whole body. The named values and their "iStr" and "iBA" marker entries live here
	 * together and are dumped and restored as one.
	 */
	private MQeFields theMap = null;
// Constructors
/**
 * Constructor.
 *
 * @exception javax.jms.JMSException
 */
	public MQeMapMessage() throws JMSException {

		MQeTrace.trace(this, (short) -7451, 1114116L);
/**
 * Create MapMessage.
 */
		theMap = new MQeFields();
		super.messageClass = CLASS_MAP;

		MQeTrace.trace(this, (short) -7452, 1114120L);
	}

/**
 * Return the boolean value with the given name.
 *
 * @param name The name of the boolean.
 * @return The boolean value with the given name.
 *
 * @exception javax.jms.JMSException
 * @exception javax.jms.MessageFormatException If this type cannot be
 *                                             converted.
 */
	public boolean getBoolean(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7453, 1114116L);
		try {
			assertNotNull(name);
			return toBoolean(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7454, 1114120L);
		}
	}

	/**
	 * Return the byte value with the given name.
	 *
	 * @param name The name of the byte.
	 * @return The byte value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public byte getByte(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7455, 1114116L);
		try {
			assertNotNull(name);
			return toByte(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7456, 1114120L);
		}
	}

	/**
	 * Return the short value with the given name.
	 *
	 * @param name The name of the short.
	 * @return The short value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public short getShort(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7457, 1114116L);
		try {
			assertNotNull(name);
			return toShort(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7458, 1114120L);
		}
	}

	/**
	 * Return the Unicode character value with the given name.
	 *
	 * @param name The name of the Unicode character.
	 *
	 * @return The char value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public char getChar(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7459, 1114116L);
		try {
			assertNotNull(name);
			return toChar(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7460, 1114120L);
		}
	}

	/**
	 * Return the int value with the given name.
	 *
	 * @param name The name of the int.
	 *
	 * @return The int value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public int getInt(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7461, 1114116L);
		try {
			assertNotNull(name);
			// Unlike the other getters, this goes through the public getObject, so it adds one
			// more pair of trace entries but yields the same value.
			return toInt(getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7462, 1114120L);
		}
	}

	/**
	 * Return the long value with the given name.
	 *
	 * @param name The name of the long.
	 * @return The long value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public long getLong(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7463, 1114116L);
		try {
			assertNotNull(name);
			return toLong(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7464, 1114120L);
		}
	}

	/**
	 * Return the float value with the given name.
	 *
	 * @param name The name of the float.
	 * @return The float value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public float getFloat(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7465, 1114116L);
		try {
			assertNotNull(name);
			return toFloat(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7466, 1114120L);
		}
	}

	/**
	 * Return the double value with the given name.
	 *
	 * @param name The name of the double.
	 * @return The double value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public double getDouble(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7467, 1114116L);
		try {
			assertNotNull(name);
			return toDouble(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7468, 1114120L);
		}
	}

	/**
	 * Return the String value with the given name.
	 *
	 * @param name The name of the String.
	 * @return The String value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 */
	public String getString(String name) throws JMSException {
		MQeTrace.trace(this, (short) -7469, 1114116L);
		try {
			String retValue = null;

			assertNotNull(name);

			Object val = _getObject(name);
			if (val == null) {
				retValue = null;
			} else {
				// Byte arrays have no string form and are refused. Every other stored value,
				// including a Character or a number, is converted with its own toString. An absent
				// name gives null.
				if (val instanceof byte[]) {
					MessageFormatException mfe = new MessageFormatException("invalid property type conversion");
					MQeTrace.trace(this, (short) -7470, 98304L, mfe);
					throw mfe;
				}
				retValue = val.toString();
			}
			return retValue;
		} finally {
			MQeTrace.trace(this, (short) -7471, 1114120L);
		}
	}

	/**
	 * Return the byte array value with the given name.
	 *
	 * @param name The name of the byte array.
	 * @return The byte array value with the given name.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If this type cannot be
	 *                                             converted.
	 */
	public byte[] getBytes(String name) throws JMSException, MessageFormatException {
		MQeTrace.trace(this, (short) -7472, 1114116L);
		try {
			assertNotNull(name);
			return toBytes(_getObject(name));
		} finally {
			MQeTrace.trace(this, (short) -7473, 1114120L);
		}
	}

	/**
	 * Return the Java object value with the given Name.
	 *
	 * <p>This method can be used to return, in objectified format, a
	 * value with the given name.
	 *
	 * @param name The name of the Java object.
	 * @return The Java object value with the given name, in objectified format
	 *         (for example, if the object was set as an int, the <CODE>getObject</CODE>
	 *         method returns an Integer). If there is no item with
	 *         this name, <CODE>null</CODE> is returned.
	 *
	 * @exception javax.jms.JMSException
	 */
	public Object getObject(String name) throws JMSException {
		MQeTrace.trace(this, (short) -7474, 1114116L);
		try {
			assertNotNull(name);
			return _getObject(name);
		} finally {
			MQeTrace.trace(this, (short) -7475, 1114120L);
		}
	}

	/**
	 * Return an enumeration of all the names in the MapMessage.
	 *
	 * @return An enumeration of all the names in this MapMessage.
	 *
	 * @exception javax.jms.JMSException
	 */
	public Enumeration getMapNames() throws JMSException {
		MQeTrace.trace(this, (short) -7476, 3211264L);
		// Names come from the body map, which also holds the marker entries written for short
		// strings and arrays. As in _getObjectFromMap, an entry named name + "iStr" or
		// name + "iBA" next to name is taken as its marker and left out.
		Vector names = new Vector();
		Enumeration fields = theMap.fields();
		while (fields.hasMoreElements()) {
			String field = (String) fields.nextElement();
			if (!(field.endsWith("iStr") && theMap.contains(field.substring(0, field.length() - 4)))
					&& !(field.endsWith("iBA") && theMap.contains(field.substring(0, field.length() - 3)))) {
				names.addElement(field);
			}
		}
		return names.elements();
	}

	/**
	 * Set a boolean value with the given name, into the Map.
	 *
	 * @param name The name of the boolean.
	 * @param value The boolean value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setBoolean(String name, boolean value) throws JMSException {
		MQeTrace.trace(this, (short) -7477, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				theMap.putBoolean(name,value);
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7478, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7479, 1114120L);
		}
	}

	/**
	 * Set a byte value with the given name, into the Map.
	 *
	 * @param name The name of the byte.
	 * @param value The byte value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setByte(String name, byte value) throws JMSException {
		MQeTrace.trace(this, (short) -7480, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				theMap.putByte(name,value);
				// a stale marker would make the byte read back as a one-byte array
				theMap.delete(name + "iBA");
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7481, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7482, 1114120L);
		}
	}

	/**
	 * Set a short value with the given name, into the Map.
	 *
	 * @param name The name of the short.
	 * @param value The short value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setShort(String name, short value) throws JMSException {
		MQeTrace.trace(this, (short) -7483, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				theMap.putShort(name,value);
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7485, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7486, 1114120L);
		}
	}

	/**
	 * Set a Unicode character value with the given name, into the Map.
	 *
	 * @param name The name of the Unicode character.
	 * @param value The Unicode character value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setChar(String name, char value) throws JMSException {
		MQeTrace.trace(this, (short) -7487, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				theMap.putUnicode(name,new Character(value).toString());
				// a stale marker would make the char read back as a String
				theMap.delete(name + "iStr");
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7488, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7489, 1114120L);
		}
	}

	/**
	 * Set an int value with the given name, into the Map.
	 *
	 * @param name The name of the int.
	 * @param value The int value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setInt(String name, int value) throws JMSException {
		MQeTrace.trace(this, (short) -7490, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				theMap.putInt(name,value);
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7491, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7492, 1114120L);
		}
	}

	/**
	 * Set a long value with the given name, into the Map.
	 *
	 * @param name The name of the long.
	 * @param value The long value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setLong(String name, long value) throws JMSException {
		MQeTrace.trace(this, (short) -7493, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				theMap.putLong(name,value);
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7494, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7495, 1114120L);
		}
	}

	/**
	 * Set a float value with the given name, into the Map.
	 *
	 * @param name The name of the float.
	 * @param value The float value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setFloat(String name, float value) throws JMSException {
		MQeTrace.trace(this, (short) -7496, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				// Floats are kept as their IEEE 754 bit pattern in an int and restored with
				// Float.intBitsToFloat in _getObjectFromMap. For example, 1.0f is stored as
				// 0x3F800000. Both sides must use the same conversion or values come back as
				// unrelated numbers.
				theMap.putFloatAsInt(name,Float.floatToIntBits(value));
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7497, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7498, 1114120L);
		}
	}

	/**
	 * Set a double value with the given name, into the Map.
	 *
	 * @param name The name of the double.
	 * @param value The double value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setDouble(String name, double value) throws JMSException {
		MQeTrace.trace(this, (short) -7499, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				// Doubles are kept as their 64-bit pattern and restored with
				// Double.longBitsToDouble in _getObjectFromMap. For example, 1.0 is stored as
				// 0x3FF0000000000000.
				theMap.putDoubleAsLong(name,Double.doubleToLongBits(value));
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7500, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7501, 1114120L);
		}
	}

	/**
	 * Set a String value with the given name, into the Map.
	 *
	 * @param name The name of the String.
	 * @param value The String value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setString(String name, String value) throws JMSException {
		MQeTrace.trace(this, (short) -7502, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);
			try {
				if (value == null) {
					// A null string is handed to setObject, which repeats the writeable and name
					// checks and stores the null entry.
					setObject(name, null);
				} else {
					theMap.putUnicode(name,value);
					// We need to put a tag in the MQeFields if the String is
					// 0 or 1. Just because by the time we call getString()
					// we need to know that it wasn't an intended char.
					if (value.length() == 0 || value.length() == 1) {
						// The marker is an extra Boolean entry named name + "iStr" in the same
						// map. It makes a zero- or one-character string read back as a String
						// rather than a Character or nothing. For name "k" and value "x", both "k"
						// and "kiStr" are written. Without it, getObject and getString would treat
						// a one-character string as a Character.
						theMap.putBoolean(name + "iStr", true);
					}
				}
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7503, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7504, 1114120L);
		}
	}

	/**
	 * Set a byte array value with the given name, into the Map.
	 *
	 * @param name The name of the byte array.
	 * @param value The byte array value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setBytes(String name, byte[] value) throws JMSException {
		MQeTrace.trace(this, (short) -7505, 1114116L);
		try {
			// This form checks nothing itself. Both paths reach a method that checks writeability
			// and the name before storing anything.
			if (value == null) {
				setObject(name, null);
			} else {
				setBytes(name, value, 0, value.length);
			}
		} finally {
			MQeTrace.trace(this, (short) -7506, 1114120L);
		}
	}

	/**
	 * Set a portion of the byte array value with the given name, into the Map.
	 *
	 * @param name The name of the byte array.
	 * @param value The byte array value to set in the Map.
	 * @param offset An int value, the initial offset within the byte array.
	 * @param length An int value, the number of bytes to use.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
		MQeTrace.trace(this, (short) -7507, 1114116L);
		try {
			assertMessageWriteable();

			assertNameOK(name);

			try {
				if (value == null) {
					setObject(name,null);
				} else {
					// The slice is copied, so the map never holds the caller's array and later
					// changes to it are not seen. An offset or length outside the array makes
					// arraycopy throw, for example with array length 10, offset 8 and length 4. A
					// negative length fails when the copy is allocated. Both surface as the "write
					// failed" JMSException below, with the cause linked.
					byte[] tempValue = new byte[length];
					System.arraycopy(value,offset,tempValue,0,length);
					theMap.putArrayOfByte(name,tempValue);
					// We need to put a tag in the MQeFields if the byte[] is
					// 0 or 1. Just because by the time we call getBytes()
					// we need to know that it wasn't an intended byte.
					if (tempValue.length == 0 || tempValue.length == 1) {
						// Same scheme for arrays: name + "iBA" marks a zero- or one-byte array. A
						// single byte set by setByte is read through the same type code and would
						// otherwise be indistinguishable.
						theMap.putBoolean(name + "iBA", true);
					}
				}
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7508, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7509, 1114120L);
		}
	}

	/**
	 * Set an object value with the given name, into the Map.
	 *
	 * <p>This method can be used to set, in objectified format, a
	 * String, a Number, a Boolean, a Character or a byte[] with the given name.
	 *
	 * @param name The name of the object.
	 * @param value The object value to set in the Map.
	 *
	 * @exception javax.jms.JMSException
	 * @exception javax.jms.MessageFormatException If the object is of an
	 *                                             invalid type.
	 */
	public void setObject(String name, Object value) throws JMSException {
		MQeTrace.trace(this, (short) -7510, 1114116L);
		try {
			assertMessageWriteable();
			assertNameOK(name);

			if (value != null) {
				// Only String, any Number, Boolean, byte[] and Character pass this check. A Number
				// other than Byte, Short, Integer, Long, Float or Double gets past here.
				// _addObjectToMap then rejects it, and it surfaces as "write failed".
				if ((value instanceof String) || (value instanceof Number) || (value instanceof Boolean) ||
					(value instanceof byte[]) || (value instanceof Character)) {
					// It's OK to set this property.
				} else {
					MessageFormatException mfe = new MessageFormatException("invalid object");
					MQeTrace.trace(this, (short) -7511, 98304L, mfe);
					throw mfe;
				}
			}
			try {
				_addObjectToMap(value,name,theMap);
			} catch (Exception e) {
				JMSException jE = new JMSException("write failed");
				MQeTrace.trace(this, (short) -7512, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		} finally {
			MQeTrace.trace(this, (short) -7513, 1114120L);
		}
	}

	/**
	 * Tests if the given item exists in the Map.
	 *
	 * @param name The name of the item.
	 * @return true if the item is in the Map.
	 *
	 * @exception javax.jms.JMSException
	 */
	public boolean itemExists(String name) throws JMSException {
		MQeTrace.trace(this, (short) -7514, 1114116L);
		try {
			assertNotNull(name);
			return theMap.contains(name);
		} finally {
			MQeTrace.trace(this, (short) -7515, 1114120L);
		}
	}

	/**
	 * Clear out the message body. Clearing a message's body does not clear its header
	 * values or property entries.
	 *
	 * <p>If this message is in <CODE>readOnly</CODE> mode, the body can be
	 * cleared and then filled in again. The message will be in
	 * <CODE>writeOnly</CODE> mode after the call to this method.
	 *
	 * @exception javax.jms.JMSException
	 */
	public void clearBody() throws JMSException {
		MQeTrace.trace(this, (short) -7516, 1114116L);
		_setReadWrite();
		// A new MQeFields replaces the body, dropping every entry including the "iStr" and "iBA"
		// markers. Only the body is replaced here; nothing else in the message is touched.
		theMap = new MQeFields();
		MQeTrace.trace(this, (short) -7517, 1114120L);
	}

	public String toString() {
		MQeTrace.trace(this, (short) -7518, 1114116L);
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(NEWLINE);

		try {
			Enumeration fields=theMap.fields();
			String field;
			while (fields.hasMoreElements()) {
				field = (String) fields.nextElement();
				Object value = _getObjectFromMap(field,theMap);
				if (value == null) {
					sb.append("{" + field + " , " + "null}" + NEWLINE);
				} else {
					if (value instanceof Boolean) {
						sb.append("{" + field + " , " + ((Boolean) value).toString() + "}" + NEWLINE);
					} else if (value instanceof Byte) {
						sb.append("{" + field + " , " + ((Byte) value).toString() + "}" + NEWLINE);
					} else if (value instanceof byte[]) {
						byte[] ba = (byte[])value;
						StringBuffer theHex = new StringBuffer();
						String hexValue = null;

						// Restrict the size of the hex display
						if (ba.length < 25) {
							MQeJMSUtilityMethods.binToHex(ba, 0, ba.length, theHex);
						} else {
							MQeJMSUtilityMethods.binToHex(ba, 0, 25, theHex);
							theHex.append("...");
						}
						sb.append("{" + field + " , " + theHex.toString() + "}" + NEWLINE);
					} else if (value instanceof Character) {
						sb.append("{" + field + " , " + ((Character) value).toString() + "}" + NEWLINE);
					} else if (value instanceof Double) {
						sb.append("{" + field + " , " + ((Double) value).toString() + "}" + NEWLINE);
					} else if (value instanceof Float) {
						sb.append("{" + field + " , " + ((Float) value).toString() + "}" + NEWLINE);
					} else if (value instanceof Integer) {
						sb.append("{" + field + " , " + ((Integer) value).toString() + "}" + NEWLINE);
					} else if (value instanceof Long) {
						sb.append("{" + field + " , " + ((Long) value).toString() + "}" + NEWLINE);
					} else if (value instanceof Short) {
						sb.append("{" + field + " , " + ((Short) value).toString() + "}" + NEWLINE);
					} else if (value instanceof String) {
						// Restrict the length of the String displayed
						String fullString = (String) value;
						// Strings longer than 50 characters show their first 45 followed by "...".
						// Strings of 46 to 50 characters are shown whole, and a 60-character value
						// prints 45 characters.
						if (fullString.length() > 50) {
							sb.append("{" + field + " , " + fullString.substring(0,45) + "..." + "}" + NEWLINE);
						} else {
							sb.append("{" + field + " , " + fullString + "}" + NEWLINE);
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure while walking the map stops the listing at that entry and appends the
			// exception to the text, so the walk never makes toString throw.
			sb.append("MQeMapMessage.toString(): caught Exception ");
			sb.append(e);
		}
		MQeTrace.trace(this, (short) -7519, 1114120L);
		return sb.toString();
	}

// Interface Methods
	/**
	 * _importBody
	 * Used by the JMS Provider to restore the body from a byte[] (as exported by MQeFields.dump()).
	 *
	 * @param buffer byte[] from which to read the body.
	 *
	 * @exception java.lang.Exception
	 */
	public void _importBody(byte[] buffer) throws Exception {
		MQeTrace.trace(this, (short) -7520, 65540L);
		try {
			// Restores into the existing map object rather than a newly created one.
			theMap.restore(buffer);
		} finally {
			MQeTrace.trace(this, (short) -7521, 65544L);
		}
	}

	/**
	 * _exportBody
	 * Used by the JMS Provider to export the body into a byte[] via MQeFields.dump().
	 *
	 * @exception java.lang.Exception
	 */
	public byte[] _exportBody() throws Exception {
		MQeTrace.trace(this, (short) -7522, 65540L);
		byte[] buffer = null;
		try {
			// The dump includes the marker entries, so a restored message still tells short
			// strings and arrays apart from chars and bytes.
			buffer = theMap.dump();
		} finally {
			MQeTrace.trace(this, (short) -7523, 65544L);
		}
		return buffer;
	}

// Utility methods
	/**
	 * _getObject
	 * Wrapper for <code>_getObjectFromMap()</code> that checks to make
	 * sure that the field is contained by <code>theMap</code>.
	 *
	 * @param field Name of the field for which to retrieve the object.
	 *
	 * @return Object value of the field.
	 *
	 * @exception javax.jms.JMSException
	 */
	private Object _getObject(String field) throws JMSException {
		Object value = null;

		// An absent name yields null rather than an exception. Only a failure while reading an
		// existing entry is wrapped, with the cause linked.
		if (theMap.contains(field)) {
			try {
				value = _getObjectFromMap(field, theMap);
			} catch (Exception e) {
				JMSException jE = new JMSException("failed to retrieve <name,value> pair");
				MQeTrace.trace(this, (short) -7524, 98304L, jE, e);
				jE.setLinkedException(e);
				throw jE;
			}
		}
		return value;
	}

	/**
	 * _addObjectToMap
	 * Method to add a java object as an item in a MQeFields object.
	 *
	 * @param value Object that is to be added.
	 * @param field Name of the field where the object is to be added.
	 * @param map MQeFields object to which the object is to added.
	 *
	 * @exception Exception
	 *
	 * @see #_getObjectFromMap(String, MQeFields)
	 */
	private static void _addObjectToMap(Object value, String field, MQeFields map) throws Exception {
		MQeTrace.trace(null, (short) -7525, 65540L);
		try {
			if (value == null) {
				map.putAscii(field,null);
			} else {
				if (value instanceof Boolean) {
					map.putBoolean(field,((Boolean) value).booleanValue());
				} else if (value instanceof Byte) {
					map.putByte(field,((Byte) value).byteValue());
					map.delete(field + "iBA");
				} else if (value instanceof Short) {
					map.putShort(field,((Short) value).shortValue());
				} else if (value instanceof Integer) {
					map.putInt(field,((Integer) value).intValue());
				} else if (value instanceof Long) {
					map.putLong(field,((Long) value).longValue());
				} else if (value instanceof Float) {
					map.putFloatAsInt(field,Float.floatToIntBits(((Float) value).floatValue()));
				} else if (value instanceof Double) {
					// Same bit-pattern storage as setDouble; the float branch above matches
					// setFloat. Readers depend on this pairing.
					map.putDoubleAsLong(field,Double.doubleToLongBits(((Double) value).doubleValue()));
				} else if (value instanceof Character) {
					map.putUnicode(field,((Character) value).toString());
					map.delete(field + "iStr");
				} else if (value instanceof String) {
					map.putUnicode(field,(String) value);
					// Same marker rule as setString, so a String passed through setObject reads
					// back the same way.
					if (((String) value).length() == 0 || ((String) value).length() == 1) {
						map.putBoolean(field + "iStr", true);
					}
				} else if (value instanceof byte[]) {
					map.putArrayOfByte(field,(byte[]) value);
					// We need to put a tag in the MQeFields if the byte[] is
					// 0 or 1. Just because by the time we call getBytes()
					// we need to know that it wasn't an intended byte.
					if (((byte[]) value).length == 0 || ((byte[]) value).length == 1) {
						map.putBoolean(field + "iBA", true);
					}
				} else {
					JMSException jE = new JMSException("invalid object property");
					MQeTrace.trace(null, (short) -7526, 98304L, jE);
					throw jE;
				}
			}
		} finally {
			MQeTrace.trace(null, (short) -7527, 65544L);
		}
	}

	/**
	 * _getObjectFromMap
	 * Method to retrieve an object from the MQeFields object based
	 * on the specified field.
	 *
	 * @param field Name of the field for which to retrieve the object.
	 * @param map MQeFields from which to retrieve the item.
	 *
	 * @return Object that could be represented by the field
	 *
	 * @exception Exception
	 *
	 * @see #_addObjectToMap(Object, String, MQeFields)
	 */
	private static Object _getObjectFromMap(String field, MQeFields map) throws Exception {
		Object value = null;
		MQeTrace.trace(null, (short) -7528, 65540L);
		try {
			if (map.contains(field)) {
				MQeTrace.trace(null, (short) -7529, 2162688L, new Integer(map.dataType(field)));
				if (map.dataType(field) == '\u00c3') {
					value = new Boolean(map.getBoolean(field));
				} else if (map.dataType(field) == '\u00c4') {
					byte[] byteArray = map.getArrayOfByte(field);
					// A stored byte and a stored byte array share this type code, so the length
					// and the "iBA" marker decide which one comes back. An array longer than one
					// byte is always returned as an array. A zero- or one-byte entry is returned
					// as an array only when its marker is present; otherwise getByte is used and a
					// Byte is returned.
					if (byteArray != null && (byteArray.length > 1 || map.contains(field + "iBA"))) {
						value = byteArray;
					} else {
						value = new Byte(map.getByte(field));
					}
				} else if (map.dataType(field) == '\u00c5') {
					value = new Short(map.getShort(field));
				} else if (map.dataType(field) == '\u00c6') {
					value = new Integer(map.getInt(field));
				} else if (map.dataType(field) == '\u00c7') {
					value = new Long(map.getLong(field));
				} else if (map.dataType(field) == '\u00c8') {
					value = new Float(Float.intBitsToFloat(map.getFloatAsInt(field)));
				} else if (map.dataType(field) == '\u00c9') {
					value = new Double(Double.longBitsToDouble(map.getDoubleAsLong(field)));
				} else if (map.dataType(field) == '\u00c2') {
					String getValue = map.getUnicode(field);
					// A one-character value without an "iStr" marker was written by setChar or as
					// a Character, so it comes back as a Character. With the marker it is returned
					// as a String. A zero-length value without the marker matches no branch, is
					// only traced, and leaves the result null.
					if (getValue.length() == 1 && !map.contains(field + "iStr")) {
						char[] chars = getValue.toCharArray();
						value = new Character(chars[0]);
					} else if (getValue.length() > 1 || map.contains(field + "iStr")) {
						value = getValue;
					} else {
						MQeTrace.trace(null, (short) -7530, 2162688L, field);
					}
				} else if (map.dataType(field) == '\u00c1') {
					value = null;
				} else {
					// A stored type none of the branches handle is refused. Through _getObject it
					// arrives wrapped in a second JMSException; in toString it is caught and
					// appended to the text.
					JMSException jE = new JMSException("unknown data type");
					MQeTrace.trace(null, (short) -7531, 98304L, jE);
					throw jE;
				}	
			} else {
				MQeTrace.trace(null, (short) -7532, 2162688L);
			}
		} finally {
			MQeTrace.trace(null, (short) -7533, 65544L);
		}
		return value;
	}

}

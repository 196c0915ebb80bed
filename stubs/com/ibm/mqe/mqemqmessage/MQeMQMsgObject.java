/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe.mqemqmessage;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeMsgObject;
import java.util.Calendar;

/**
 * A message in the native format that MQ-native queues carry: its MQ header values and its
 * data, kept as fields so that the message survives the queue. It starts persistent.
 */
public class MQeMQMsgObject extends MQeMsgObject {

  public MQeMQMsgObject() {
    setPersistence(1);
  }

  private int intField(String name) throws MQeException {
    return contains(name) ? getInt(name) : 0;
  }

  private String asciiField(String name) throws MQeException {
    return contains(name) ? getAscii(name) : null;
  }

  private byte[] bytesField(String name) throws MQeException {
    return contains(name) ? getArrayOfByte(name) : null;
  }

  public void setPersistence(int value) { putInt("MQPersistence", value); }
  public int getPersistence() throws MQeException { return intField("MQPersistence"); }

  public void setFormat(String value) { putAscii("MQFormat", value); }
  public String getFormat() throws MQeException { return asciiField("MQFormat"); }

  public void setData(byte[] value) { putArrayOfByte("MQData", value); }
  public byte[] getData() throws MQeException { return bytesField("MQData"); }

  public void setMessageId(byte[] value) { putArrayOfByte("MQMessageId", value); }
  public byte[] getMessageId() throws MQeException { return bytesField("MQMessageId"); }

  public void setCorrelationId(byte[] value) { putArrayOfByte("MQCorrelationId", value); }
  public byte[] getCorrelationId() throws MQeException { return bytesField("MQCorrelationId"); }

  public void setReplyToQueueManagerName(String value) { putAscii("MQReplyToQMgr", value); }
  public String getReplyToQueueManagerName() throws MQeException { return asciiField("MQReplyToQMgr"); }

  public void setReplyToQueueName(String value) { putAscii("MQReplyToQ", value); }
  public String getReplyToQueueName() throws MQeException { return asciiField("MQReplyToQ"); }

  public void setMessageType(int value) { putInt("MQMsgType", value); }

  public void setExpiry(int value) { putInt("MQExpiry", value); }
  public int getExpiry() throws MQeException { return intField("MQExpiry"); }

  public void setPriority(int value) { putInt("MQPriority", value); }
  public int getPriority() throws MQeException { return intField("MQPriority"); }

  public void setCharacterSet(int value) { putInt("MQCharacterSet", value); }

  public void setPutDateTime(Calendar value) { putLong("MQPutDateTime", value.getTimeInMillis()); }

  public Calendar getPutDateTime() throws MQeException {
    Calendar time = Calendar.getInstance();
    time.setTimeInMillis(getLong("MQPutDateTime"));
    return time;
  }
}

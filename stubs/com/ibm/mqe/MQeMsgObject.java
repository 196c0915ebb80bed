/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

/**
 * A message: fields with a timestamp "\u00b4" set once at creation and, once put, the origin
 * queue manager "\u00b2". The two together identify the message.
 */
public class MQeMsgObject extends MQeFields {

  public MQeMsgObject() {
    putLong("\u00b4", MQe.uniqueValue());
  }

  public long getTimeStamp() throws MQeException {
    return getLong("\u00b4");
  }

  /** New fields that match this one message when used as a filter. */
  public MQeFields getMsgUIDFields() throws MQeException {
    MQeFields uid = new MQeFields();
    if (contains("\u00b2")) {
      uid.putAscii("\u00b2", getAscii("\u00b2"));
    }
    uid.putLong("\u00b4", getTimeStamp());
    return uid;
  }
}

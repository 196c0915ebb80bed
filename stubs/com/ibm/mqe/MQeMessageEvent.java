/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

import com.ibm.mqe.event.MQeEvent;

/**
 * Tells that a message has become available on a queue, with the message's UID fields.
 */
public class MQeMessageEvent extends MQeEvent {

  private final String queueManagerName;

  private final String queueName;

  private final MQeFields msgFields;

  MQeMessageEvent(String queueManagerName, String queueName, MQeFields msgFields) {
    this.queueManagerName = queueManagerName;
    this.queueName = queueName;
    this.msgFields = msgFields;
  }

  public String getQueueManagerName() {
    return queueManagerName;
  }

  public String getQueueName() {
    return queueName;
  }

  public MQeFields getMsgFields() {
    return msgFields;
  }
}

/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

import java.util.Hashtable;

/**
 * Administration of a queue manager.
 */
public class MQeAdministrator {

  private final MQeQueueManager queueManager;

  public MQeAdministrator(MQeQueueManager queueManager) {
    this.queueManager = queueManager;
  }

  /** Transmission to other queue managers is not part of this queue manager; nothing to limit. */
  public void queueManagerSetMaximumTransmissionThreads(int count) {
  }

  /**
   * "QI" holds the queue's kind: 0 for a local queue, the only kind here.
   */
  public Hashtable getQueueInformation(String queueManagerName, String queueName) throws MQeException {
    queueManager.queueFor(queueManagerName, queueName);
    Hashtable info = new Hashtable();
    info.put("QI", Integer.valueOf(0));
    return info;
  }
}

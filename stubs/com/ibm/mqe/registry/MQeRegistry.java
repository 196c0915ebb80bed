/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe.registry;

import com.ibm.mqe.MQeFields;
import java.util.Hashtable;

/**
 * The queue manager's registry of queue definitions, named "queue manager+queue".
 */
public class MQeRegistry {

  private final String queueManagerName;

  private final Hashtable queues;

  /**
   * @param queues the queue manager's live table of queue name to definition
   */
  public MQeRegistry(String queueManagerName, Hashtable queues) {
    this.queueManagerName = queueManagerName;
    this.queues = queues;
  }

  public String getSeparator() {
    return "+";
  }

  public String[] list(String type) {
    Object[] names = queues.keySet().toArray();
    String[] list = new String[names.length];
    for (int i = 0; i < names.length; i++) {
      list[i] = queueManagerName + getSeparator() + names[i];
    }
    return list;
  }

  /** The definition of a queue, or null when it is not defined. */
  public MQeFields readFields(String type, String name) {
    String prefix = queueManagerName + getSeparator();
    return name.startsWith(prefix) ? (MQeFields) queues.get(name.substring(prefix.length())) : null;
  }
}

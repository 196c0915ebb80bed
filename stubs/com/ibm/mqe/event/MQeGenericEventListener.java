/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe.event;

/**
 * Receives the events of the queue manager.
 */
public interface MQeGenericEventListener {

  void eventOccured(MQeEvent event);
}

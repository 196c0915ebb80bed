/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe.event;

/**
 * An event raised by the queue manager.
 */
public class MQeEvent {
}

/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;

/**
 * An administration request on a local queue: create makes the queue set by setName, delete
 * removes it.
 */
public class MQeQueueAdminMsg extends MQeAdminMsg {
}

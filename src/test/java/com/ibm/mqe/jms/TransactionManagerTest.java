/*
 * Uses the queue manager's own transaction API directly, without JMS sessions. A JMS connection is
 * opened first and closed at the end, and the default transaction manager is used while it is
 * open. putAndGet runs the same put, rollback, commit and get sequence twice: once with the put
 * cache as it is, then after turning the cache off. The second test checks the exact errors for
 * calls made in the wrong state.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.transaction.InvalidStateException;
import com.ibm.mqe.transaction.MQeTransaction;
import com.ibm.mqe.transaction.MQeTransactionManager;
import javax.jms.QueueConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactionManagerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /**
   * Wraps text in a message as the ASCII field "text", which take reads back.
   */
  private static MQeMsgObject message(String text) {
    MQeMsgObject message = new MQeMsgObject();
    message.putAscii("text", text);
    return message;
  }

  /** Gets a message in a transaction of its own, rolled back when rollback is true. */
  private static String take(MQeTransactionManager manager, boolean rollback) throws Exception {
    // Each call uses a new transaction that is begun, ended and disposed. Null means the queue had
    // no message. A rolled-back get leaves the message on the queue, so the next take sees it
    // again.
    MQeTransaction transaction = manager.newTransaction();
    transaction.begin();
    MQeMsgObject message = transaction.getMessage(null, QUEUE, null);
    if (rollback) {
      transaction.rollback();
    } else {
      transaction.commit();
    }
    transaction.dispose();
    return message == null ? null : message.getAscii("text");
  }

  /** Puts, rolls back, puts again and commits, then gets, rolls back and gets again. */
  private static void putAndGet(MQeTransactionManager manager, boolean cached) throws Exception {
    // One transaction object is reused: after rollback it is begun again for the second put.
    MQeTransaction transaction = manager.newTransaction();
    transaction.begin();
    transaction.putMessage(null, QUEUE, message("rolled back"));
    transaction.rollback();
    transaction.begin();
    transaction.putMessage(null, QUEUE, message("committed"));
    if (cached) {
      // Only the second put is counted, because the rolled-back one was dropped, so the cache
      // holds 1.
      assertEquals(1, transaction.getPutCacheSize());
    }
    // A separate transaction cannot get the uncommitted put.
    assertNull(take(manager, false));
    transaction.commit();
    assertEquals(MQeTransaction.STATE_NO_TRANSACTION, transaction.getState());
    transaction.dispose();
    // Rollback leaves "committed" in place, the next take commits and removes it, and the queue is
    // then empty.
    assertEquals("committed", take(manager, true));
    assertEquals("committed", take(manager, false));
    assertNull(take(manager, false));
  }

  @Test
  public void transactionsPutAndGetWithAndWithoutThePutCache() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    MQeTransactionManager manager = MQeTransactionManager.getDefaultTransactionManager();
    try {
      putAndGet(manager, true);
      // The cache can only be disabled while the manager is deactivated, as the second test shows,
      // so the order is deactivate, disable, activate.
      manager.deactivate();
      manager.disablePutCache();
      manager.activate();
      putAndGet(manager, false);
    } finally {
      connection.close();
      // The default manager is got from a static method, so the cache is re-enabled for whatever
      // runs next.
      manager.enablePutCache();
    }
  }

  @Test
  public void transactionsRefuseCallsOutOfState() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      MQeTransactionManager manager = MQeTransactionManager.getDefaultTransactionManager();
      MQeTransaction transaction = manager.newTransaction();
      try {
        // Commit before begin is refused.
        transaction.commit();
        fail("commit without begin");
      } catch (InvalidStateException e) {
        assertEquals("no active transaction to commit", e.getMessage());
      }
      transaction.begin();
      try {
        transaction.begin();
        fail("begin twice");
      } catch (InvalidStateException e) {
        assertEquals("transaction is already active", e.getMessage());
      }
      try {
        // Deactivate is refused while the begun transaction is still open.
        manager.deactivate();
        fail("deactivated with a transaction in progress");
      } catch (InvalidStateException e) {
        assertEquals("cannot deactivate while active transaction are in progress", e.getMessage());
      }
      try {
        manager.disablePutCache();
        fail("put cache disabled while active");
      } catch (InvalidStateException e) {
        assertEquals("cannot disable put cache while transaction manager is active", e.getMessage());
      }
      // Rollback ends the open transaction before dispose.
      transaction.rollback();
      transaction.dispose();
    } finally {
      connection.close();
    }
  }
}

/*
 * Checks transacted queue sessions: sends and receives take effect for other sessions only on
 * commit, rollback returns received messages marked as redelivered, non-transacted sessions refuse
 * commit and rollback, and closing a transacted session discards uncommitted work. A queue manager
 * subclass whose undo and confirmPutMessage throw while a static flag is set lets the last test
 * make rollback and commit fail on demand; the configuration file is edited to name that subclass.
 * Each test pairs the transacted session with a non-transacted session on the same connection,
 * whose receiver shows what is actually on the queue.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import java.io.File;
import java.nio.file.Files;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransactedSessionTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /** A queue manager whose undo and confirm of a put fail while refuse is set. */
  public static class RefusingQueueManager extends MQeQueueManager {
    /**
     * Static because the queue manager instance is created from the configuration, not by the
     * test, so the test has no reference to it; volatile so a value set by the test thread is seen
     * by whichever thread calls undo or confirm.
     */
    static volatile boolean refuse = false;

    /**
     * Throwing before the call to super leaves the base undo unrun, so whatever it would reverse
     * is still pending when the operation is retried.
     */
    public void undo(String queueManagerName, String queueName, long confirmId) throws Exception {
      if (refuse) {
        throw new MQeException(99, "undo refused");
      }
      super.undo(queueManagerName, queueName, confirmId);
    }

    public void confirmPutMessage(String queueManagerName, String queueName, MQeFields uid) throws Exception {
      if (refuse) {
        throw new MQeException(99, "confirm refused");
      }
      super.confirmPutMessage(queueManagerName, queueName, uid);
    }
  }

  private QueueConnection refusingConnection() throws Exception {
    File ini = QueueManagerConfig.write(dir.getRoot());
    // Every occurrence of the base queue manager class name in the written file is replaced by the
    // subclass name, so the queue manager built from this file is a RefusingQueueManager.
    Files.writeString(ini.toPath(), Files.readString(ini.toPath())
        .replace(MQeQueueManager.class.getName(), RefusingQueueManager.class.getName()));
    MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory(ini.getPath());
    factory.setShutdownDelay(0);
    return factory.createQueueConnection();
  }

  @Test
  public void sendsAndReceivesTakeEffectOnlyOnCommit() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      // The first argument true makes this session transacted.
      QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
      QueueSession other = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      QueueReceiver otherReceiver = other.createReceiver(queue);
      connection.start();

      sender.send(session.createTextMessage("rolled back"));
      // An uncommitted send stays invisible to the other session.
      assertNull(otherReceiver.receiveNoWait());
      // Rollback drops the first send, so only "committed" ever reaches the queue.
      session.rollback();
      sender.send(session.createTextMessage("committed"));
      assertNull(otherReceiver.receiveNoWait());
      session.commit();

      Message first = receiver.receive(1000);
      assertEquals("committed", ((TextMessage) first).getText());
      // First delivery: not marked redelivered and JMSXDeliveryCount is 1.
      assertFalse(first.getJMSRedelivered());
      assertEquals(1, first.getIntProperty("JMSXDeliveryCount"));
      // Rolling back an uncommitted receive puts the message back; the next receive gets it again
      // with JMSRedelivered set and the count raised to 2.
      session.rollback();
      Message again = receiver.receive(1000);
      assertEquals("committed", ((TextMessage) again).getText());
      assertTrue(again.getJMSRedelivered());
      assertEquals(2, again.getIntProperty("JMSXDeliveryCount"));
      session.commit();
      // Commit consumed the message and a rollback with nothing pending restores nothing, so both
      // receivers find the queue empty.
      session.rollback();
      assertNull(receiver.receiveNoWait());
      assertNull(otherReceiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void commitAndRollbackOnANonTransactedSessionAreRefused() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      try {
        session.commit();
        fail("commit on a non-transacted session");
      } catch (IllegalStateException e) {
        // The exception caught is javax.jms.IllegalStateException, imported above, and its message
        // names the refused method.
        assertEquals("commit: session is not transactional", e.getMessage());
      }
      try {
        session.rollback();
        fail("rollback on a non-transacted session");
      } catch (IllegalStateException e) {
        assertEquals("rollback: session is not transactional", e.getMessage());
      }
    } finally {
      connection.close();
    }
  }

  @Test
  public void closeRollsBackATransactedSessionMadeWithTheDupsOkModeValue() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      // DUPS_OK_ACKNOWLEDGE is passed as the mode of a transacted session; close must still roll
      // back the uncommitted send.
      QueueSession session = connection.createQueueSession(true, Session.DUPS_OK_ACKNOWLEDGE);
      QueueSession other = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = other.createQueue(QUEUE);
      session.createSender(queue).send(session.createTextMessage("not committed"));
      session.close();
      // The connection is started only after the transacted session is closed, so the receive
      // below checks what the close left on the queue.
      connection.start();
      assertNull(other.createReceiver(queue).receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void aRetriedRollbackOrCommitStillCoversTheEntryThatFailedFirst() throws Exception {
    QueueConnection connection = refusingConnection();
    try {
      QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
      QueueSession other = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = other.createQueue(QUEUE);
      QueueReceiver otherReceiver = other.createReceiver(queue);
      // The message is sent by the non-transacted session, so it is on the queue before the
      // transacted session takes it.
      other.createSender(queue).send(other.createTextMessage("taken"));
      connection.start();

      assertEquals("taken", ((TextMessage) session.createReceiver(queue).receive(1000)).getText());
      // With refuse set, undoing the uncommitted receive throws inside rollback, and the session
      // reports it as a JMSException with this message.
      RefusingQueueManager.refuse = true;
      try {
        session.rollback();
        fail("rollback with a refused undo");
      } catch (JMSException e) {
        assertEquals("failed to rollback and restart transaction", e.getMessage());
      }
      RefusingQueueManager.refuse = false;
      // The retried rollback must still undo the receive that failed first; only then does the
      // message reappear for the other session.
      session.rollback();
      assertEquals("taken", ((TextMessage) otherReceiver.receiveNoWait()).getText());

      // A transacted send is committed while confirmPutMessage is refused; the retried commit must
      // still confirm that send, which is what makes "sent" visible to the other receiver.
      session.createSender(queue).send(session.createTextMessage("sent"));
      RefusingQueueManager.refuse = true;
      try {
        session.commit();
        fail("commit with a refused confirm");
      } catch (JMSException e) {
        assertEquals("failed to commit and restart the transaction", e.getMessage());
      }
      RefusingQueueManager.refuse = false;
      session.commit();
      assertEquals("sent", ((TextMessage) otherReceiver.receiveNoWait()).getText());
    } finally {
      // Cleared again in finally so a failed assertion cannot leave the static flag set for later
      // tests or for the close below.
      RefusingQueueManager.refuse = false;
      connection.close();
    }
  }
}

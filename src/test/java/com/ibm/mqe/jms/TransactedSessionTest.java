/*
 * Checks transacted JMS sessions. A second, non-transacted session shows that sends are invisible
 * until commit and vanish on rollback. It also shows that a rolled-back receive comes back marked
 * redelivered with JMSXDeliveryCount raised, and that a committed receive is gone for good. The
 * other test checks the exact errors when commit or rollback is called on a non-transacted
 * session.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.IllegalStateException;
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

  @Test
  public void sendsAndReceivesTakeEffectOnlyOnCommit() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      // The first argument true makes the session transacted; JMS ignores the acknowledge mode for
      // such sessions.
      QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
      QueueSession other = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      QueueReceiver otherReceiver = other.createReceiver(queue);
      connection.start();

      sender.send(session.createTextMessage("rolled back"));
      // The other session cannot see the send before commit.
      assertNull(otherReceiver.receiveNoWait());
      // Rollback discards the pending "rolled back" send, so only "committed" reaches the queue at
      // commit.
      session.rollback();
      sender.send(session.createTextMessage("committed"));
      assertNull(otherReceiver.receiveNoWait());
      session.commit();

      // First delivery: not redelivered, JMSXDeliveryCount 1.
      Message first = receiver.receive(1000);
      assertEquals("committed", ((TextMessage) first).getText());
      assertFalse(first.getJMSRedelivered());
      assertEquals(1, first.getIntProperty("JMSXDeliveryCount"));
      // Rolling back the receive returns the message to the queue. The next receive then gets it
      // with redelivered true and a count of 2.
      session.rollback();
      Message again = receiver.receive(1000);
      assertEquals("committed", ((TextMessage) again).getText());
      assertTrue(again.getJMSRedelivered());
      assertEquals(2, again.getIntProperty("JMSXDeliveryCount"));
      session.commit();
      // With nothing pending after the commit, this rollback must not bring the consumed message
      // back, so neither session finds anything.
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
        // Each refusal must be a javax.jms.IllegalStateException with this exact text.
        session.commit();
        fail("commit on a non-transacted session");
      } catch (IllegalStateException e) {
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
}

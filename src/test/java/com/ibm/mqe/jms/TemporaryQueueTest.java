/*
 * Checks temporary queues as the code below relies on them. Their names start with
 * SYSTEM.JMS.TEMP.Q and MQeJMSQueueManagerUtils.queueExists reports them. They carry a reply named
 * by JMSReplyTo, refuse deletion while a consumer is open, and vanish when their connection
 * closes. The last test runs LeaveTemporaryQueue in a child JVM that halts with a temporary queue
 * still in the store. It then checks that the next connection on the same folder removes both the
 * queue and its file.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemporaryQueueTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  @Test
  public void requestIsAnsweredOnTemporaryQueueWhichIsDeletedOnlyWithoutConsumer() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession requester = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // Two sessions on one connection play requester and responder, each with its own receiver.
      QueueSession responder = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      TemporaryQueue replyQueue = requester.createTemporaryQueue();
      String name = replyQueue.getQueueName();
      assertTrue(name, name.startsWith("SYSTEM.JMS.TEMP.Q"));
      assertTrue(MQeJMSQueueManagerUtils.queueExists(name));
      QueueReceiver replies = requester.createReceiver(replyQueue);
      QueueReceiver requests = responder.createReceiver(responder.createQueue(QUEUE));
      connection.start();

      TextMessage request = requester.createTextMessage("request");
      request.setJMSReplyTo(replyQueue);
      requester.createSender(requester.createQueue(QUEUE)).send(request);
      Message received = requests.receive(1000);
      // The responder learns where to reply only from the received message's JMSReplyTo, cast to
      // Queue.
      responder.createSender((javax.jms.Queue) received.getJMSReplyTo()).send(responder.createTextMessage("reply"));
      assertEquals("reply", ((TextMessage) replies.receive(1000)).getText());

      // Delete must throw JMSException while the "replies" receiver is open, and the queue must
      // still exist afterwards.
      try {
        replyQueue.delete();
        fail("temporary queue deleted while a consumer is open");
      } catch (JMSException e) {
        assertTrue(MQeJMSQueueManagerUtils.queueExists(name));
      }
      // With its only consumer closed, the temporary queue can be deleted, and queueExists then
      // reports it gone.
      replies.close();
      replyQueue.delete();
      assertFalse(MQeJMSQueueManagerUtils.queueExists(name));
    } finally {
      connection.close();
    }
  }

  @Test
  public void closingTheConnectionDeletesItsTemporaryQueues() throws Exception {
    MQeQueueConnectionFactory factory = QueueManagerConfig.factory(dir.getRoot());
    // Keeper stays open while the other connection is closed, so the queueExists checks below run
    // while the factory still has an open connection.
    QueueConnection keeper = factory.createQueueConnection();
    QueueConnection connection = factory.createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      String first = session.createTemporaryQueue().getQueueName();
      String second = session.createTemporaryQueue().getQueueName();
      connection.close();
      assertFalse(MQeJMSQueueManagerUtils.queueExists(first));
      assertFalse(MQeJMSQueueManagerUtils.queueExists(second));
    } finally {
      // The connection may already be closed here; JMS treats closing a closed connection as doing
      // nothing.
      connection.close();
      keeper.close();
    }
  }

  @Test
  public void temporaryQueueLeftByAProcessThatEndedIsRemovedAtTheNextStart() throws Exception {
    // The child runs the same java binary and class path, gets the folder path as its only
    // argument, and shares this process's console through inheritIO.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), LeaveTemporaryQueue.class.getName(), dir.getRoot().getPath())
        .inheritIO().start();
    assertEquals(0, process.waitFor());
    // The test expects the child's one temporary queue to be stored as this file under the folder.
    File left = new File(dir.getRoot(), "store/SYSTEM.JMS.TEMP.Q1.queue");
    assertTrue(left.exists());

    // Opening a connection on the same folder is what must clear the leftover queue and delete its
    // file.
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      assertFalse(MQeJMSQueueManagerUtils.queueExists("SYSTEM.JMS.TEMP.Q1"));
      assertFalse(left.exists());
    } finally {
      connection.close();
    }
  }

  /** Creates a temporary queue holding a message and ends the process without closing. */
  public static class LeaveTemporaryQueue {
    public static void main(String[] args) throws Exception {
      QueueConnection connection = QueueManagerConfig.factory(new File(args[0])).createQueueConnection();
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      TemporaryQueue queue = session.createTemporaryQueue();
      QueueSender sender = session.createSender(queue);
      sender.send(session.createTextMessage("left"));
      // Halt ends the JVM without running shutdown hooks, so the connection is never closed and
      // the temporary queue with its message stays in the store.
      Runtime.getRuntime().halt(0);
    }
  }
}

package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

public class AcknowledgeModeTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /** Opens a started connection from a factory with a DUPS_OK count of 2 and sends the texts. */
  private QueueConnection connectionAfterSending(String... texts) throws Exception {
    MQeQueueConnectionFactory factory = QueueManagerConfig.factory(dir.getRoot());
    factory.setDUPSOKCount(2);
    QueueConnection connection = factory.createQueueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueSender sender = session.createSender(session.createQueue(QUEUE));
    for (String text : texts) {
      sender.send(session.createTextMessage(text));
    }
    connection.start();
    return connection;
  }

  private static String text(Message message) throws JMSException {
    return ((TextMessage) message).getText();
  }

  @Test
  public void autoAcknowledgeRemovesEachMessageAsItIsReceived() throws Exception {
    QueueConnection connection = connectionAfterSending("one");
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      assertEquals("one", text(receiver.receive(1000)));
      session.recover();
      assertNull(receiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void clientAcknowledgeKeepsMessagesUntilAcknowledged() throws Exception {
    QueueConnection connection = connectionAfterSending("one", "two");
    try {
      QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      assertEquals("one", text(receiver.receive(1000)));
      assertEquals("two", text(receiver.receive(1000)));
      session.recover();
      Message one = receiver.receive(1000);
      assertEquals("one", text(one));
      assertTrue(one.getJMSRedelivered());
      Message two = receiver.receive(1000);
      assertEquals("two", text(two));
      assertTrue(two.getJMSRedelivered());
      two.acknowledge();
      session.recover();
      assertNull(receiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void dupsOkAcknowledgesInBatchesOfTheFactoryCount() throws Exception {
    QueueConnection connection = connectionAfterSending("one", "two", "three");
    try {
      QueueSession session = connection.createQueueSession(false, Session.DUPS_OK_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      assertEquals("one", text(receiver.receive(1000)));
      assertEquals("two", text(receiver.receive(1000)));
      assertEquals("three", text(receiver.receive(1000)));
      session.recover();
      Message three = receiver.receive(1000);
      assertEquals("three", text(three));
      assertTrue(three.getJMSRedelivered());
      assertNull(receiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void anAcknowledgeModeOutsideTheThreeIsRefused() throws Exception {
    QueueConnection connection = connectionAfterSending();
    try {
      connection.createQueueSession(false, 4);
      fail("session created with acknowledge mode 4");
    } catch (JMSException e) {
      assertEquals("invalid value for acknowledgement mode", e.getMessage());
    } finally {
      connection.close();
    }
  }
}

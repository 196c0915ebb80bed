/*
 * Checks that JMS headers and every typed property survive a send and receive on one connection.
 * It also checks that received messages are read-only, that they reject mistyped property reads,
 * and that an expired message is not delivered. With the factory's JMSX option on, the application
 * ID and the connecting user's name arrive as properties.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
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

public class HeadersTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void headersAndPropertiesArriveAsSent() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      TextMessage sent = session.createTextMessage("headers");
      sent.setJMSCorrelationID("order-17");
      sent.setJMSReplyTo(session.createQueue("AdminReplyQ"));
      sent.setJMSType("order");
      sent.setBooleanProperty("aBoolean", true);
      sent.setByteProperty("aByte", (byte) 8);
      sent.setShortProperty("aShort", (short) 16);
      sent.setIntProperty("anInt", 32);
      sent.setLongProperty("aLong", 64L);
      sent.setFloatProperty("aFloat", 0.5f);
      sent.setDoubleProperty("aDouble", 0.25);
      sent.setStringProperty("aString", "text");
      // Sends with an explicit delivery mode, priority 7 and a 60000 ms time to live, so send sets
      // an absolute JMSExpiration on the sent object about one minute ahead.
      sender.send(sent, DeliveryMode.NON_PERSISTENT, 7, 60000);

      Message got = receiver.receive(1000);
      assertEquals("order-17", got.getJMSCorrelationID());
      assertEquals("AdminReplyQ", ((Queue) got.getJMSReplyTo()).getQueueName());
      assertEquals("order", got.getJMSType());
      assertEquals(7, got.getJMSPriority());
      assertEquals(DeliveryMode.NON_PERSISTENT, got.getJMSDeliveryMode());
      // Expiration is an absolute time, so it lies after the current clock and not at 60000.
      assertTrue(sent.getJMSExpiration() > System.currentTimeMillis());
      assertEquals(sent.getJMSExpiration(), got.getJMSExpiration());
      // Send stamps the message ID and timestamp on the caller's message object, and the receiver
      // must see the same values.
      assertEquals(sent.getJMSMessageID(), got.getJMSMessageID());
      assertEquals(sent.getJMSTimestamp(), got.getJMSTimestamp());
      assertEquals(true, got.getBooleanProperty("aBoolean"));
      assertEquals(8, got.getByteProperty("aByte"));
      assertEquals(16, got.getShortProperty("aShort"));
      assertEquals(32, got.getIntProperty("anInt"));
      assertEquals(64L, got.getLongProperty("aLong"));
      assertEquals(0.5f, got.getFloatProperty("aFloat"), 0f);
      assertEquals(0.25, got.getDoubleProperty("aDouble"), 0d);
      assertEquals("text", got.getStringProperty("aString"));
      // Reading an int property as a boolean is not an allowed conversion, so the read fails
      // instead of returning a value.
      assertThrows(MessageFormatException.class, () -> got.getBooleanProperty("anInt"));
      assertThrows(MessageNotWriteableException.class, () -> got.setIntProperty("anInt", 1));

      // A 1 ms time to live followed by a 20 ms sleep makes the message expire on the queue, so
      // receiveNoWait returns null instead of delivering it.
      sender.setTimeToLive(1);
      sender.send(session.createTextMessage("expired"));
      Thread.sleep(20);
      assertNull(receiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void jmsxPropertiesArriveWhenEnabled() throws Exception {
    MQeQueueConnectionFactory factory = QueueManagerConfig.factory(dir.getRoot());
    // The finally block switches the option off again so the setting does not carry past this
    // test.
    factory.setJMSXEnabled(true);
    // No authenticator is set, so these credentials connect, and the user name given here is what
    // arrives as JMSXUserID.
    QueueConnection connection = factory.createQueueConnection("alice", "secret");
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      // The message is sent before the receiver exists and before delivery starts, so it waits on
      // the queue.
      session.createSender(queue).send(session.createTextMessage("x"));
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      Message got = receiver.receive(1000);
      assertEquals(MQeConnectionMetaData.JMSX_APPID, got.getStringProperty("JMSXAppID"));
      assertEquals("alice", got.getStringProperty("JMSXUserID"));
    } finally {
      factory.setJMSXEnabled(false);
      connection.close();
    }
  }
}

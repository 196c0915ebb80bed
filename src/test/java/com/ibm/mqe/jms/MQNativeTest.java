package com.ibm.mqe.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.MessageNotWriteableException;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MQNativeTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void nativeQueueGivesTextXmlAndBytesWithHeadersKept() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      MQeJMSQueue queue = (MQeJMSQueue) session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      queue.setMQNative(true);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();

      TextMessage text = session.createTextMessage("native");
      text.setJMSCorrelationID("order-17");
      text.setJMSReplyTo(session.createQueue("AdminReplyQ"));
      sender.send(text, sender.getDeliveryMode(), 6, 0);
      MapMessage map = session.createMapMessage();
      map.setInt("n", 5);
      sender.send(map);
      StreamMessage stream = session.createStreamMessage();
      stream.writeInt(1);
      stream.writeString("a<b");
      sender.send(stream);
      BytesMessage bytes = session.createBytesMessage();
      bytes.writeBytes(new byte[] {1, 2, 3});
      sender.send(bytes);

      TextMessage gotText = (TextMessage) receiver.receive(1000);
      assertEquals("native", gotText.getText());
      assertEquals("order-17", gotText.getJMSCorrelationID());
      assertEquals("AdminReplyQ", ((MQeJMSQueue) gotText.getJMSReplyTo()).getMQeQueueName());
      assertEquals(6, gotText.getJMSPriority());
      assertThrows(MessageNotWriteableException.class, () -> gotText.setText("other"));
      assertEquals("<map><n dt='i4'>5</n></map>", ((TextMessage) receiver.receive(1000)).getText());
      assertEquals("<stream><elt dt='i4'>1</elt><elt>a&lt;b</elt></stream>",
          ((TextMessage) receiver.receive(1000)).getText());
      BytesMessage gotBytes = (BytesMessage) receiver.receive(1000);
      byte[] raw = new byte[4];
      assertEquals(3, gotBytes.readBytes(raw));
      assertArrayEquals(new byte[] {1, 2, 3, 0}, raw);
      assertThrows(MessageNotWriteableException.class, () -> gotBytes.writeInt(1));
    } finally {
      connection.close();
    }
  }

  @Test
  public void nativeExpiryComesBackAsAbsoluteTimeFromNow() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      MQeJMSQueue queue = (MQeJMSQueue) session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      queue.setMQNative(true);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();

      long before = System.currentTimeMillis();
      sender.send(session.createTextMessage("lives a minute"), sender.getDeliveryMode(), 4, 60000);
      sender.send(session.createTextMessage("lives for ever"));

      long expiry = receiver.receive(1000).getJMSExpiration();
      assertTrue("expiry " + expiry + " sent at " + before,
          expiry > before + 59000 && expiry <= System.currentTimeMillis() + 60000);
      assertEquals(0, receiver.receive(1000).getJMSExpiration());
    } finally {
      connection.close();
    }
  }
}

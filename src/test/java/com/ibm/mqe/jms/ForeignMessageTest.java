/*
 * Checks how messages not created by this JMS layer arrive through a queue receiver. A plain
 * MQeMsgObject put straight onto the queue manager arrives as a read-only BytesMessage, and its
 * relative expiry field becomes an absolute JMS expiration. A TextMessage of another provider,
 * built as a dynamic proxy, is converted on send and arrives with the same text and correlation
 * ID. Each test builds its queue manager in a fresh temporary folder and closes the connection in
 * finally.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.jms.BytesMessage;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ForeignMessageTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  @Test
  public void plainMsgObjectArrivesAsBytesMessage() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      connection.start();
      MQeMsgObject msg = new MQeMsgObject();
      // Only application fields are put, with none of the fields a JMS message carries.
      msg.putAscii("city", "Hursley");
      msg.putInt("count", 3);
      MQeQueueManager.getDefaultQueueManager().putMessage(null, QUEUE, msg, null, 0L);

      // The message arrives as a BytesMessage whose body is the message's fields in MQeFields
      // form, which restore rebuilds for the checks below.
      BytesMessage got = (BytesMessage) receiver.receive(1000);
      byte[] body = new byte[(int) got.getBodyLength()];
      got.readBytes(body);
      MQeFields fields = new MQeFields();
      fields.restore(body);
      assertEquals("Hursley", fields.getAscii("city"));
      assertEquals(3, fields.getInt("count"));
      // The JMS timestamp is the one the MQeMsgObject carried.
      assertEquals(msg.getTimeStamp(), got.getJMSTimestamp());
      // The received message is read-only, so a write must fail.
      assertThrows(MessageNotWriteableException.class, () -> got.writeInt(1));
    } finally {
      connection.close();
    }
  }

  @Test
  public void plainMsgObjectWithRelativeIntExpiryArrives() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      connection.start();
      long before = System.currentTimeMillis();
      MQeMsgObject lasting = new MQeMsgObject();
      // 60000 in this field must come back as an expiration 60000 ms after the put, as the bounds
      // below check.
      lasting.putInt("\u00ba", 60000);
      MQeQueueManager.getDefaultQueueManager().putMessage(null, QUEUE, lasting, null, 0L);
      MQeMsgObject endless = new MQeMsgObject();
      // Zero in the same field must come back as an expiration of 0.
      endless.putInt("\u00ba", 0);
      MQeQueueManager.getDefaultQueueManager().putMessage(null, QUEUE, endless, null, 0L);

      long expiry = receiver.receive(1000).getJMSExpiration();
      assertTrue("expiry " + expiry + " put at " + before,
          expiry >= before + 60000 && expiry <= System.currentTimeMillis() + 60000);
      assertEquals(0, receiver.receive(1000).getJMSExpiration());
    } finally {
      connection.close();
    }
  }

  /** A text message of another provider: only its text, headers and properties. */
  private static TextMessage foreignText(String text) {
    // The proxy implements only javax.jms.TextMessage, so the sender sees a message of no class of
    // its own. Getters and setters share this map, keyed by the method name without its get or set
    // prefix; getPropertyNames returns an empty enumeration, and any other call throws, failing
    // the test.
    Map<String, Object> values = new HashMap<>();
    // "Text" answers getText, and the header values answer the header getters with plain values.
    values.put("Text", text);
    values.put("JMSDeliveryMode", 2);
    values.put("JMSPriority", 4);
    values.put("JMSTimestamp", 0L);
    values.put("JMSExpiration", 0L);
    values.put("JMSRedelivered", false);
    return (TextMessage) Proxy.newProxyInstance(ForeignMessageTest.class.getClassLoader(),
        new Class<?>[] {TextMessage.class}, (proxy, method, args) -> {
          String name = method.getName();
          if (name.equals("getPropertyNames")) {
            return Collections.emptyEnumeration();
          } else if (name.startsWith("set") && args.length == 1) {
            // For example, setJMSCorrelationID("other-7") stores the value under
            // "JMSCorrelationID", where getJMSCorrelationID finds it.
            values.put(name.substring(3), args[0]);
            return null;
          } else if (name.startsWith("get")) {
            return values.get(name.substring(3));
          }
          throw new UnsupportedOperationException(name);
        });
  }

  @Test
  public void foreignTextMessageIsConvertedAndArrivesEqual() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      TextMessage foreign = foreignText("from elsewhere");
      foreign.setJMSCorrelationID("other-7");
      // Sending converts the proxy, since the sender cannot send it as it stands.
      session.createSender(queue).send(foreign);

      TextMessage got = (TextMessage) receiver.receive(1000);
      assertEquals("from elsewhere", got.getText());
      // The correlation ID set through the proxy's setter survives the conversion.
      assertEquals("other-7", got.getJMSCorrelationID());
      // The received copy is read-only, like every received message in these tests.
      assertThrows(MessageNotWriteableException.class, () -> got.setText("other"));
    } finally {
      connection.close();
    }
  }
}

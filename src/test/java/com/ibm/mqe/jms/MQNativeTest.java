/*
 * Checks queues marked MQ-native with setMQNative(true): a text message keeps its body,
 * correlation ID, reply-to queue and priority, map and stream bodies arrive as XML text, bytes
 * arrive as bytes, and a time to live comes back as an absolute expiration. It also runs the XML
 * body converters in both directions directly, including in a child JVM whose default charset is
 * ISO-8859-1, which runs this class's main method.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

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
      // The flag is set on the queue object that both the sender and the receiver below are
      // created from.
      queue.setMQNative(true);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();

      TextMessage text = session.createTextMessage("native");
      text.setJMSCorrelationID("order-17");
      text.setJMSReplyTo(session.createQueue("AdminReplyQ"));
      // Sent with the sender's delivery mode, priority 6 and a time to live of 0.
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
      // The reply-to comes back as an MQeJMSQueue that keeps the queue name.
      assertEquals("AdminReplyQ", ((MQeJMSQueue) gotText.getJMSReplyTo()).getMQeQueueName());
      assertEquals(6, gotText.getJMSPriority());
      assertThrows(MessageNotWriteableException.class, () -> gotText.setText("other"));
      // A map message arrives as a TextMessage holding XML, with the int written as an element
      // typed dt='i4'.
      assertEquals("<map><n dt='i4'>5</n></map>", ((TextMessage) receiver.receive(1000)).getText());
      // The '<' in the stream's string is escaped as &lt; in the XML.
      assertEquals("<stream><elt dt='i4'>1</elt><elt>a&lt;b</elt></stream>",
          ((TextMessage) receiver.receive(1000)).getText());
      BytesMessage gotBytes = (BytesMessage) receiver.receive(1000);
      byte[] raw = new byte[4];
      // readBytes into a four-byte buffer returns the body length, 3, and leaves the last byte
      // zero.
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
      // A time to live of 60000 ms; the second message is sent with the sender's defaults.
      sender.send(session.createTextMessage("lives a minute"), sender.getDeliveryMode(), 4, 60000);
      sender.send(session.createTextMessage("lives for ever"));

      long expiry = receiver.receive(1000).getJMSExpiration();
      assertTrue("expiry " + expiry + " sent at " + before,
          expiry > before + 59000 && expiry <= System.currentTimeMillis() + 60000);
      // The message sent with the defaults must come back with an expiration of 0.
      assertEquals(0, receiver.receive(1000).getJMSExpiration());
    } finally {
      connection.close();
    }
  }

  @Test
  public void xmlBodiesConvertBackWithNullsSlashesAndSupplementaryCharacters() throws Exception {
    MQeMapMessage map = new MQeMapMessage();
    // A null string must come back as an entry that exists and holds null.
    map.setString("gone", null);
    map.setString("path", "/tmp/x");
    map.setInt("n", 5);
    MQeMapMessage mapBack = new MQeMapMessage();
    mapBack._importBody(MQeJMSMsgConverters.convertXMLToMapBody(
        MQeJMSMsgConverters.convertMapBodyToXML(map._exportBody())));
    assertTrue(mapBack.itemExists("gone"));
    assertNull(mapBack.getObject("gone"));
    assertEquals("/tmp/x", mapBack.getString("path"));
    assertEquals(5, mapBack.getInt("n"));

    MQeStreamMessage stream = new MQeStreamMessage();
    stream.writeString("/tmp/x");
    // The string holds a character outside the Basic Multilingual Plane, written as a surrogate
    // pair.
    stream.writeString("smile \uD83D\uDE00");
    stream.writeInt(7);
    MQeStreamMessage streamBack = new MQeStreamMessage();
    streamBack._importBody(MQeJMSMsgConverters.convertXMLToStreamBody(
        MQeJMSMsgConverters.convertStreamBodyToXML(stream._exportBody())));
    assertEquals("/tmp/x", streamBack.readString());
    assertEquals("smile \uD83D\uDE00", streamBack.readString());
    assertEquals(7, streamBack.readInt());
  }

  @Test
  public void xmlBodiesConvertBackUnderAnotherDefaultCharset() throws Exception {
    // Starts a child JVM with the same class path and ISO-8859-1 as its default charset to run
    // main below; merging its error stream means a stack trace also lands in the output and fails
    // the equality check.
    Process child = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=ISO-8859-1",
        "-cp", System.getProperty("java.class.path"), MQNativeTest.class.getName())
        .redirectErrorStream(true).start();
    // US-ASCII is enough here, since main prints only "true" or "false" twice.
    String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
    // Exit code 0 means main finished without throwing.
    assertEquals(0, child.waitFor());
    assertEquals("true true", out.trim());
  }

  /** Run by the test above in a JVM whose default charset is not UTF-8. */
  public static void main(String[] args) throws Exception {
    // The é is encoded differently in ISO-8859-1 and UTF-8, so the round trip shows whether the
    // converters depend on the default charset.
    String text = "caf\u00e9";
    MQeMapMessage map = new MQeMapMessage();
    map.setString("v", text);
    MQeMapMessage mapBack = new MQeMapMessage();
    mapBack._importBody(MQeJMSMsgConverters.convertXMLToMapBody(
        MQeJMSMsgConverters.convertMapBodyToXML(map._exportBody())));
    MQeStreamMessage stream = new MQeStreamMessage();
    stream.writeString(text);
    MQeStreamMessage streamBack = new MQeStreamMessage();
    streamBack._importBody(MQeJMSMsgConverters.convertXMLToStreamBody(
        MQeJMSMsgConverters.convertStreamBodyToXML(stream._exportBody())));
    // Prints both results on one line, which the parent test compares with "true true".
    System.out.println(text.equals(mapBack.getString("v")) + " " + text.equals(streamBack.readString()));
  }
}

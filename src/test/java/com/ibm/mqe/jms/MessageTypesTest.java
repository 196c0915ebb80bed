package com.ibm.mqe.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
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

public class MessageTypesTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void everyBodyTypeArrivesEqual() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();

      sender.send(session.createTextMessage("text"));
      BytesMessage bytes = session.createBytesMessage();
      bytes.writeBoolean(true);
      bytes.writeInt(42);
      bytes.writeUTF("caf\u00e9");
      bytes.writeBytes(new byte[] {1, 2, 3});
      sender.send(bytes);
      MapMessage map = session.createMapMessage();
      map.setBoolean("boolean", true);
      map.setByte("byte", (byte) -2);
      map.setShort("short", (short) 300);
      map.setChar("char", 'c');
      map.setInt("int", 70000);
      map.setLong("long", 1L << 40);
      map.setFloat("float", 1.5f);
      map.setDouble("double", 2.25);
      map.setString("string", "s<&>");
      map.setBytes("bytes", new byte[] {9, 8});
      sender.send(map);
      StreamMessage stream = session.createStreamMessage();
      stream.writeInt(7);
      stream.writeString("seven");
      stream.writeDouble(7.5);
      stream.writeBytes(new byte[] {7});
      stream.writeBoolean(false);
      sender.send(stream);
      sender.send(session.createObjectMessage(new ArrayList<>(Arrays.asList("a", 1))));
      Message plain = session.createMessage();
      plain.setStringProperty("kind", "plain");
      sender.send(plain);

      TextMessage text = (TextMessage) receiver.receive(1000);
      assertEquals("text", text.getText());
      assertThrows(MessageNotWriteableException.class, () -> text.setText("other"));

      BytesMessage gotBytes = (BytesMessage) receiver.receive(1000);
      assertTrue(gotBytes.readBoolean());
      assertEquals(42, gotBytes.readInt());
      assertEquals("caf\u00e9", gotBytes.readUTF());
      byte[] raw = new byte[5];
      assertEquals(3, gotBytes.readBytes(raw));
      assertArrayEquals(new byte[] {1, 2, 3, 0, 0}, raw);
      assertThrows(MessageNotWriteableException.class, () -> gotBytes.writeInt(1));

      MapMessage gotMap = (MapMessage) receiver.receive(1000);
      assertTrue(gotMap.getBoolean("boolean"));
      assertEquals(-2, gotMap.getByte("byte"));
      assertEquals(300, gotMap.getShort("short"));
      assertEquals('c', gotMap.getChar("char"));
      assertEquals(70000, gotMap.getInt("int"));
      assertEquals(1L << 40, gotMap.getLong("long"));
      assertEquals(1.5f, gotMap.getFloat("float"), 0f);
      assertEquals(2.25, gotMap.getDouble("double"), 0d);
      assertEquals("s<&>", gotMap.getString("string"));
      assertArrayEquals(new byte[] {9, 8}, gotMap.getBytes("bytes"));
      assertThrows(MessageFormatException.class, () -> gotMap.getBoolean("int"));
      assertThrows(MessageNotWriteableException.class, () -> gotMap.setInt("int", 1));

      StreamMessage gotStream = (StreamMessage) receiver.receive(1000);
      assertEquals(7, gotStream.readInt());
      assertEquals("seven", gotStream.readString());
      assertEquals(7.5, gotStream.readDouble(), 0d);
      assertArrayEquals(new byte[] {7}, (byte[]) gotStream.readObject());
      assertFalse(gotStream.readBoolean());
      assertThrows(MessageEOFException.class, () -> gotStream.readInt());
      gotStream.reset();
      assertThrows(MessageFormatException.class, () -> gotStream.readBoolean());
      assertThrows(MessageNotWriteableException.class, () -> gotStream.writeInt(1));

      ObjectMessage object = (ObjectMessage) receiver.receive(1000);
      assertEquals(Arrays.asList("a", 1), object.getObject());
      assertThrows(MessageNotWriteableException.class, () -> object.setObject("other"));

      Message gotPlain = receiver.receive(1000);
      assertFalse(gotPlain instanceof TextMessage || gotPlain instanceof BytesMessage
          || gotPlain instanceof MapMessage || gotPlain instanceof StreamMessage
          || gotPlain instanceof ObjectMessage);
      assertEquals("plain", gotPlain.getStringProperty("kind"));
      assertThrows(MessageNotWriteableException.class, () -> gotPlain.setStringProperty("kind", "x"));
    } finally {
      connection.close();
    }
  }

  @Test
  public void bodiesReadBackWhatWasWritten() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();

      // writeUTF writes modified UTF-8, so NUL and a supplementary character must round-trip
      BytesMessage bytes = session.createBytesMessage();
      bytes.writeUTF("a\u0000b\ud83d\ude00");
      sender.send(bytes);
      assertEquals("a\u0000b\ud83d\ude00", ((BytesMessage) receiver.receive(1000)).readUTF());

      // one-character strings and one-byte arrays list only their own names
      MapMessage map = session.createMapMessage();
      map.setString("s", "x");
      map.setBytes("b", new byte[] {1});
      map.setInt("i", 1);
      sender.send(map);
      MapMessage gotMap = (MapMessage) receiver.receive(1000);
      assertEquals(new HashSet<>(Arrays.asList("b", "i", "s")), new HashSet<>(Collections.list(gotMap.getMapNames())));

      // after a failed or partial read, reset starts again at the first element
      StreamMessage stream = session.createStreamMessage();
      stream.writeInt(1);
      stream.writeBoolean(true);
      stream.writeBytes(new byte[] {1, 2, 3});
      stream.reset();
      assertEquals(1, stream.readInt());
      assertThrows(MessageFormatException.class, () -> stream.readInt());
      stream.reset();
      assertEquals(1, stream.readInt());
      assertTrue(stream.readBoolean());
      assertEquals(2, stream.readBytes(new byte[2]));
      stream.reset();
      assertEquals(1, stream.readInt());
    } finally {
      connection.close();
    }
  }
}

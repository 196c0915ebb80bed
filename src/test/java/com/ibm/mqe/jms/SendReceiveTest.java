/*
 * Exercises sending and receiving on one local queue through the JMS classes. Each test builds a
 * connection from a factory that reads a queue manager configuration, opens a non-transacted,
 * auto-acknowledge session with a sender and receiver, starts the connection and checks what
 * arrives. The connection is closed in finally even when an assertion fails. The last three tests
 * build the factory directly from a file URL, a custom URL or a path, and cover a message
 * outliving its connection, a configuration delivered in small chunks, and a missing configuration
 * file.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import javax.jms.JMSException;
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

public class SendReceiveTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Name passed to createQueue throughout; every send and receive in this class uses this one
   * queue.
   */
  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  @Test
  public void twoTextsComeBackInOrder() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      // The receiver delivers nothing until the connection is started; sends made before start, as
      // in the chunked-URL test, still reach the queue.
      connection.start();
      sender.send(session.createTextMessage("first"));
      sender.send(session.createTextMessage("second"));
      // The queue hands messages back in the order they were sent, first and then second.
      assertEquals("first", ((TextMessage) receiver.receive(1000)).getText());
      assertEquals("second", ((TextMessage) receiver.receive(1000)).getText());
      // With both messages consumed the queue is empty, so receiveNoWait returns null at once
      // instead of waiting.
      assertNull(receiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }

  @Test
  public void messageIdIsEqualOnBothSidesAndServesAsCorrelationId() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      TextMessage request = session.createTextMessage("request");
      sender.send(request);
      TextMessage received = (TextMessage) receiver.receive(1000);
      // The ID assigned during send is visible on the sender's own message object, and the copy
      // the receiver gets carries the same value.
      assertEquals(request.getJMSMessageID(), received.getJMSMessageID());
      TextMessage reply = session.createTextMessage("reply");
      // Request-reply pattern: the reply carries the request's ID as its correlation ID, and since
      // both go to the same queue the next receive returns the reply.
      reply.setJMSCorrelationID(received.getJMSMessageID());
      sender.send(reply);
      assertEquals(request.getJMSMessageID(), receiver.receive(1000).getJMSCorrelationID());
    } finally {
      connection.close();
    }
  }

  @Test
  public void senderWithoutDefaultQueueSendsAndDescribesItself() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      // A sender made with a null queue has no default destination, so each send must name one, as
      // the two-argument send below does.
      QueueSender sender = session.createSender(null);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      sender.send(queue, session.createTextMessage("addressed"));
      assertEquals("addressed", ((TextMessage) receiver.receive(1000)).getText());
      // The sender's toString is passed as the assertion message, so a failure shows the whole
      // text that lacked "Destination : null".
      assertTrue(sender.toString(), sender.toString().contains("Destination : null"));
    } finally {
      connection.close();
    }
  }

  @Test
  public void factoryStartsFromUrlAndAgainFromTheSameStore() throws Exception {
    // The configuration file is written under the temporary folder and handed over as a file URL,
    // so the factory uses its URL constructor rather than the path one.
    File config = QueueManagerConfig.write(dir.getRoot());
    MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory(config.toURI().toURL());
    factory.setShutdownDelay(0);
    QueueConnection connection = factory.createQueueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createSender(session.createQueue(QUEUE)).send(session.createTextMessage("kept"));
    // The first connection is closed before the second is made from the same factory; "kept" is
    // read only through the second one, so its arrival shows the message outlived the first
    // connection.
    connection.close();

    connection = factory.createQueueConnection();
    try {
      session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      connection.start();
      assertEquals("kept", ((TextMessage) receiver.receive(1000)).getText());
    } finally {
      connection.close();
    }
  }

  @Test
  public void factoryReadsTheWholeConfigurationFromAUrlThatDeliversItInPieces() throws Exception {
    // The configuration is written to disk, then its bytes are held in memory and served through a
    // custom URL scheme instead of the file.
    byte[] config = Files.readAllBytes(QueueManagerConfig.write(dir.getRoot()).toPath());
    // Passing a handler to the URL constructor lets the otherwise unknown "pieces" scheme be used
    // without registering a protocol handler.
    URL url = new URL(null, "pieces:qm.ini", new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
        return new URLConnection(u) {
          public void connect() {}

          // The content is a stream over the configuration bytes whose available() and read both
          // report at most 16 bytes at a time: a 100-byte file comes back as reads of 16, 16, 16,
          // 16, 16, 16 and 4, so the factory only gets a usable configuration if it keeps reading
          // to end of stream.
          public Object getContent() {
            return new ByteArrayInputStream(config) {
              public int available() {
                return Math.min(super.available(), 16);
              }

              public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 16));
              }
            };
          }
        };
      }
    });
    MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory(url);
    factory.setShutdownDelay(0);
    QueueConnection connection = factory.createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      session.createSender(queue).send(session.createTextMessage("whole"));
      connection.start();
      // Getting "whole" back shows the full configuration was read and a working queue manager
      // started.
      assertEquals("whole", ((TextMessage) session.createReceiver(queue).receive(1000)).getText());
    } finally {
      connection.close();
    }
  }

  @Test
  public void missingConfigurationFileFailsTheConnection() throws Exception {
    // Path of a file that is never created in the temporary folder.
    String missing = new File(dir.getRoot(), "missing.ini").getPath();
    try {
      new MQeQueueConnectionFactory(missing).createQueueConnection();
      fail("connection created without a configuration file");
    } catch (JMSException e) {
      // The message embeds the path exactly as given, and the underlying cause is attached as the
      // linked exception.
      assertEquals("Cannot start a queue manager for JMS: .ini file " + missing + " not found", e.getMessage());
      assertTrue(e.getLinkedException() instanceof java.io.FileNotFoundException);
    }
  }
}

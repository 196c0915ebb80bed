/*
 * Checks that JMS message selectors filter what a browser and a receiver get from
 * SYSTEM.DEFAULT.LOCAL.QUEUE. Both tests open a connection through QueueManagerConfig.factory on
 * the test's temporary folder and close it in a finally block. One test sends five messages that
 * differ in user properties, priority and correlation id, then checks that each of three selectors
 * matches exactly one of them. The other checks that a selector with a syntax error is rejected
 * when the receiver is created.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import javax.jms.DeliveryMode;
import javax.jms.InvalidSelectorException;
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

public class SelectorTest {

  /**
   * JUnit gives each test a new, empty folder, and its root is handed to the factory, so each
   * test's queue manager starts from its own files.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /**
   * SELECTORS[i] pairs with selected[i] in the test. For example, the first matches "heavy red"
   * (red, weight 5 > 3) but not "light red" (red, weight 2). The second matches only "urgent"
   * (priority 9), because "heavy red" has priority 4, which is not > 4.
   */
  private static final String[] SELECTORS = {
      "colour = 'red' AND weight > 3", "JMSPriority > 4", "JMSCorrelationID = 'order-7'"};

  /**
   * Priority goes to send rather than onto the message, because this form of send sets JMSPriority
   * from its argument. A time to live of 0 means the message never expires.
   */
  private static void send(QueueSession session, QueueSender sender, String text, String colour,
      int weight, int priority, String correlationId) throws Exception {
    TextMessage message = session.createTextMessage(text);
    message.setStringProperty("colour", colour);
    message.setIntProperty("weight", weight);
    message.setJMSCorrelationID(correlationId);
    sender.send(message, DeliveryMode.PERSISTENT, priority, 0);
  }

  /**
   * Reads the enumeration to its end in order, and fails with ClassCastException on any message
   * that is not a TextMessage.
   */
  private static List<String> texts(Enumeration messages) throws Exception {
    List<String> texts = new ArrayList<String>();
    while (messages.hasMoreElements()) {
      texts.add(((TextMessage) messages.nextElement()).getText());
    }
    return texts;
  }

  /** Each selector picks its one message out of five, for a browser and then for a receiver. */
  @Test
  public void browserAndReceiverGetOnlySelectedMessages() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      send(session, sender, "heavy red", "red", 5, 4, "order-1");
      send(session, sender, "urgent", "blue", 1, 9, "order-2");
      send(session, sender, "order 7", "green", 1, 0, "order-7");
      send(session, sender, "light red", "red", 2, 3, "order-4");
      send(session, sender, "heavy blue", "blue", 8, 1, "order-5");
      // The sends above work on a stopped connection; start is needed before receive delivers
      // anything.
      connection.start();
      String[] selected = {"heavy red", "urgent", "order 7"};
      // Browsing leaves messages on the queue, so all five are still there for the receiver loop
      // below.
      for (int i = 0; i < SELECTORS.length; i++) {
        assertEquals(SELECTORS[i], Arrays.asList(selected[i]),
            texts(session.createBrowser(queue, SELECTORS[i]).getEnumeration()));
      }
      for (int i = 0; i < SELECTORS.length; i++) {
        QueueReceiver receiver = session.createReceiver(queue, SELECTORS[i]);
        assertEquals(SELECTORS[i], selected[i], ((TextMessage) receiver.receive(1000)).getText());
        // Receiving consumed the one match under AUTO_ACKNOWLEDGE, so null here shows that no
        // second message matches the selector.
        assertNull(SELECTORS[i], receiver.receiveNoWait());
        receiver.close();
      }
      // After the three selected messages are consumed, a browser with no selector sees the two
      // unmatched ones in the order they were sent.
      assertEquals(Arrays.asList("light red", "heavy blue"),
          texts(session.createBrowser(queue).getEnumeration()));
    } finally {
      connection.close();
    }
  }

  @Test
  public void selectorThatDoesNotParseIsRefused() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      try {
        // The doubled "=" cannot parse, and the test expects the failure when the receiver is
        // created, not later at receive.
        session.createReceiver(session.createQueue(QUEUE), "colour = = 'red'");
        fail("receiver created with a selector that does not parse");
      } catch (InvalidSelectorException e) {
        // expected
      }
    } finally {
      connection.close();
    }
  }
}

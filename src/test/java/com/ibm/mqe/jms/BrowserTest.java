/*
 * Checks queue browsers: they list messages in order without removing them, filter by a selector,
 * fail when a selector browse meets a message they cannot read, and refuse use once closed. Each
 * test builds its queue manager in a fresh temporary folder and closes the connection in finally.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BrowserTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /**
   * Drains an enumeration into a list of texts; the cast fails the test if any element is not a
   * TextMessage.
   */
  private static List texts(Enumeration e) throws Exception {
    List texts = new ArrayList();
    while (e.hasMoreElements()) {
      texts.add(((TextMessage) e.nextElement()).getText());
    }
    return texts;
  }

  /**
   * Sets the "color" property that the selector browses test.
   */
  private static void send(QueueSession session, QueueSender sender, String text, String color)
      throws Exception {
    TextMessage message = session.createTextMessage(text);
    message.setStringProperty("color", color);
    sender.send(message);
  }

  @Test
  public void browseListsMessagesInOrderOrBySelectorAndLeavesThemUnlockedOnTheQueue() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      send(session, sender, "one", "red");
      send(session, sender, "two", "blue");
      send(session, sender, "three", "red");
      // Both browses run before connection.start; the receives after it still get all three
      // messages in send order, so the browses removed none and left none locked.
      assertEquals(Arrays.asList("one", "two", "three"), texts(session.createBrowser(queue).getEnumeration()));
      // With a selector, only the two red messages are listed, still in send order.
      assertEquals(Arrays.asList("one", "three"),
          texts(session.createBrowser(queue, "color = 'red'").getEnumeration()));
      QueueReceiver receiver = session.createReceiver(queue);
      // The connection is started only for the receives that follow.
      connection.start();
      assertEquals("one", ((TextMessage) receiver.receive(1000)).getText());
      assertEquals("two", ((TextMessage) receiver.receive(1000)).getText());
      assertEquals("three", ((TextMessage) receiver.receive(1000)).getText());
    } finally {
      connection.close();
    }
  }

  @Test
  public void selectorBrowseThatMeetsAMessageItCannotReadFailsButLeavesEveryMessageUnlocked()
      throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = session.createSender(queue);
      send(session, sender, "one", "red");
      // a message from another JMS version cannot be turned into a JMS message
      MQeMsgObject foreign = new MQeMsgObject();
      // The value 2 in this field is what makes the message unreadable as a JMS message here.
      foreign.putShort("\u00bc", (short) 2);
      MQeQueueManager.getDefaultQueueManager().putMessage(null, QUEUE, foreign, null, 0L);
      send(session, sender, "three", "red");
      try {
        // The JMSException must come from getEnumeration itself, since the enumeration is never
        // walked.
        session.createBrowser(queue, "color = 'red'").getEnumeration();
        fail("selector browse read a message it cannot read");
      } catch (JMSException e) {
        // expected
      }
      // A plain browse afterwards still lists both text messages in order, so the failed browse
      // left them on the queue and readable; the foreign message is not among the listed texts.
      assertEquals(Arrays.asList("one", "three"), texts(session.createBrowser(queue).getEnumeration()));
    } finally {
      connection.close();
    }
  }

  @Test
  public void emptyQueueHasNoElementsAndClosedBrowserRefusesUse() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueBrowser browser = session.createBrowser(session.createQueue(QUEUE));
      // A browser on an empty queue gives an enumeration with no elements.
      assertFalse(browser.getEnumeration().hasMoreElements());
      browser.close();
      try {
        // After close, getEnumeration must throw javax.jms.IllegalStateException, which is the
        // class imported here, not java.lang's.
        browser.getEnumeration();
        fail("closed browser gave an enumeration");
      } catch (IllegalStateException e) {
        // expected
      }
    } finally {
      connection.close();
    }
  }
}

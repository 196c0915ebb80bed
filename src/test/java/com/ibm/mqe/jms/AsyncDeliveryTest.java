/*
 * Checks delivery to JMS message listeners against a queue manager built in a fresh temporary
 * folder for each test. Each test opens a connection through QueueManagerConfig.factory and uses
 * one session for the listener and usually a second one for sending. The connection is closed in
 * finally, so the listener thread and the queue manager end even when an assertion fails. The
 * listener thread adds to Vectors while the test thread polls them with short sleeps, and the
 * helpers find that thread by scanning every live thread in the JVM for an MQeAsyncThread.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.jms.Message;
import javax.jms.MessageListener;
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

public class AsyncDeliveryTest {

  /**
   * JUnit creates this folder before each test and deletes it after, and the queue manager is
   * built in it, so no queued message carries over from one test to the next.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /** Waits at most two seconds, in short steps, for the list to reach the size. */
  private static void awaitSize(List list, int size) throws InterruptedException {
    // 200 steps of 10 ms give the two-second limit; on timeout it returns quietly, and the
    // caller's assertEquals then reports the short list.
    for (int i = 0; i < 200 && list.size() < size; i++) {
      Thread.sleep(10);
    }
  }

  /**
   * Looks at every thread in the JVM, so any live MQeAsyncThread counts, not only one started by
   * the calling test.
   */
  private static boolean asyncThreadAlive() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof MQeAsyncThread && t.isAlive()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first live MQeAsyncThread found, or null if there is none; the tests call it right
   * after setting a listener, while that listener's thread should be running.
   */
  private static MQeAsyncThread asyncThread() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof MQeAsyncThread && t.isAlive()) {
        return (MQeAsyncThread) t;
      }
    }
    return null;
  }

  /** Calls waitForStop on another thread and tells whether it returned within a second. */
  private static boolean stopReturns(MQeAsyncThread thread) throws InterruptedException {
    // waitForStop runs on its own daemon thread, so a call that never returns can neither block
    // the test beyond the join nor keep the JVM from exiting.
    Thread stopper = new Thread(() -> thread.waitForStop(null));
    stopper.setDaemon(true);
    stopper.start();
    // The join waits at most one second; isAlive afterwards is false only if waitForStop has
    // returned.
    stopper.join(1000);
    return !stopper.isAlive();
  }

  /** A listener that records the text of each message it is given. */
  private static MessageListener recorder(final List texts) {
    // A failing getText adds the exception to the list instead of throwing on the listener thread,
    // where the test would never see it; assertEquals then shows it as a wrong entry.
    return m -> {
      try {
        texts.add(((TextMessage) m).getText());
      } catch (Exception e) {
        texts.add(e);
      }
    };
  }

  @Test
  public void listenerGetsQueuedAndNewMessagesInOrderAndItsThreadEndsOnClose() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueSession senderSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = senderSession.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      // "one" is queued before any listener is set, so the test covers a message that was already
      // waiting as well as the two sent afterwards.
      sender.send(senderSession.createTextMessage("one"));
      List texts = new Vector();
      receiver.setMessageListener(recorder(texts));
      sender.send(senderSession.createTextMessage("two"));
      sender.send(senderSession.createTextMessage("three"));
      awaitSize(texts, 3);
      // The extra 50 ms after three entries arrive gives a duplicate delivery time to show up as a
      // fourth entry, which would fail the list comparison.
      Thread.sleep(50);
      assertEquals(Arrays.asList("one", "two", "three"), texts);
      // The delivery thread must still be running while a listener is set and the connection is
      // open.
      assertTrue(asyncThreadAlive());
    } finally {
      connection.close();
    }
    // After close, polls for up to two seconds for the delivery thread to end, then checks that it
    // has.
    for (int i = 0; i < 200 && asyncThreadAlive(); i++) {
      Thread.sleep(10);
    }
    assertFalse(asyncThreadAlive());
  }

  @Test
  public void stopHoldsDeliveryUntilStart() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueSession senderSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = senderSession.createSender(queue);
      List texts = new Vector();
      session.createReceiver(queue).setMessageListener(recorder(texts));
      connection.start();
      // Stopping right after starting means "held" is sent while delivery is stopped; the listener
      // must not get it within 100 ms.
      connection.stop();
      sender.send(senderSession.createTextMessage("held"));
      Thread.sleep(100);
      assertEquals(0, texts.size());
      // Starting again must release the held message to the listener.
      connection.start();
      awaitSize(texts, 1);
      assertEquals(Arrays.asList("held"), texts);
    } finally {
      connection.close();
    }
  }

  @Test
  public void listenerThatThrowsFirstGetsTheMessageAgainAsRedelivered() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueSession senderSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      List calls = new Vector();
      // Records the text with the redelivered flag; on the first call the list size is 1 after the
      // add, so only that call throws.
      session.createReceiver(queue).setMessageListener(m -> {
        try {
          calls.add(((TextMessage) m).getText() + " " + m.getJMSRedelivered());
        } catch (Exception e) {
          calls.add(e);
        }
        if (calls.size() == 1) {
          throw new RuntimeException("first call fails");
        }
      });
      connection.start();
      senderSession.createSender(queue).send(senderSession.createTextMessage("again"));
      awaitSize(calls, 2);
      // The 50 ms wait after two calls lets a third delivery show up and fail the comparison.
      Thread.sleep(50);
      // First delivery not flagged, the one after the thrown exception flagged as redelivered, and
      // no third call.
      assertEquals(Arrays.asList("again false", "again true"), calls);
    } finally {
      connection.close();
    }
  }

  @Test
  public void removedListenerAndClosedConsumerGetNothingMore() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueSession senderSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      QueueSender sender = senderSession.createSender(queue);
      connection.start();
      List removed = new Vector();
      QueueReceiver receiver = session.createReceiver(queue);
      receiver.setMessageListener(recorder(removed));
      // Setting null removes the listener before anything is sent, so this receiver must get
      // nothing asynchronously and is read synchronously at the end.
      receiver.setMessageListener(null);
      List closed = new Vector();
      QueueReceiver closing = session.createReceiver(queue);
      closing.setMessageListener(recorder(closed));
      sender.send(senderSession.createTextMessage("before close"));
      // Waits until the second listener has its message, so the close below comes after a
      // delivery.
      awaitSize(closed, 1);
      closing.close();
      // Sent after close, so neither listener may get it; it must stay on the queue.
      sender.send(senderSession.createTextMessage("after close"));
      Thread.sleep(100);
      assertEquals(0, removed.size());
      assertEquals(Arrays.asList("before close"), closed);
      // The receiver whose listener was removed can still receive synchronously, and it finds the
      // message sent after the other consumer closed.
      assertEquals("after close", ((TextMessage) receiver.receive(1000)).getText());
    } finally {
      connection.close();
    }
  }

  /** A stop that reaches the listener thread as it ends does not wait for it forever. */
  @Test(timeout = 10000)
  public void waitForStopReturnsOnceTheLastListenerIsRemovedOrTheSessionClosed() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      connection.start();
      QueueReceiver removed = session.createReceiver(queue);
      removed.setMessageListener(recorder(new Vector()));
      // The thread is taken while the only listener is set, so it is the one that the removal
      // below must end.
      MQeAsyncThread thread = asyncThread();
      removed.setMessageListener(null);
      // join returns only once the thread has ended; the test timeout of ten seconds bounds this
      // wait.
      thread.join();
      // waitForStop on a thread that has already ended must return within a second.
      assertTrue(stopReturns(thread));
      // Second round: a new listener starts a new thread, and closing the session must end it the
      // same way.
      session.createReceiver(queue).setMessageListener(recorder(new Vector()));
      thread = asyncThread();
      session.close();
      thread.join();
      assertTrue(stopReturns(thread));
    } finally {
      connection.close();
    }
  }

  /** A message that the listener's selector rejects is given back once, not over and over. */
  @Test
  public void messageRejectedByTheListenersSelectorIsGivenBackOnce() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueSession senderSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      List texts = new Vector();
      // The selector matches only colour 'red', and the message sent below carries 'blue'.
      QueueReceiver selecting = session.createReceiver(queue, "colour = 'red'");
      selecting.setMessageListener(recorder(texts));
      connection.start();
      TextMessage blue = senderSession.createTextMessage("blue");
      blue.setStringProperty("colour", "blue");
      senderSession.createSender(queue).send(blue);
      // 300 ms gives the delivery thread time to take and give back the rejected message many
      // times if it kept retrying.
      Thread.sleep(300);
      selecting.close();
      // A receiver without a selector on the other session reads the message, and
      // JMSXDeliveryCount shows how often it was handed out; at most 2 passes.
      Message got = senderSession.createReceiver(queue).receive(1000);
      assertEquals(0, texts.size());
      assertTrue("given back " + got.getIntProperty("JMSXDeliveryCount") + " times",
          got.getIntProperty("JMSXDeliveryCount") <= 2);
    } finally {
      connection.close();
    }
  }

  @Test
  public void exceptionListenerGetsWhatTheListenerThreadReports() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      List errors = new Vector();
      // Keeps only the text of each exception the connection reports.
      connection.setExceptionListener(e -> errors.add(e.getMessage()));
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      List texts = new Vector();
      session.createReceiver(session.createQueue(QUEUE)).setMessageListener(recorder(texts));
      connection.start();
      // a message from another JMS version cannot be turned into a JMS message
      MQeMsgObject foreign = new MQeMsgObject();
      // The value 2 here is what the expected error below reports as the version found.
      foreign.putShort("\u00bc", (short) 2);
      // Put straight through the queue manager, so no JMS sender touches the message on the way
      // in.
      MQeQueueManager.getDefaultQueueManager().putMessage(null, QUEUE, foreign, null, 0L);
      awaitSize(errors, 1);
      // Exactly one report with this text, and the listener itself is never called.
      assertEquals(Arrays.asList("JMS version mismatch, was 2 expecting 1"), errors);
      assertEquals(0, texts.size());
    } finally {
      connection.close();
    }
  }
}

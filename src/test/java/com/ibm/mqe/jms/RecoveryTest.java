/*
 * Checks recovery after a process ends in the middle of a transaction. A child JVM commits one
 * message, then in a new transaction receives it and sends another, and halts without closing. The
 * test then opens the same store and expects only the first message, marked as redelivered, with
 * the uncommitted send gone.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mqe.transaction.MQeTransactionManager;
import java.io.File;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecoveryTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private static final String QUEUE = "SYSTEM.DEFAULT.LOCAL.QUEUE";

  /**
   * The first half, run in a JVM of its own: commits "kept", then in one transaction gets it and
   * puts "lost", and ends without closing. The put cache is off, so the put is logged at once.
   */
  public static class Crash {
    public static void main(String[] args) throws Exception {
      QueueConnection connection = QueueManagerConfig.factory(new File(args[0])).createQueueConnection();
      MQeTransactionManager manager = MQeTransactionManager.getDefaultTransactionManager();
      // The transaction manager is deactivated around the put-cache change and reactivated before
      // the transacted session is created.
      manager.deactivate();
      manager.disablePutCache();
      manager.activate();
      // A transacted session, so the sends and the receive count only once commit runs.
      QueueSession session = connection.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue(QUEUE);
      connection.start();
      session.createSender(queue).send(session.createTextMessage("kept"));
      session.commit();
      // This receive takes "kept" inside the new, uncommitted transaction.
      session.createReceiver(queue).receive(1000);
      session.createSender(queue).send(session.createTextMessage("lost"));
      // halt skips shutdown hooks and finally blocks, so neither commit nor close runs, and its
      // status of 0 lets the parent tell this planned stop apart from an exception in the earlier
      // steps.
      Runtime.getRuntime().halt(0);
    }
  }

  @Test
  public void restartRollsBackWhatAnEndedProcessLeftUncommitted() throws Exception {
    // Runs Crash with the same Java binary and class path, and passes the temporary directory so
    // that both processes share one store.
    Process crash = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), Crash.class.getName(), dir.getRoot().getPath())
        .inheritIO().start();
    // A nonzero status means the child failed before it reached halt.
    assertEquals(0, crash.waitFor());

    // The configuration file is rewritten with the same store path, so this connection opens the
    // store the child left behind.
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      QueueReceiver receiver = session.createReceiver(session.createQueue(QUEUE));
      connection.start();
      Message kept = receiver.receive(1000);
      assertEquals("kept", ((TextMessage) kept).getText());
      // "kept" is flagged as redelivered because it was received inside the rolled-back
      // transaction.
      assertTrue(kept.getJMSRedelivered());
      // The uncommitted "lost" send must not be on the queue.
      assertNull(receiver.receiveNoWait());
    } finally {
      connection.close();
    }
  }
}

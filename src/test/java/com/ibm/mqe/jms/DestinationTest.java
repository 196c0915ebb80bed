/*
 * Checks how queue names are parsed and resolved. A name with a queue manager prefix and "+"
 * splits into a manager part and a queue part, while a plain name leaves the manager null, and
 * both names reach the same local queue. Unknown queues and queues of another manager are accepted
 * as Queue objects but refused when a sender or receiver is created. Malformed names are refused
 * as soon as an MQeJMSQueue is constructed.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.InvalidDestinationException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DestinationTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void queueNamedWithAndWithoutQueueManagerIsTheSameQueue() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // "TestQM" matches the Name that the test configuration writes for the queue manager, so
      // this qualified name refers to the local manager.
      MQeJMSQueue full = (MQeJMSQueue) session.createQueue("TestQM+SYSTEM.DEFAULT.LOCAL.QUEUE");
      MQeJMSQueue plain = (MQeJMSQueue) session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      assertEquals("TestQM", full.getMQeQMgrName());
      assertEquals("SYSTEM.DEFAULT.LOCAL.QUEUE", full.getMQeQueueName());
      assertNull(plain.getMQeQMgrName());
      assertEquals("SYSTEM.DEFAULT.LOCAL.QUEUE", plain.getMQeQueueName());
      // Sending through the qualified name and receiving through the plain name proves that both
      // resolve to one queue.
      session.createSender(full).send(session.createTextMessage("named"));
      connection.start();
      assertEquals("named", ((TextMessage) session.createReceiver(plain).receive(1000)).getText());
    } finally {
      connection.close();
    }
  }

  @Test
  public void unknownAndInvalidQueuesAreRefused() throws Exception {
    QueueConnection connection = QueueManagerConfig.factory(dir.getRoot()).createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      // createQueue accepts both names; the check against the queue manager happens only when a
      // sender or receiver is made.
      Queue[] unknown = {session.createQueue("NO.SUCH.QUEUE"), session.createQueue("OtherQM+SYSTEM.DEFAULT.LOCAL.QUEUE")};
      for (int i = 0; i < unknown.length; i++) {
        try {
          // Each name must be refused by both sender and receiver creation, and only with
          // InvalidDestinationException; any other exception escapes and fails the test.
          session.createSender(unknown[i]);
          fail("sender created on " + unknown[i]);
        } catch (InvalidDestinationException e) {
        }
        try {
          session.createReceiver(unknown[i]);
          fail("receiver created on " + unknown[i]);
        } catch (InvalidDestinationException e) {
        }
      }
      // A space, a slash in the queue part, a hyphen in the manager part and an empty string each
      // fail in the constructor, before any session is involved.
      String[] invalid = {"bad name", "QM+bad/name", "bad-QM+QUEUE", ""};
      for (int i = 0; i < invalid.length; i++) {
        try {
          new MQeJMSQueue(invalid[i]);
          fail("queue created with name " + invalid[i]);
        } catch (InvalidDestinationException e) {
        }
      }
    } finally {
      connection.close();
    }
  }
}

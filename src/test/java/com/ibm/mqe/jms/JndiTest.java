/*
 * Checks JNDI support. A connection factory and a queue each give a Reference from which their
 * object factories rebuild an equivalent object, and the rebuilt pair can still carry a message.
 * Each object factory returns null when given a Reference to some other class.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Reference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JndiTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void factoryAndQueueAreRebuiltFromTheirReferencesAndCarryAMessage() throws Exception {
    MQeJNDIQueueConnectionFactory factory =
        new MQeJNDIQueueConnectionFactory(QueueManagerConfig.write(dir.getRoot()).getPath());
    // A zero shutdown delay, a description, a client ID and a count give the reference more to
    // carry than the configuration path, and comparing references after the rebuild shows that all
    // of them survive.
    factory.setShutdownDelay(0);
    factory.setDescription("test factory");
    factory.setClientID("jndi");
    factory.setDUPSOKCount(5);
    Reference factoryRef = factory.getReference();
    MQeJNDIQueueConnectionFactory rebuilt = (MQeJNDIQueueConnectionFactory)
        new MQeJNDIQueueConnectionFactoryFactory().getObjectInstance(factoryRef, null, null, null);
    assertEquals(factoryRef, rebuilt.getReference());
    // The general connection factory's object factory accepts the queue factory's reference too,
    // and the result gives back an equal reference.
    assertEquals(factoryRef, ((MQeJNDIConnectionFactory)
        new MQeJNDIConnectionFactoryFactory().getObjectInstance(factoryRef, null, null, null)).getReference());

    MQeJMSJNDIQueue queue = new MQeJMSJNDIQueue("TestQM+SYSTEM.DEFAULT.LOCAL.QUEUE");
    queue.setDescription("test queue");
    Reference queueRef = queue.getReference();
    Queue rebuiltQueue = (Queue) new MQeJMSJNDIQueueFactory().getObjectInstance(queueRef, null, null, null);
    // The rebuilt queue equals the original, so it names the same manager and queue.
    assertEquals(queue, rebuiltQueue);
    assertEquals(queueRef, ((MQeJMSJNDIQueue) rebuiltQueue).getReference());

    // Connecting through the rebuilt factory shows that the configuration path restored from the
    // reference still opens the store.
    QueueConnection connection = rebuilt.createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      session.createSender(rebuiltQueue).send(session.createTextMessage("looked up"));
      connection.start();
      assertEquals("looked up", ((TextMessage) session.createReceiver(rebuiltQueue).receive(1000)).getText());
    } finally {
      connection.close();
    }
  }

  @Test
  public void referenceToAnotherClassGivesNull() throws Exception {
    // A reference to String stands for a class that none of these object factories builds.
    Reference other = new Reference(String.class.getName());
    assertNull(new MQeJNDIQueueConnectionFactoryFactory().getObjectInstance(other, null, null, null));
    assertNull(new MQeJNDIConnectionFactoryFactory().getObjectInstance(other, null, null, null));
    assertNull(new MQeJMSJNDIQueueFactory().getObjectInstance(other, null, null, null));
  }
}

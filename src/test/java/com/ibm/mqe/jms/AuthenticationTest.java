/*
 * Checks that a queue connection factory lets any user connect until an authenticator class is
 * set, and after that admits only the credentials that class accepts. It also checks that naming a
 * class that cannot be loaded makes connecting fail with a general JMS error. The test method
 * drives the factory through these stages in order, and a helper asserts the exact exception class
 * of each refusal.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticationTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** Accepts only the user "alice" with the password "secret". */
  public static class AliceOnly implements MQeJMSAuthenticator {
    /**
     * Each comparison puts the literal first, so a null user or password gives false instead of an
     * exception.
     */
    public boolean isAuthenticated(String user, String password) {
      return "alice".equals(user) && "secret".equals(password);
    }
  }

  @Test
  public void authenticatorDecidesWhoConnects() throws Exception {
    MQeQueueConnectionFactory factory = QueueManagerConfig.factory(dir.getRoot());
    // With no authenticator set yet, arbitrary credentials still connect.
    factory.createConnection("anyone", "anything").close();
    factory.setAuthenticatorClass(AliceOnly.class.getName());
    factory.createConnection("alice", "secret").close();
    factory.createQueueConnection("alice", "secret").close();
    refused(factory, "alice", "wrong", JMSSecurityException.class);
    refused(factory, null, "secret", JMSSecurityException.class);
    refused(factory, "alice", null, JMSSecurityException.class);
    // An unloadable class gives a plain JMSException rather than a security exception, which
    // separates a configuration failure from rejected credentials.
    factory.setAuthenticatorClass("com.ibm.mqe.jms.NoSuchAuthenticator");
    refused(factory, "alice", "secret", JMSException.class);
  }

  private static void refused(MQeQueueConnectionFactory factory, String user, String password, Class expected) {
    try {
      Connection connection = factory.createConnection(user, password);
      connection.close();
      fail("connection created for " + user + "/" + password);
    } catch (JMSException e) {
      // Exact class equality is used instead of instanceof, because JMSSecurityException is itself
      // a JMSException and would wrongly pass where a plain one is expected.
      assertEquals(expected, e.getClass());
    }
  }
}

/*
 * Checks connection metadata: JMS version 1.1, a non-empty provider name that begins the provider
 * version string, and the provider's major and minor version numbers. It also checks the list of
 * supported JMSX property names, which grows by the application ID and user ID names when the
 * factory's JMSX option is on.
 */
package com.ibm.mqe.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.Arrays;
import javax.jms.ConnectionMetaData;
import javax.jms.QueueConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaDataTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void metaDataGivesVersionsProviderAndJmsxNames() throws Exception {
    MQeQueueConnectionFactory factory = QueueManagerConfig.factory(dir.getRoot());
    QueueConnection connection = factory.createQueueConnection();
    try {
      ConnectionMetaData metaData = connection.getMetaData();
      assertEquals("1.1", metaData.getJMSVersion());
      assertEquals(1, metaData.getJMSMajorVersion());
      assertEquals(1, metaData.getJMSMinorVersion());
      String providerName = metaData.getJMSProviderName();
      assertFalse(providerName.isEmpty());
      // The provider version string is the provider name, " v" and the version number, and the
      // major 2 and minor 0 match its first two parts.
      assertEquals(providerName + " v2.0.2.16", metaData.getProviderVersion());
      assertEquals(2, metaData.getProviderMajorVersion());
      assertEquals(0, metaData.getProviderMinorVersion());
      assertEquals(Arrays.asList("JMSXRcvTimestamp", "JMSXGroupID", "JMSXGroupSeq", "JMSXDeliveryCount"),
          Collections.list(metaData.getJMSXPropertyNames()));
      // The option is switched on after the connection exists, yet a fresh getMetaData call on
      // that same connection already lists the two extra names.
      factory.setJMSXEnabled(true);
      assertEquals(Arrays.asList("JMSXRcvTimestamp", "JMSXGroupID", "JMSXGroupSeq", "JMSXDeliveryCount",
          "JMSXAppID", "JMSXUserID"), Collections.list(connection.getMetaData().getJMSXPropertyNames()));
    } finally {
      // Switches the option back off so the change does not outlast this test.
      factory.setJMSXEnabled(false);
      connection.close();
    }
  }
}

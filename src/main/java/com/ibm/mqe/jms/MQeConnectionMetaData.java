package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * Metadata for a Connection.
 * 
 * This class provides the metadata for a Connection.
 * Its information includes supported JMS features.
 * 
 */

public class MQeConnectionMetaData
                implements ConnectionMetaData
{
        // version
        public static short[] version = { 2, 0, 2, 16 };
        
        // JMS version
        private static final String JMS_VERSION = "1.1";

        // Major version number
        private static final int JMS_MAJOR = 1;

        // Minor version number
        private static final int JMS_MINOR = 1;

        // Provider name
        private static final String PROV_NAME = "IBM WebSphere MQ Everyplace";

        private static final String VERSION =
        "v" + version[0] + "." + version[1] + "." + version[2] + "." + version[3];

        // JMS 1.1 JMSX property reporting.
        static final String JMSX_APPID = "WebSphere MQe " + VERSION;

        // BASIC support for Receipt time, Group Id, Group Sequence
        static final String[] SUPPORTED_JMSX_BASIC = {"JMSXRcvTimestamp", "JMSXGroupID", "JMSXGroupSeq", "JMSXDeliveryCount"};
        // optional but supported JMSXAppId and JMSXUserId
        static final String[] SUPPORTED_JMSX_EXTRA = {"JMSXAppID", "JMSXUserID"};

        /** Default constructor */
        public MQeConnectionMetaData()
        {}

        /**
         * Get JMS API version.
         * 
         * In this implementation, return 1.1.
         * 
         * @return the JMS version string.
         */
        public String getJMSVersion()
        throws JMSException
        {
                MQeTrace.trace(this, (short) -6701, 3211264L,  JMS_VERSION);
                return JMS_VERSION;
        }

        /**
         * Get the JMS major version number.
         * In this implementation, return 1, for the 1.1 version.
         * 
         * @return major version number
         */
        public int getJMSMajorVersion()
        throws JMSException
        {
                MQeTrace.trace(this, (short) -6702, 3211264L,  new Integer(JMS_MAJOR));
                return JMS_MAJOR;
        }

        /**
         * Get the JMS minor version number.
         * In this implementation, returns 1, for the 1.1 version.
         *
         * @return minor version number
         */
        public int getJMSMinorVersion()
        throws JMSException
        {
                MQeTrace.trace(this, (short) -6703, 3211264L,  new Integer(JMS_MINOR));
                return JMS_MINOR;
        }

        /**
         * Get the JMS provider name.
         * In this implementation, returns "IBM WebSphere MQ Everyplace".
         *
         * @return provider name string
         */
        public String getJMSProviderName()
        throws JMSException
        {
                MQeTrace.trace(this, (short) -6704, 3211264L,  PROV_NAME);
                return PROV_NAME;
        }

        /**
         * Get the JMS provide version string, which for MQe, includes
         * the provider version number.
         *
         * @return the provider name and version string
         */
        public String getProviderVersion()
                throws JMSException
        {
                String providerVersion = (PROV_NAME + " " + VERSION);
                MQeTrace.trace(this, (short) -6705, 3211264L,  providerVersion);
                return providerVersion;
        }

        /**
         * Get the JMS Provider major release number.
         *
         * @return the provider major version number
         */
        public int getProviderMajorVersion()
                throws JMSException
        {
                // The major and minor numbers come from MQe.version, while the version string
                // above is built from this class's own version array.
                MQeTrace.trace(this, (short) -6706, 3211264L,  new Integer(MQe.version[0]));
                return MQe.version[0];
        }

        /**
         * Get the JMS provider minor release number.
         *
         * @return the provider minor version number
         */
        public int getProviderMinorVersion()
                throws JMSException
        {
                MQeTrace.trace(this, (short) -6707, 3211264L,  new Integer(MQe.version[1]));
                return MQe.version[1];
        }

        /**
         * An Enumeration is provided which contains, in this case, an
         * enumeration of JMSX properties supported by the provider.
         *
         * @return an Enumeration of extended JMSX properties supported
         * by the provider
         */
        public Enumeration getJMSXPropertyNames()
        throws JMSException
        {
                MQeTrace.trace(this, (short) -6708, 1114116L);
                try
                {
                        // The trace records "1.1" as the exit value, not the returned enumeration.
                        return _getJMSXEnumeration();
                }
                finally
                {
                        MQeTrace.trace(this, (short) -6709, 1114120L, "1.1");
                }
        }

        public String toString()
        {
                MQeTrace.trace(this, (short) -6710, 1114116L, "1.1");
                StringBuffer buf = new StringBuffer();

                // A JMSException from any getter is swallowed, leaving only the text appended
                // before it.
                try
                {
                        buf.append("ConnectionMetaData. JMSVersion=");
                        buf.append(getJMSVersion());
                        buf.append(", Provider=");
                        buf.append(getJMSProviderName());
                        buf.append(", ProviderVersion=");
                        buf.append(getProviderVersion());
                }
                catch (JMSException e)
                {}
                finally
                {
                        MQeTrace.trace(this, (short) -6712, 1114120L, "1.1");
                }
                return buf.toString();
        }

        /**
         * valid JMSX enumeration.
         * 
         * Always contains the basic JMSX properties.
         * 
         * When JMSX is enabled on the connection factory it also includes
         * both the application ID and the user ID.
         * 
         * @return Enumeration of the supported JMSX property names
         */
        static Enumeration _getJMSXEnumeration()
        {
            // Sized for both lists. A new Vector is built on each call, so the result reflects the
            // JMSX flag at the time of the call: 4 names normally, 6 when enabled.
            Vector vector = new Vector(SUPPORTED_JMSX_BASIC.length + SUPPORTED_JMSX_EXTRA.length);
            
            // always the basics
            for (int i = 0; i < SUPPORTED_JMSX_BASIC.length; i++)
            {
                vector.addElement(SUPPORTED_JMSX_BASIC[i]);
            }
            
            // the optional JMSXAppID and JMSXUserID when enabled
            if (MQeConnectionFactory.getJMSXEnabled())
            {
                for (int i = 0; i < SUPPORTED_JMSX_EXTRA.length; i++)
                {
                    vector.addElement(SUPPORTED_JMSX_EXTRA[i]);
                }
            }
            
            return vector.elements();
        }
}

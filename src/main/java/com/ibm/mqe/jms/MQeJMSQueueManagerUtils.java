package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeEnumeration;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.registry.MQeRegistry;
import com.ibm.mqe.transaction.MQeTransactionManagerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class to load object definitions, etc.
 */

public class MQeJMSQueueManagerUtils extends MQe {

    /** The versioning information for this class */
    public static short[] version = { 2, 0, 2, 16 };

    // sections in the MQe configuration file
    public static final String SECTION_ALIAS = "Alias";
    public static final String SECTION_QUEUEMANAGER = "QueueManager";

    // private class variables
    private static Vector sectionsNotProcessed = new Vector();

    /**
     * Load a MQe configuration file from the named filename.
     * @param filename the name of the configuration file.
     */
    public static MQeFields loadConfigFile (String filename) throws Exception {
        MQeTrace.trace (null, (short) -25051, 65540L);
        try {
            MQeTrace.trace (null, (short) -25052, 2162688L, filename);
            File file = new File (filename);
            byte[] configData = new byte[ (int) file.length ()];
            FileInputStream fis = new FileInputStream (file);
            fis.read (configData);
            fis.close ();
            return byteArrayToFields (configData);
        } finally {
            MQeTrace.trace (null, (short) -25053, 65544L);
        }
    }

    /**
     * Load a MQe configuration file from the specified URL. 
     * @param url the location of the configuration file.
     */
    public static MQeFields loadConfigFile(URL url) throws Exception {
        MQeTrace.trace (null, (short) -25054, 65540L);
        try {

            MQeTrace.trace (null, (short) -25055, 2162688L, url);
            Object obj = url.getContent ();

            if (!(obj instanceof InputStream)) {
                IOException e = new IOException ("URL.getContent() returned unexpected type: " + obj.getClass ().getName ());
                MQeTrace.trace (null, (short) -25056, 98304L, e);
                throw e;
            }

            InputStream istream = (InputStream) obj;
            byte[] configData = istream.readAllBytes ();
            istream.close ();
            return byteArrayToFields (configData);
        } finally {
            MQeTrace.trace (null, (short) -25057, 65544L);
        }
    }

    /**
     * Convert input stream (in ASCII format) into MQeFields object.
     * @param ascii byte array containing data from file.
     */
    static MQeFields byteArrayToFields (byte[] ascii) throws Exception {
        MQeTrace.trace (null, (short) -25058, 65540L);
        try {
            // The line separator used below is \r\n (CR-LF), so the
            // following code changes standalone newlines into CR-LF.
            StringBuffer b = new StringBuffer (MQe.byteToAscii (ascii));
            char last = 0;
            for (int i = 0; i < b.length (); i++) {
                char c = last;
                last = b.charAt (i);

                // If the previous character is other than CR
                if ((last == '\n') && (c != '\r')) {
                    b.insert (i, '\r');
                    i++;
                }
            }

            MQeFields fields = MQeFields.restoreFromString ("\r\n", "[#0]", "(#0)#1=#2", b.toString () + "\r\n");

            // Keep track of sections not yet processed.
            Enumeration sections = fields.fields ();
            sectionsNotProcessed = new Vector ();
            while (sections.hasMoreElements ())
                sectionsNotProcessed.addElement ((String) sections.nextElement ());

            MQeTrace.trace (null, (short) -25059, 2162688L, fields);

            return fields;
        } finally {
            MQeTrace.trace (null, (short) -25060, 65544L);
        }
    }

    /**
     * Process alias section of input stream.
     * @param fields fields object containing data parsed from input stream.
     */
    public static void processAlias (MQeFields fields) throws Exception {
        MQeTrace.trace (null, (short) -25061, 65540L);
        try {

            // If there is an "Alias" section, register each alias definition.
            if (fields.contains (SECTION_ALIAS)) {
                MQeTrace.trace (null, (short) -25062, 2162688L);
                MQeFields aliasSection = fields.getFields (SECTION_ALIAS);
                Enumeration elements = aliasSection.fields ();
                while (elements.hasMoreElements ()) {
                    String key = (String) elements.nextElement ();
                    MQe.alias (key, aliasSection.getAscii (key).trim ());
                }

                sectionProcessed (SECTION_ALIAS);
            }
        } finally {
            MQeTrace.trace (null, (short) -25063, 65544L);
        }
    }

    /**
     * Process QueueManager section of input stream.
     * @param fields The fields extracted from the configuration file.
     */
    public static MQeQueueManager processQueueManager (MQeFields fields) throws Exception {
        MQeTrace.trace (null, (short) -25064, 65540L);
        try {

            MQeQueueManager qm = null;
            if (fields.contains (SECTION_QUEUEMANAGER)) {
                qm = (MQeQueueManager) MQe.loadObject (SECTION_QUEUEMANAGER);

                if (qm != null) {
                    // Activate the queue manager.
                    qm.activate (fields);
                    sectionProcessed (SECTION_QUEUEMANAGER);
                    sectionProcessed ("Registry");
                    sectionProcessed ("AppRunList");
                    sectionProcessed ("CloseAppRunList");

                    // Tell the queue manager not to restrict the number of transmission 
                    // threads for MQe.
                    new MQeAdministrator (qm).queueManagerSetMaximumTransmissionThreads (-1);
                }
            }

            return qm;
        } finally {
            MQeTrace.trace (null, (short) -25065, 65544L);
        }
    }

    /**
     * Process QueueManager section of input stream.
     * @param fields fields object containing data parsed from input stream.
     */
    public static MQeQueueManager processQueueManager (MQeFields fields, Hashtable env) throws Exception {
        MQeTrace.trace (null, (short) -25066, 65540L);
        try {
            return processQueueManager (fields);
        } finally {
            MQeTrace.trace (null, (short) -25067, 65544L);
        }
    }

    /**
     * Marks a top level section as processed.
     * @param section A value identifying a configuration file section.
     */
    public static void sectionProcessed (String section) {
        MQeTrace.trace (null, (short) -25068, 65540L);
        sectionsNotProcessed.removeElement (section);
        MQeTrace.trace (null, (short) -25069, 65544L);
    }

    /**
     * Utility function to check to see whether a queue_name represents
     * an existing queue within the queue manager.
     *
     * @param queueName The name of the queue to test.
     * @return <tt>true</tt> if the queue exists within the queue manager,
     * otherwise <tt>false</tt> is returned.
     */
    static boolean queueExists (String queueName) throws MQeException {
        MQeTrace.trace (null, (short) -25070, 65540L);
        try {
            MQeQueueManager qm = MQeQueueManager.getDefaultQueueManager ();
            MQeRegistry registry = qm.getRegistry ();
            String name = qm.getName () + registry.getSeparator () + queueName;
            MQeFields rf = registry.readFields ("Queue", name);
            boolean exists = (rf != null);
            MQeTrace.trace (null, (short) -25071, 2162688L, queueName, new Boolean (exists));

            return exists;
        } finally {
            MQeTrace.trace (null, (short) -25072, 65544L);
        }
    }

    /**
     * Empties a queue
     *
     * @param queueName Name of the queue to be emptied
     */
    static void emptyQueue (String queueName) throws Exception {
        MQeTrace.trace (null, (short) -25073, 65540L);
        try {
            MQeQueueManager qm = MQeQueueManager.getDefaultQueueManager ();
            MQeEnumeration enumeration = qm.browseMessages (null, queueName, null, null, true);
            while (enumeration.hasMoreElements ()) {
                qm.deleteMessage (null, queueName, (MQeFields) enumeration.nextElement ());
            }
        } finally {
            MQeTrace.trace (null, (short) -25074, 65544L);
        }
    }

    /**
     * Clean up the temporary queues at startup of the provider.
     * It will remove any queues from MQe with '<code>SYSTEM.JMS.TEMP</code>' as the start
     * of the queue name.
     *
     */
    static void cleanUpTemporaryQueues() throws Exception {
        MQeTrace.trace (null, (short) -25075, 65540L);
        try {
            MQeQueueManager qm = MQeQueueManager.getDefaultQueueManager ();
            MQeRegistry registry = qm.getRegistry ();
            String[] list = registry.list ("Queue");
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    // Each entry is of format <qmgr>+<queue>
                    StringTokenizer st = new StringTokenizer (list[i], "+");
                    if (st.countTokens () == 2) {
                        st.nextToken ();
                        String queue_name = st.nextToken ();
                        MQeTrace.trace (null, (short) -25076, 2162688L, queue_name);
                        if (queue_name.startsWith ("SYSTEM.JMS.TEMP")) {
                            MQeTrace.trace (null, (short) -25077, 2162688L, queue_name);
                            emptyQueue (queue_name);
                            MQeTransactionManagerUtils.deleteLocalQueueDef (queue_name);
                        }
                    } else {
                        // this shouldn't happen, but just in case...
                        MQeTrace.trace (null, (short) -25078, 65540L, list[i]);
                    }
                } // end for
            } else {
                MQeTrace.trace (null, (short) -25079, 65540L);
            }
        } finally {
            MQeTrace.trace (null, (short) -25080, 65544L);
        }
    }
}

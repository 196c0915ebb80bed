package com.ibm.mqe.jms;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransactionException;
import com.ibm.mqe.transaction.MQeTransactionManager;

import java.io.FileNotFoundException;
import java.net.URL;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Implementation of a ConnectionFactory.
 * 
 */
public class MQeConnectionFactory implements ConnectionFactory
{
        // Version information
        public static short[] version = { 2, 0, 2, 16 };

        /**
         * Stored and returned only. It is not passed to connections created here.
         */
        private String clientId = null; // optional clientId

        String iniFileName = null; // the name of the ini file for the 
                                   // QM

        private URL iniFileURL = null; // the URL of the ini file for the QM

        /**
         * Shared by all factory instances. It counts connections acquired through getQueueManager
         * and not yet released.
         */
        private static int connections = 0; // the number of open connections

        private static MQeQueueManager queueManager = null; // the queueManager used

        private static MQeJMSQueueManager jmsQM = null; // the MQe JMS QM created to run this application

        // lock for synchronization and queue manager assignment (instance needs to be synchronized)
        private static Object staticLock = MQeConnectionFactory.mqeConnectionFactoryClass == null ? 
                        (mqeConnectionFactoryClass = loadClass("com.ibm.mqe.jms.MQeConnectionFactory"))
                        : MQeConnectionFactory.mqeConnectionFactoryClass;
        
        // some attributes may be set in the InitialContext 
        // these are not used by the MQe JMS implementation
        
        // just a description for this CF
        private String description = null; // this may be set in the InitialContext (provides no function in the QMgr)

        // number of message (to kept) before the client acknowledges DUPS_OK
        static final int DUPS_OK_DEFAULT = 10;

        /**
         * Always at least 1, because setDUPSOKCount rejects values of zero or less.
         */
        private int                 DUPS_OK_count = DUPS_OK_DEFAULT;

        // run the QM silently
        private boolean             supressQMoutput = true;  // don't report QM errors
        
        // the queue manager expected to be used (retrieved during startup: for consistency)
        private static String     expectedQMgrName = null;
                
        // wait for MQe to stop for this long after the last connection is closed
        // set to 0 for no wait
        static final int DEFAULT_SHUTDOWN_DELAY = 500;

        private int                 shutdownDelay = DEFAULT_SHUTDOWN_DELAY;

        // SQL selectors are available when this matching class can be loaded
        private static final String SQL_CLASS_NAME = "com.ibm.mqe.disthubmqe.impl.matching.MatchingContext";
        
        /**
         * Assigned only by the static initializer below.
         */
        private static boolean      useSQLSelectors = false; // default when JMAPI not present
        
        /**
         * Runs once at class load. SQL selectors are enabled only if the matching class is on the
         * classpath at that moment.
         */
        static
        {
            try
            {
                Class.forName(SQL_CLASS_NAME);
                useSQLSelectors = true;
                MQeTrace.trace(null, (short) -6501, 2162688L);
            }
            catch (ClassNotFoundException e)
            {
                useSQLSelectors = false;
                MQeTrace.trace(null, (short) -6502, 2162688L);
            }
        }
        
        // Authentication class may be set in the initial context
        static final String DEFAULT_AUTH_CLASS = "com.ibm.mqe.jms.MQeJMSSimpleAuthenticator";
        
        private String              authClass = DEFAULT_AUTH_CLASS;

        // transaction manager, activated with the first connection
        private static MQeTransactionManager manager = null;

        // JMSX properties can be turned on or off.
        private static boolean enableJMSX = false;
        
        static Class mqeConnectionFactoryClass;

        /**
         * Default constructor.
         */
        public MQeConnectionFactory()
        {
                MQeTrace.trace(null, (short) -6503, 2162688L);
        }

        /**
         * Parameterized constructor for convenience.
         */
        public MQeConnectionFactory(String iniFile)
        {
                MQeTrace.trace(null, (short) -6504, 2162688L, iniFile);
                setIniFileName(iniFile);
        }

        public MQeConnectionFactory(URL url)
        {
                MQeTrace.trace(null, (short) -6505, 2162688L, url);
                setIniFileURL(url);
        }

        /**
         * Create new Connection using default login
         * 
         * @return the connection
         * @exception JMSException General exception if creation fails
         */
        public javax.jms.Connection createConnection() throws JMSException
        {
                MQeTrace.trace(this, (short) -6506, 1114116L);
                try
                {
                        // The no-argument form succeeds only if the configured authenticator
                        // accepts these fixed credentials.
                        return createConnection("default", "default");
                }
                finally
                {
                        MQeTrace.trace(this, (short) -6507, 1114120L);
                }
        }

        /**
         * Create new connection using supplied username and password
         * as identification
         * 
         * @param name identifier, identifies user
         * @param password password, validates user
         * 
         * @return the connection
         * @exception JMSException potentially if illegal name/password is used
         */
        public javax.jms.Connection createConnection(String name, String password) throws JMSException
        {
                MQeTrace.trace(this, (short) -6508, 1114116L);
                try
                {
                        // first check the userId and password 
                        authenticateConnection(name, password);
                        // get the Queue manager
                        MQeQueueManager queueManager = startConnection();
                        // and return a connection
                        return new MQeConnection(this, queueManager, name);
                }
                finally
                {
                        MQeTrace.trace(this, (short) -6509, 1114120L);
                }
        }

        /**
         * Acquires the queue manager for a new connection and checks that the
         * default queue manager is the one expected.
         * 
         * @throws JMSException If no queue manager is available or it is not the expected one
         */
        protected MQeQueueManager startConnection() throws JMSException
        {
                MQeTrace.trace(this, (short) -6510, 65540L);
                try
                {
                        MQeQueueManager queueManager = getQueueManager();
                        // This checks the process-wide default queue manager, not only the value
                        // returned above.
                        if (MQeQueueManager.getDefaultQueueManager() == null)
                        {
                                JMSException ex = new JMSException("no queue manager available to create a connection");
                                MQeTrace.trace(this, (short) -6511, 98304L, ex);
                                throw ex;
                        }
                        // expectedQMgrName is recorded by getQueueManager when the count was zero.
                        // A later connection must find the same default queue manager.
                        if (expectedQMgrName != null)
                        {
                                String name = null;
                                try
                                {
                                        // If getName throws, name stays null, the comparison below
                                        // fails and the message reports "null".
                                        name = MQeQueueManager.getDefaultQueueManager().getName();
                                }
                                catch (Exception e)
                                {}
                                if (!expectedQMgrName.equals(name))
                                {
                                        JMSException ex = new JMSException("unexpected queue manager (expected "
                                                        + expectedQMgrName + " but found " + name + ")");
                                        MQeTrace.trace(this, (short) -6512, 98304L, ex);
                                        throw ex;
                                }
                        }
                        else
                        {
                                MQeTrace.trace(this, (short) -6513, 65538L);
                        }
                        return queueManager;
                }
                finally
                {
                        MQeTrace.trace(this, (short) -6514, 65544L);
                }
        }

        
        /**
         * Checks the provided username and password against the connection factory's authenticator
         * 
         * @throws JMSException If the authentication fails
         */
        protected void authenticateConnection(String user, String password) throws JMSException
        {
                MQeTrace.trace(this, (short) -6515, 65540L);
                JMSException ex = null;
              
                try
                {
                        // check that the userId and password were provided (may be empty, just not null)
                        if ((user == null) || (password == null))
                        {
                                ex = new JMSSecurityException("invalid username/password");
                                MQeTrace.trace(this, (short) -6516, 98304L, ex);
                                throw ex;
                        }
                        // load and instantiate the authentication class
                        MQeJMSAuthenticator authenticator = null;
                        
                        try
                        {
                                // A new authenticator is instantiated for every connection. The
                                // class needs a public no-argument constructor and must implement
                                // MQeJMSAuthenticator. A failed cast is caught below like any
                                // other load failure.
                                authenticator = (MQeJMSAuthenticator)Class.forName(authClass).newInstance();
                        }
                        catch (Exception e)
                        {
                                ex = new JMSException("failed to load authenticator class: " + authClass);
                                MQeTrace.trace(this, (short) -6517, 98304L, ex, e);
                                ex.setLinkedException(e);
                                throw ex;
                        }
                        // check if the username/password is authenticated
                        if (!authenticator.isAuthenticated(user, password))
                        {
                                ex = new JMSSecurityException("invalid username/password");
                                MQeTrace.trace(this, (short) -6519, 98304L, ex);
                                throw ex;
                        }
                        else
                        {
                                MQeTrace.trace(this, (short) -6518, 3211264L, user);
                        }
                }
                finally
                {
                        MQeTrace.trace(this, (short) -6520, 65544L);
                }
        }

        /**
         * Called when a Connection is closed. Allows Factory to clean up.
         */
        void connectionClosed() throws Exception
        {
                MQeTrace.trace(this, (short) -6521, 65540L);
                releaseQueueManager();
                MQeTrace.trace(this, (short) -6522, 65544L);
        }

        /**
         * Called when a connection is opened; starts the queue manager for the first connection
         * and counts the connection.
         */
        MQeQueueManager getQueueManager() throws JMSException
        {
                MQeTrace.trace(this, (short) -6523, 65540L);
                // Connections are counted in a static field, so every factory instance shares one
                // queue manager. Holding the class-wide lock makes starting it on the first
                // connection and counting atomic with respect to releaseQueueManager.
                synchronized (staticLock)
                {
                    // if this is the first connection. 
                    // Base everything around that.
                    if (connections == 0)
                    {
                        // Runs only when the shared count is zero. The name, transaction manager
                        // and temporary-queue clean-up that follow belong to this start-up and are
                        // skipped for every later connection.
                        queueManager = startQueueManager();
                        
                        try
                        {
                            // A failure here ends start-up before the transaction manager is
                            // activated and before the connection is counted.
                            expectedQMgrName = MQeQueueManager.getDefaultQueueManager().getName();
                        }
                        catch (Exception ex)
                        {
                            JMSException jms = new JMSException("failed to retrieve the queue manager name");
                            MQeTrace.trace(this, (short) -6524, 98304L, jms, ex);
                            jms.setLinkedException(ex);
                            throw jms;
                        }  
                        
                        MQeTrace.trace(this, (short) -6525, 2162688L); 
                        
                        try
                        {
                            manager = MQeTransactionManager.getDefaultTransactionManager();
                            manager.activate(); 
                        }
                        catch (MQeTransactionException e)
                        {
                            JMSException ex = new JMSException("Error starting transaction manager");
                            MQeTrace.trace(this, (short) -6526, 98304L, ex, e);
                            ex.setLinkedException(e);
                            throw ex;
                        }

                        try
                        {
                            // cleanup any dangling temporary queues using the queue manger that we are creating
                            MQeJMSQueueManagerUtils.cleanUpTemporaryQueues();
                        }
                        catch (Exception e)
                        {
                            JMSException ex = new JMSException("Error removing temporary queues");
                            MQeTrace.trace(this, (short) -6527, 98304L, ex, e);
                            ex.setLinkedException(e);
                            throw ex;
                        }
                    }
                    // count the connection only if a queue manager is available
                    if (queueManager != null)
                    {
                            // The count rises only after every start-up step has succeeded. An
                            // exception thrown above leaves it unchanged.
                            connections++;
                    }

                    MQeTrace.trace(this, (short) -6528, 65544L);
                        return queueManager;
                }
        }

        /**
         * 
         * release a queue manager 
         */
        void releaseQueueManager() throws Exception
        {
                MQeTrace.trace(this, (short) -6529, 65540L);
                // Decrementing and stopping under the same lock as getQueueManager means a
                // connection opened elsewhere cannot see a zero count while the queue manager is
                // still being stopped.
                synchronized (staticLock)
                {
                    // Extra calls when the count is already zero do nothing, so the count never
                    // goes negative.
                    if (connections > 0)
                    {
                        // if this is the last connection
                        // stop the queue manager
                        // take the lock so that we do not create this until the QM is stopped
                        // i.e. Connection closed here and a new connection opened elsewhere after decrement
                        // but before this method completes
                        connections--;
                        if (connections == 0)
                        {
                            try
                            {
                                // A failure to close the transaction manager is only traced, so
                                // the queue manager is still stopped and the shared state is still
                                // reset.
                                manager.close();
                            }
                            catch (com.ibm.mqe.transaction.MQeTransactionException e)
                            {
                                MQeTrace.trace(this, (short) -6530, 65538L,  e, e.getLinkedException());
                            }

                            stopQueueManager();
                            queueManager = null;
                            // Cleared so that the next first connection records the name of
                            // whatever queue manager it starts.
                            expectedQMgrName = null;
                        }
                    }
                }
                MQeTrace.trace(this, (short) -6531, 65544L);
        }

        /**
         * Called when a connection is initially created.
         * This method will perform the initialization needed to start the MQe
         * Queue manager and ensure its availability for the duration of
         * the connection.
         */
        public MQeQueueManager startQueueManager()
                throws JMSException
        {
                MQeTrace.trace(this, (short) -6532, 65540L);
                Exception ex = null;
  
                MQeQueueManager qmgr = null;
                
                // there may be a standard MQe queue manager 
                if (MQeQueueManager.getDefaultQueueManager() != null)
                {
                    // use this default queue manager
                    MQeTrace.trace(this, (short) -6533, 2162688L); 
                    qmgr = MQeQueueManager.getDefaultQueueManager();
                }
                // there is no WMQe default queue manager (but is there one specified?
                else if ((iniFileURL != null) || (iniFileName != null))
                {
                    // start a new JMS MQe queue manager
                    MQeTrace.trace(this, (short) -6534, 2162688L);
                
                    try 
                    {
                            // create and start the queue manager
                            if (iniFileURL != null)
                            {
                                jmsQM = new MQeJMSQueueManager(iniFileURL, supressQMoutput);
                            }
                            else
                            {
                                jmsQM = new MQeJMSQueueManager(iniFileName, supressQMoutput);
                            }
                    }
                    // handle the acceptable exception for a missing ini file
                    catch (java.io.FileNotFoundException e)
                    {
                            // This catch must come before the general Exception catch, because
                            // Java rejects a subclass catch placed after its superclass. It gives
                            // a message naming the missing file.
                            String detail;

                            if (iniFileURL != null) 
                            {
                                    detail = "not found at "  + iniFileURL.toExternalForm();
                            }
                            else
                            {
                                    detail = iniFileName + " not found";
                            }
                            JMSException jms =
                                    new JMSException("Cannot start a queue manager for JMS: .ini file " + detail);
                            MQeTrace.trace(this, (short) -6535, 98304L, jms, e);
                            jms.setLinkedException(e);
                            throw jms;
                    }
                    // handle all other (and unexpected) exceptions.
                    catch (Exception e)
                    {
                            JMSException jms = 
                                    new JMSException("Cannot start a queue manager for JMS");
                            MQeTrace.trace(this, (short) -6536, 98304L, jms, e);
                            jms.setLinkedException(e);
                            throw jms;
                    }
          
                    // The started queue manager is read from MQeJMSQueueManager's static field
                    // rather than from jmsQM.
                    qmgr = MQeJMSQueueManager.queueManager;
                }
                // There is no default queue manager and no ini file defined.
                else
                {
                    ex = new JMSException("Cannot start a queue manager for JMS: iniFile name is null");
                    MQeTrace.trace(this, (short) -6537, 98304L, ex);
                    throw (JMSException)ex;
                }
                
                MQeTrace.trace(this, (short) -6538, 65544L);
                return qmgr;
        }

        /**
         * Called when all connections are closed.
         * This method will terminate the MQe
         * Queue manager and ensure job tidy
         */
        public void stopQueueManager()
                throws Exception
        {
                MQeTrace.trace(this, (short) -6539, 65540L);
                // Only a queue manager that startQueueManager created through MQeJMSQueueManager
                // is closed. A default queue manager that already existed is used but never
                // stopped here.
                if (jmsQM != null)
                {
                        MQeTrace.trace(this, (short) -6540, 2162688L);
                        jmsQM.close();
                        jmsQM = null;
                }
                MQeTrace.trace(this, (short) -6541, 65544L);
        }

        /**
         * Set Client ID
         *
         * @param value the Client ID
         */
        public final void setClientID(String value)
        {
                MQeTrace.trace(this, (short) -6542, 3211264L, value);
                this.clientId = value;
        }

        /**
         * Get Client ID
         *
         * @return the Client ID
         */
        public final String getClientID()
        {
                MQeTrace.trace(this, (short) -6543, 3211264L, clientId);
                return this.clientId;
        }

        /**
         * Set the Name of the .ini file for the Queue manager
         *
         * @param value - name of the .ini file
         */
        public final synchronized void setIniFileName(String value)
        {
                MQeTrace.trace(this, (short) -6544, 3211264L, value);
                this.iniFileName = value;
        }

    /** Get the name of the .ini file for the Queue manager
     *
     * @return - name of the .ini file
     */
    public final String getIniFileName()
    {
            MQeTrace.trace(this, (short) -6545, 3211264L, iniFileName);
            return this.iniFileName;
    }

        /**
         * Set the URL of the .ini file for the Queue manager
         *
         * @param url - URL of the .ini file
         */
        public final synchronized void setIniFileURL(URL url)
        {
                MQeTrace.trace(this, (short) -6546, 3211264L, url);
                this.iniFileURL = url;
        }

    /** Get the URL of the .ini file for the Queue manager
     *
     * @return - URL of the .ini file
     */
    public final URL getIniFileURL()
    {
            MQeTrace.trace(this, (short) -6547, 3211264L, iniFileURL);
            return this.iniFileURL;
    }

    /** Set the Description
     *
     * @param value - of the connection factory instance 
     */
    public final void setDescription(String value)
    {
            MQeTrace.trace(this, (short) -6548, 3211264L, value);
            this.description = value;
    }

    /** Get the Description
     *
     * @return - of the connection factory instance 
     */
    public final String getDescription()
    {
            MQeTrace.trace(this, (short) -6549, 3211264L, description);
            return this.description;
    }

    /** Set the DUPS_OK message count 
     * 
     *  @param count number of messages received before calling Acknowledge
     */
    public final void setDUPSOKCount(int count) throws JMSException
    {
            MQeTrace.trace(this, (short) -6550, 3211264L, new Integer(count));
            // Zero and negative counts throw, and the previous count is kept.
            if (count > 0)
            {
                DUPS_OK_count = count;
            }
            else
            { 
                JMSException ex = new JMSException("invalid DUPS_OK count"); 
                MQeTrace.trace(this, (short) -6551, 98304L, ex);
                throw ex;
            }
    }

    /** Get the DUPS_OK message count 
     * 
     * @return number of messages received before calling Acknowledge
     */
    public final int getDUPSOKCount()
    {
            MQeTrace.trace(this, (short) -6552, 3211264L, new Integer(DUPS_OK_count));
            return DUPS_OK_count;
    }

    /** Set the supressQMoutput flag
     *
     * @param value - of the  flag
     */
    public void setVerboseStartup(boolean value)
    {
        // The flag is read only when a JMS queue manager is constructed. Changing it while the
        // queue manager runs has no effect until the next start.
        supressQMoutput = !value;
    }

    /** Get the supressQMoutput flag
     *
     * @return - of the flag
     */
    public boolean getVerboseStartup()
    {
            return !supressQMoutput;
    }


    /**
     * set the time delay before stopping MQe after the final connection is closed
     */
    public final void setShutdownDelay(int delay)
    {
        // Negative delays are clamped to 0. For example, -100 is stored as 0.
        if (delay < 0)
        {
            shutdownDelay = 0; 
        }
        else
        {
            shutdownDelay = delay;
        }
    }
    
    /**
     * retrieve the time delay before stopping MQe after the final connection is closed
     */
    public final int getShutdownDelay()
    {
        return shutdownDelay;
    }
    
    
    // indicate whether MQeJMAPI is present to allow JMS SQL
    public static final boolean isSQLAllowed()
    {
        return useSQLSelectors;
    }
    
    /** Set the MQeJMSAuthenticator class name
     *
     * @param value - name of the authenticator class
     */
    public final void setAuthenticatorClass(String value)
    {
        authClass = value;
    }

    /** Get the MQeJMSAuthenticator class name
     *
     */
    public final String getAuthenticatorClass()
    {
        return authClass;
    }
    
    /**
     * Enables or disables the JMSXAppID and JMSXUserID properties.
     * 
     * @param flag  true, JMSX properties will be enabled
     */

    public final void setJMSXEnabled(boolean flag)
    {
        // The flag is static, so setting it on any instance changes every factory and the JMSX
        // names reported by MQeConnectionMetaData.
        enableJMSX = flag;
    }

    /** 
     * Query if the JMSX appId and user id flags are set
     *
     * @return true if the JMSX properties are enabled
     */
    public static final boolean getJMSXEnabled()
    {
        return enableJMSX;
    }
    
    /**
     * ToString method to allow an outside view of the instance variables
     */
    public String toString()
    {
            StringBuffer buf = new StringBuffer();
            
            buf.append("Class        : " + getClass().getName() + "\n");
            buf.append("Description  : " + getDescription() + "\n");
            buf.append("iniFileName  : " + getIniFileName() + "\n");
            buf.append("iniFile URL  : " + getIniFileURL() + "\n");
            buf.append("clientID     : " + getClientID() + "\n");
            buf.append("useSQL       : " + isSQLAllowed()  + "\n");
            buf.append("DUPS_OK count: " + getDUPSOKCount() + "\n");
            buf.append("authenticator: " + getAuthenticatorClass() + "\n");
            // Reports the static count shared by all factory instances, not connections from this
            // instance alone.
            buf.append("connections  : " + connections + "\n");
            
            return buf.toString();
    }
    
    /**
     * Turns the checked ClassNotFoundException into an error, because a static field initializer
     * cannot throw a checked exception.
     */
    static Class loadClass(String className) 
    {
        try 
        {
            return Class.forName(className);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new NoClassDefFoundError(e.getMessage()); 
        }
    }
    
}

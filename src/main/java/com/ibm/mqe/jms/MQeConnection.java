package com.ibm.mqe.jms;

import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A JMS connection to an MQ Everyplace queue manager.
 * <p>
 * A newly created connection is in the <code>STOPPED</code> state. It
 * becomes <code>STARTED</code> through {@link #start()}, returns to
 * <code>STOPPED</code> through {@link #stop()}, and is <code>CLOSED</code>
 * by {@link #close()}.
 *
 * @see           MQeSession
 * @see           MQeConnectionFactory
 */
public class MQeConnection
  implements Connection {
  /** MQ Everyplace Source Module version number */
  public    static    short[] version = new short[] {2,0,2,16};

  /**
   * Stays null until setClientID succeeds, and is never changed after that.
   */
  private   String    clientId         = null;

    /**
     * user name
     *
     */
  private String                  userName = null;

  /**
   * the exception listener for the connection
   *
   */
  private ExceptionListener listener = null;

  /**
   * boolean to identify whether the client id has been fixed
   *
   */
  private boolean                 clientIdFixed     = false;
  
  /**
   * the connection factory from which this connection was created
   *
   */
  private MQeConnectionFactory  factory            = null;
  
  /**
   * the queue manager for this connection
   *
   */
  private MQeQueueManager queueManager = null;
  
  /**
   * the queue sessions for the connection
   *
   */
  private Vector            sessions         = new Vector();

  /**
   * values for status variables
   *
   */
  private static final int STOPPED = 1;
  /**
   * State moves STOPPED to STARTED and back through start and stop. CLOSED is final: every public
   * method except close and the two connection consumer methods throws IllegalStateException once
   * it is reached.
   */
  private static final int STARTED = 2;
  private static final int CLOSED  = 3;

  /**
   * the state of the connection
   *
   */
  private int state  = STOPPED;
  
  /**
   * the temporary destinations
   *
   */
  private Vector            temporaryDestinations = new Vector();
  
/**
 * This constructor is a non-arg constructor used internally.
 *
 */
MQeConnection()
{
  // This constructor leaves the factory, queue manager and user name null.
  MQeTrace.trace(this, (short) -6421, 65540L);
  MQeTrace.trace(this, (short) -6422, 65544L);
}

/**
 * This constructor is an internal constructor for creating a connection.
 * <p>
 * This method is used internally by the
 * <code>MQeConnectionFactory</code> to create a new connection. If the
 * <code>factory</code> defines a client identifier, it is set on the
 * connection.
 *
 * @param                         factory MQeConnectionFactory - in, required
 *                                the connection factory used to configure 
 *                                and manage this connection
 * @param                         queueManager MQeQueueManager - in, required
 *                                the queue manager to be used for this connection
 * @param                         userName String - in, required
 *                                the user name for the connection
 *
 */
  MQeConnection(MQeConnectionFactory factory,
                MQeQueueManager queueManager,
                String userName) {

    MQeTrace.trace(this, (short) -6423, 65540L);
    try {
      this.factory = factory;
      this.queueManager = queueManager;
      this.userName = userName;
      
      // set client id if it is defined
      String s = this.factory.getClientID();
      // Only a non-null factory client ID is applied. setClientID would reject null.
      if (s != null) {
        try {
          // clientIdFixed is still false and clientId still null here. If this call throws anyway,
          // the error is only traced and the connection is created without a client ID.
          setClientID(s);
        }
        catch(JMSException e) {
          MQeTrace.trace(this, (short) -6424, 98304L, e);
        }
      }
    }
    finally {
      MQeTrace.trace(this, (short) -6425, 65544L);
    }
  } // constructor

 /**
  * This method gets the client identifier for this connection.
  * <p>
  * If a client identifier has been set for the connection, this method
  * returns it. Otherwise, it returns <b>null</b>.
  *
  * @exception                     JMSException - if the connection is closed
  *
  */
  public String getClientID()
  throws JMSException {

    if (state == CLOSED) {
      JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot create session");
      MQeTrace.trace(this, (short) -6426, 98304L);
      throw t;
    }
    // Returns null when no client ID has been set. Reading the client ID does not fix it.
    MQeTrace.trace(this, (short) -6427, 1114120L, clientId);
    return clientId;

  }
  
 /**
  * This method sets the client identifier for the connection.
  * <p>
  * This method must be called before the connection is used, for example
  * before creating a session. This method may be called only one time and
  * the clientID must not be null.
  * @param                       clientID - the unique client identifier
  */

public void setClientID(String clientID)
throws JMSException {

  MQeTrace.trace(this, (short) -6428, 1114116L);
  try {
    if (state == CLOSED) {
      JMSException e = new javax.jms.IllegalStateException("Connection is closed, cannot set clientID");
      MQeTrace.trace(this, (short) -6429, 98304L, e);
      throw e;
    }

    // This check comes first, so once the connection has been used even a null argument gives
    // IllegalStateException rather than InvalidClientIDException.
    if (clientIdFixed) {
      JMSException e = new javax.jms.IllegalStateException("can't set clientID after connection has been used");
      MQeTrace.trace(this, (short) -6429, 98304L, e);
      throw e;
    }

    if (clientID == null) {
      JMSException e = new InvalidClientIDException("setClientID(null) is not allowed");
      MQeTrace.trace(this, (short) -6430, 98304L, e);
      throw e;
    }
    
    // A second call is rejected even before the connection is used, so the client ID can be set at
    // most once.
    if (this.clientId != null) {
      JMSException e = new javax.jms.IllegalStateException("Resetting the clientID is not allowed");
      MQeTrace.trace(this, (short) -6431, 98304L, e, clientID);
      throw e;
    }
    
    this.clientId = clientID;

    MQeTrace.trace(this, (short) -6432, 1114120L, clientID);
  }
  finally {
    MQeTrace.trace(this, (short) -6433, 1114120L);
  }
}

 /**
  * Gets the meta data for this connection.
  *
  * @return                        ConnectionMetaData - meta data for this connection
  * @exception                     JMSException - if the connection is closed
  *
  */
  public ConnectionMetaData getMetaData()
  throws JMSException {
  
    if (state == CLOSED) {
      JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot get metadata");
      MQeTrace.trace(this, (short) -6434, 98304L);
      throw t;
    }
    // Each call returns a new metadata object.
    MQeTrace.trace(this, (short) -6435, 3211264L);
    return new MQeConnectionMetaData();
  }

 /**
  * Sets an exception listener for this connection.
  * <p>
  * The listener is called by {@link #reportException(JMSException)}.
  * Setting the listener marks the connection as used, so the clientID
  * can no longer be set.
  *
  * @param                         listener ExceptionListener - in, required
  *                                exception listener for this connection
  *
  * @exception                     JMSException - if the connection is closed
  *
  */
  public void setExceptionListener(ExceptionListener listener)
  throws JMSException {

    MQeTrace.trace(this, (short) -6436, 1114116L);
    try {
      if (state == CLOSED) {
        JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot set ExceptionListener");
        MQeTrace.trace(this, (short) -6437, 98304L);
        throw t;
      }

      this.listener = listener;
      // Setting a listener, even a null one, counts as use and locks the client ID.
      fixClientId();
    }
    finally {
      MQeTrace.trace(this, (short) -6438, 1114120L);
    }
  }

 /**
  * Gets the exception listener for this connection.
  *
  * @return                        ExceptionListener - the exception listener for this connection
  * @exception                     JMSException - if the connection is closed
  *
  */
  public ExceptionListener getExceptionListener()
  throws JMSException {
    MQeTrace.trace(this, (short) -6439, 1114116L);
    try {
      if (state == CLOSED) {
        JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot get ExceptionListener");
        MQeTrace.trace(this, (short) -6440, 98304L);
        throw t;
      }
      return listener;
    }
    finally {
      MQeTrace.trace(this, (short) -6441, 1114120L);
    }
  }

  /**
   * Starts (or restarts) delivery of incoming messages for this
   * connection.
   * <p>
   * Each of the sessions of the connection is started, one after another.
   * <p>If the <code>start</code> method is called while the
   * connection is in a started state, the method does nothing.
   *
   * @exception                     JMSException - if the connection is closed
   *                                or a session fails to start
   *
   * @see                           MQeConnection#stop
   */
  public synchronized void start()
  throws JMSException {

    MQeTrace.trace(this, (short) -6442, 1114116L);
    try {
      if (state == CLOSED) {
        JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot start it");
        MQeTrace.trace(this, (short) -6443, 98304L, t);
        throw t;
      }
      if (state == STOPPED) {
        int n = sessions.size();
        MQeTrace.trace(this, (short) -6444, 3211264L, new Integer(n));
        // Sessions are started before the state changes. If one throws, the state stays STOPPED
        // while the earlier sessions are already started, and a later start calls start on all
        // sessions again.
        for(int i = 0; i < n; i++) ((MQeSession)sessions.elementAt(i)).start();
        // Starting fixes the client ID even when there are no sessions.
        fixClientId();
        state = STARTED;
        MQeTrace.trace(this, (short) -6445, 3211264L);
      }
      else {
        MQeTrace.trace(this, (short) -6446, 3211264L);
      }
    }
    finally {
      MQeTrace.trace(this, (short) -6447, 1114120L);
    }
  }

 /**
  * This method stops message delivery for the connection.
  * <p>
  * Each of the sessions of the connection is stopped, one after another,
  * and the connection state changes to STOPPED. If the connection is not
  * started, the method does nothing.
  * <p>
  * To restart message deliveries, use {@link MQeConnection#start()}
  *
  * @exception                     JMSException - if the connection is closed
  *                                or a session fails to stop
  *
  * @see                           MQeConnection#start
  */
  public synchronized void stop()
  throws JMSException {
   
    MQeTrace.trace(this, (short) -6448, 1114116L);
    try {
      if (state == CLOSED) {
        JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot stop it");
        MQeTrace.trace(this, (short) -6449, 98304L, t);
        throw t;
      }

      if (state == STARTED) {
        int n = sessions.size();
        MQeTrace.trace(this, (short) -6450, 3211264L, new Integer(n));
        // If a session throws, the state stays STARTED and a later stop stops all sessions again.
        // Stopping never unfixes the client ID.
        for(int i = 0; i < n; i++) ((MQeSession)sessions.elementAt(i)).stop();
        state = STOPPED;
        MQeTrace.trace(this, (short) -6451, 3211264L);
      }
      else {
        MQeTrace.trace(this, (short) -6452, 3211264L);
      }
    }
    finally {
      MQeTrace.trace(this, (short) -6453, 1114120L);
    }
  }

 /**
  * This method closes the connection and associated sessions.
  * <p>
  * All sessions are closed, remaining temporary queues are deleted, the
  * factory's shutdown delay is waited and the factory is told that the
  * connection has closed. Closing a closed connection is valid and does
  * nothing.
  *
  * @exception                     JMSException - when JMS fails to close the connection
  *                                because of some internal error
  *
  * @see                           MQeSession#close
  */
  public synchronized void close()
  throws JMSException {

    MQeTrace.trace(this, (short) -6454, 1114116L);
    try {
      if (state != CLOSED) {
  
        // close sessions
        int n = sessions.size();
        MQeTrace.trace(this, (short) -6455, 3211264L, new Integer(n));
        // The session count is read once before the loop. The list is replaced with an empty one
        // below, whatever the sessions do during their own close.
        for(int i = 0; i < n; i++) ((MQeSession)sessions.elementAt(i)).close(false);


        // be aware of existing undeleted temporary queue reference
        // close them all down

        for(int i = temporaryDestinations.size() - 1; i >= 0; i--) {
          Object o = temporaryDestinations.elementAt(i);
          if (o instanceof MQeTemporaryQueue) {
            ((MQeTemporaryQueue) o).delete(false);
          }

        }
        // reset session list
        sessions = new Vector();

        // Waits the factory's shutdown delay before notifying the factory. A negative delay makes
        // Thread.sleep throw IllegalArgumentException, and an interrupt throws
        // InterruptedException. Both are wrapped by the catch below, and the state then stays
        // unchanged.
        Thread.sleep(factory.getShutdownDelay());

        // Runs only on the first successful close, because state is set to CLOSED only after this
        // call. If any earlier step throws, the connection is not CLOSED and a later close repeats
        // every step, including closing the sessions again.
        factory.connectionClosed();

        state = CLOSED;
        MQeTrace.trace(this, (short) -6456, 3211264L);
      }
      else {
        MQeTrace.trace(this, (short) -6457, 3211264L);
      }
    }
    // any failure while closing is reported as a JMSException
    catch(Exception e) {
      JMSException t = new JMSException("error releasing the MQe queue manager");
      MQeTrace.trace(this, (short) -6458, 98304L, t, e);
      t.setLinkedException(e);
      throw t;
    }
    finally {
      MQeTrace.trace(this, (short) -6459, 1114120L);
    }
  }

 /**
  * This method creates a {@link Session} that is associated with this connection.
  *
  * @param                         transacted boolean - in, required
  *                                <code>true</code> if the session is transacted, and
  *                                <code>false</code> if it is not transacted
  *
  * @param                         acknowledgeMode int - in, required
  *                                acknowledge mode of the session
  *
  * @return                        Session - a newly created session
  *
  * @exception                     JMSException - if the connection is closed or
  *                                the session cannot be created
  *
  */
  public synchronized Session createSession(boolean transacted, int acknowledgeMode)
  throws JMSException {

    MQeTrace.trace(this, (short) -6460, 1114116L);
    try {
      // The closed check runs before any session is built, so a closed connection never gains a
      // session.
      assertSessionCreateOK();
      MQeSession session = new MQeSession(this, transacted, acknowledgeMode);
      addSession(session);
      // The client ID is fixed only after the session is built and added. If the MQeSession
      // constructor throws, the client ID can still be set.
      fixClientId();
      MQeTrace.trace(this, (short) -6461, 2162688L);
      return session;
    }
    finally {
      MQeTrace.trace(this, (short) -6462, 1114120L);
    }
  }
  
  /**
   * Throws an <code>IllegalStateException</code> if the connection is closed.
   */
  protected void assertSessionCreateOK() throws JMSException {
      if (isClosed()) {
        JMSException t = new javax.jms.IllegalStateException("Connection is closed, cannot create session");
        MQeTrace.trace(this, (short) -6463, 98304L);
        throw t;
      }
  }
  
 /**
  * This method is not supported in MQe.
  *<p>
  * Note: This method always throws a <code>IllegalStateException</code>.
  *
  * @param                         destination Destination - in, required
  *                                the destination to access
  *
  * @param                         messageSelector String - in, required
  *                                the message selector - ignored in MQe
  *
  * @param                         serverSessionPool ServerSessionPool - in, required
  *                                the server session pool - ignored in MQe
  *                                and can be null
  *
  * @param                         maxMessages int - in, required
  *                                the maximum number of messages that can be assigned
  *                                to a server session at one time - ignored in MQe
  *
  * @return                        this method always throws a
  *                                <code>IllegalStateException</code>
  *
  * @exception                     JMSException - always thrown as an <code>IllegalStateException</code>
  */
  public ConnectionConsumer createConnectionConsumer(Destination destination, 
                                                      String messageSelector, 
                                                      ServerSessionPool serverSessionPool, 
                                                      int maxMessages)
  throws JMSException {

    // This always throws, even on a closed connection, and never looks at its arguments.
    JMSException t = new javax.jms.IllegalStateException("MQeQueueConnection.createConnectionConsumer() Not supported");
    MQeTrace.trace(this, (short) -6464, 98304L);
    throw t;
  }
  
 /**
  * This method is not supported in MQe.
  *<p>
  * Note: This method always throws a <code>IllegalStateException</code>.
  *
  * @param                         topic Topic - in, required
  *                                the topic to access
  *
  * @param                         subscriptionName String - in, required
  *                                the durable subscription name - ignored in MQe
  *
  * @param                         messageSelector String - in, required
  *                                the message selector - ignored in MQe
  *
  * @param                         serverSessionPool ServerSessionPool - in, required
  *                                the server session pool - ignored in MQe
  *                                and can be null
  *
  * @param                         maxMessages int - in, required
  *                                the maximum number of messages that can be assigned
  *                                to a server session at one time - ignored in MQe
  *
  * @return                        this method always throws a
  *                                <code>IllegalStateException</code>
  *
  * @exception                     JMSException - always thrown as an <code>IllegalStateException</code>
  */
  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, 
                                                             String subscriptionName, 
                                                             String messageSelector, 
                                                             ServerSessionPool serverSessionPool, 
                                                             int maxMessages)
  throws JMSException {

    // As with createConnectionConsumer, every argument is ignored and the connection state is not
    // checked.
    JMSException t = new javax.jms.IllegalStateException("MQeConnection.createDurableConnectionConsumer() Not supported");
    MQeTrace.trace(this, (short) -6465, 98304L, t);
    throw t;
  }

  /**
   * Adds a session to the collection of current sessions for this connection.
   * <p>
   * The sessions in this collection are started, stopped and closed
   * together with the connection.
   */
   synchronized void addSession(MQeSession session) {

    MQeTrace.trace(this, (short) -6466, 65540L);
    // Vector keeps duplicates. A session added twice is started, stopped and closed twice.
    sessions.addElement(session);
    MQeTrace.trace(this, (short) -6467, 65544L);
  }
  
  /**
   * Removes a session from the collection of current sessions for this
   * connection.
   * 
   */
   synchronized void removeSession(MQeSession session) {
     MQeTrace.trace(this, (short) -6468, 65540L);
     // Only the first equal element is removed. A session that is not in the list leaves it
     // unchanged.
     sessions.removeElement(session);
     MQeTrace.trace(this, (short) -6469, 65544L);
   }

  /**
   * Reports an asynchronous JMS exception to the client.
   * <p>
   * This method is used internally to pass a JMS exception to the
   * registered ExceptionListener, if there is one. Exceptions thrown by the
   * listener are traced and ignored.
   *
   * @param                         t JMSException - in, required
   *                                the JMS exception that occurred
   *
   */
   synchronized void reportException(JMSException t) {
     MQeTrace.trace(this, (short) -6470, 1114116L);
     if (listener != null) {
       try {
         // The listener runs while this connection's monitor is held. Until it returns, other
         // threads block in start, stop, close, createSession and in adding or removing sessions.
         listener.onException(t);
       }
       catch(Throwable e) {
         MQeTrace.trace(this, (short) -6471, 98304L, e);
       }
     }
     else {
       MQeTrace.trace(this, (short) -6472, 2162688L);
       }
     MQeTrace.trace(this, (short) -6473, 1114120L);
  }

  /**
   * This method marks the clientID as "fixed". Fixed clientIDs cannot be
   * modified.
   * @see setClientID()
   */
  void fixClientId() {
    MQeTrace.trace(this, (short) -6474, 1114116L);
    clientIdFixed = true;
  }
  
  /**
   * This method checks if message delivery for the connection has started.
   *
   * @return true if the connection is in the STARTED state
   */
  boolean isStarted() {
    // Reports STARTED only. A STOPPED or CLOSED connection both give false.
    MQeTrace.trace(this, (short) -6475, 2162688L, new Boolean(state == STARTED));
    return (state == STARTED);
  }
  
  /**
   * This method checks if the connection has been closed.
   *
   * @return true if the connection is in the CLOSED state
   */
  boolean isClosed() {
    MQeTrace.trace(this, (short) -6476, 2162688L, new Boolean(state == CLOSED));
    return (state == CLOSED);
  }


  /**
   * This method returns the queue manager associated with this 
   * connection
   * @return            com.ibm.mqe.MQeQueueManager
   **/  
  MQeQueueManager getQueueManager() {
      MQeTrace.trace(this, (short) -6477, 2162688L);
      return queueManager;
  }
  
  /**
   * This method returns the factory used to create this connection
   * @return            com.ibm.mqe.jms.MQeConnectionFactory
   **/
   MQeConnectionFactory getFactory(){
      MQeTrace.trace(this, (short) -6478, 2162688L);
      return factory;
   } 

  /**
   * This method appends a new temporary destination to the list.
   * Null is ignored.
   */
  void addTemporaryDestination(MQeTemporaryQueue temporaryQueue) {
    if (temporaryQueue != null){
      MQeTrace.trace(this, (short) -6479, 2162688L, temporaryQueue);
      // Duplicates are kept. Each deleteTemporaryDestination call removes one occurrence.
      temporaryDestinations.addElement(temporaryQueue );
    }
  }
  
  /**
   * This method removes a temporary destination from the list.
   * Null is ignored.
   */
  void deleteTemporaryDestination(MQeTemporaryQueue temporaryQueue) {
    if (temporaryQueue != null){
      MQeTrace.trace(this, (short) -6480, 2162688L, temporaryQueue);
      temporaryDestinations.removeElement(temporaryQueue);
    }
  }
  
  /**
   * This method checks whether the temporary destination is
   * owned by this connection.
   */
  boolean ownsTemporaryDestination(MQeTemporaryQueue temporaryDestination) {
    if (temporaryDestination != null){
      // Membership uses equals, so a different queue object that compares equal also counts as
      // owned.
      if (temporaryDestinations.contains(temporaryDestination)== true)
      return true;
    }
    return false;
  }
  /*
   * This method returns the user name associated with this 
   * connection
   *
   * @return String the userName associated with the connection
   */
  String getUserName() {
    return userName;
  }
  /**
   * Returns string representation of an MQeConnection.
   * 
   * @return a string with the values of the fields in the MQeConnection object.
   */
  
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("Class       : " + getClass().getName() + "\n");
    // STOPPED and CLOSED both print as "no".
    buff.append("isStarted   : " +
      (state == STARTED ? "yes" : "no") + "\n");
    buff.append("clientID    : " + clientId + "\n");
    buff.append("sessions    : " + sessions.size() + "\n");
    buff.append("temp. dests : " + temporaryDestinations.size() + "\n");
    return buff.toString();
  }
}

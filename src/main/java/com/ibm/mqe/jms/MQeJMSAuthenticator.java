package com.ibm.mqe.jms;

/**
 *  User authentication interface used by the MQe connection factory to
 *  authenticate users and passwords for JMS createConnection and 
 *  createQueueConnection methods.
 *  <P>
 *  
 *
 */
public interface MQeJMSAuthenticator {
	
	/**
	 * The MQe version for this module (major, minor, service, release).
	 */
	public static short[] version = {2, 0, 2, 16};
	
	/** 
	 *  This method is called by the MQe Connection Factory during the
	 *  <code>createConnection()</code> call. The implementer of this
	 *  method needs to provide the implementation that will authenticate
	 *  the supplied user/password combination.
	 *  <p>
	 *  @param user			user name
	 *  @param password		user password
	 *  @return 			true if user/password combination is authenticated,
	 *  					otherwise false
	 */
	public boolean isAuthenticated(String user, String password);

}

package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import java.util.StringTokenizer;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 *  The MQe implementation of the JMS Destination interface.
 *  In the MQe implementation, destinations are represented by
 *  a queue manager name and a queue name. MQe JMS supports destinations
 *  on queues running on both MQe and MQSeries queue managers.
 *  <P>
 *  For queues on MQe queue managers, the queue manager name and queue name
 *  can be any valid MQe name.<BR>
 *  For queues on MQSeries queue managers, the queue manager name and
 *  queue name can be any valid WMQ name.<P>
 *  
 *  MQe JMS uses the "+" character to seperate the queue manager and queue
 *  names when presented as a single string.<P>
 *  <p>
 *
 */
public class MQeDestination implements Destination {
	
	/**
	 * The MQe version for this module (major, minor, service, release).
	 */
	public static short[] version = {2, 0, 2, 16};

	/**  The name of the queue manager that the destination queue belongs to */
	String targetMQeQueueManager = null;
	
	 /** The name of the destination queue */
	String targetMQeQueue = null;
	
	/** The description for this destination. Default = null */
	String description = null;
	
	/**
	 * Serial version unique ID.
	 */
	private final static long serialVersionUID = 1L;
	

	/**
	 *  Create an MQeDestination. 
	 *  <P>
	 */
	MQeDestination () {
		MQeTrace.trace(this, (short) -6801, 1114116L);
		MQeTrace.trace(this, (short) -6802, 1114120L);
	}

	
	/**
	 *  Create an MQeDestination.<BR>
	 *  The input string can represent the destination name in two ways:
	 *  <UL>
	 *  	<LI>A single string (&lt;queue name&gt;)
	 *  	<LI>A two part string 
	 *  		(&lt;queue manager name&gt;+&lt;queue name&gt;)
	 *  </UL>
	 * 
	 *  <P>
	 *  @param name			the name of the queue combining the queue manager
	 *  					name and queue name
	 *  @exception JMSException
	 */
	public MQeDestination (String name) throws JMSException {
		// The exit trace sits in a finally block, so it is written whether construction succeeds
		// or throws.
		MQeTrace.trace(this, (short) -6803, 1114116L);
		try {
			String qMgr = null;
			String queue = null;
			
			if (name != null) {
				// StringTokenizer skips empty tokens. "+Q" gives one token and is read as a queue
				// name with no queue manager. "" or "+" gives none, leaving the queue null for
				// checkValid to reject.
				StringTokenizer strTok = new StringTokenizer(name, "+"); //$NON-NLS-1$
				// With two or more tokens the first is the queue manager and the second the queue;
				// later tokens are ignored, so "QM+Q+X" gives "QM" and "Q".
				if (strTok.countTokens() > 1) {
				    qMgr = strTok.nextToken();
					queue = strTok.nextToken();
				} else if (strTok.hasMoreTokens()) { 
					queue = strTok.nextToken();
				}
			}

			// Fields are assigned only after validation passes, so an invalid name never reaches
			// them.
			checkValid(qMgr, queue);
			this.targetMQeQueueManager = qMgr;
			this.targetMQeQueue = queue;
		} finally {
			MQeTrace.trace(this, (short) -6804, 1114120L);
		}
	}
	
	
	/**
	 *  Create an MQeDestination.
	 *  <P>
	 *  @param qMgrName		the name of the queue manager that the destination
	 *  					queue belongs to 
	 *  @param queueName	the name of the destination queue
	 *  @exception 	JMSException
	 */
	public MQeDestination (String qMgrName, String queueName)
		throws JMSException {
			
		MQeTrace.trace(this, (short) -6805, 1114116L);
		try {
			checkValid(qMgrName, queueName);
			targetMQeQueueManager = qMgrName;
			targetMQeQueue = queueName;
		} finally {
			MQeTrace.trace(this, (short) -6806, 1114120L);
		}
	}


	/**
	 * Set a description string for this Destination.
	 * <p>
	 * @param	description	the Destination description.
	 */
	public final void setDescription(String description) {
		MQeTrace.trace(this, (short) -6807, 3211264L, description);
		this.description = description;
	}


	/**
	 * Get the Destination&rsquo;s description.
	 * <p>
	 * @return	the Destination description string.
	 */
	public final String getDescription() {
		MQeTrace.trace(this, (short) -6808, 3211264L, description);
		return description;
	}

	
	/**
	 *  Set the name of the queue manager the destination queue belongs to.
	 * <BR>
	 *   The name must only contain characters from the 
	 *   set specified in <code>MQeJMSUtilityMethods.isValidMQeName()</code>.
	 *  <P>
	 *  @param name			the name of the queue manager 
	 *  @exception JMSException
	 *  @see  MQeJMSUtilityMethods#isValidMQeName
	 */
	public void setMQeQMgrName(String name) throws JMSException {
		MQeTrace.trace(this, (short) -6809, 2162688L, targetMQeQueueManager);
		// A null name is accepted and clears the queue manager; only a non-null name is checked.
		if (name != null && (!MQeJMSUtilityMethods.isValidMQeName(name))) {
			InvalidDestinationException ex = new InvalidDestinationException(
				"invalid queue manager name"); //$NON-NLS-1$ 
			MQeTrace.trace(this, (short) -6810, 98304L, ex);
			throw ex;
		} else {
			targetMQeQueueManager = name;
		}
	}
	
	
	/**
	 *  Get the name of the queue manager the destination queue belongs to.
	 * <P>
	 * @return 	the name of the queue manager
	 */
	public String getMQeQMgrName() {
		MQeTrace.trace(this, (short) -6811, 2162688L, targetMQeQueueManager);
		return targetMQeQueueManager;
	}
	
	
	/****
	 *  Sets the name of the destination queue.
	 * <BR>
	 *   The name must only contain characters from the 
	 *   set specified in <code>MQeJMSUtilityMethods.isValidMQeName()</code>.
	 *  <P>
	 *  @param name			name of the destination queue
	 *  @exception JMSException
	 *  @see  MQeJMSUtilityMethods#isValidMQeName
	 */
	public void setMQeQueueName(String name) throws JMSException {
		MQeTrace.trace(this, (short) -6812, 2162688L, targetMQeQueue);
		// There is no null shortcut here, unlike the queue manager setter: every name goes through
		// isValidMQeName.
		if (!MQeJMSUtilityMethods.isValidMQeName(name)) {
			InvalidDestinationException ex = new InvalidDestinationException(
				"invalid queue name"); //$NON-NLS-1$ 
			MQeTrace.trace(this, (short) -6813, 98304L, ex);
			throw ex;
		} else {
			targetMQeQueue = name;
		}
	}
	
	
	/**
	 *  Get the name of the destination queue. 
	 * <P>
	 * @return 	queue name
	 */
	public String getMQeQueueName() {
		MQeTrace.trace(this, (short) -6814, 2162688L, targetMQeQueue);
		return targetMQeQueue;
	}
	
	
	/****
	 *  A destination is deemed to be the same as an MQe JMS queue if:
	 *  <ul>
	 *  <li>	the queue names match and the queue manager names match.
	 *  <li>	if the destination&rsquo;s queue manager name not set (null) 
	 *  		the queue names match and the other destination&rsquo;s queue
	 *  		manager name is null.
	 *  </ul>
	 * <p>
	 * @param obj	the destination to be compared.
	 * @return		If the destination is deemed the same <code>true</code> is
	 * 				returned, else <code>false</code> is returned.
	 */
	public boolean equals(Object obj) {
		MQeTrace.trace(this, (short) -6815, 65540L);
		boolean isEqual = false;
		String destQMgr = null;
		String destName = null;

		// Apart from the same reference, only an MQeJMSQueue can compare equal, so a plain
		// MQeDestination with matching names equals nothing but itself.
		if (this == obj) {
			isEqual = true;
		} else if (obj == null || !(obj instanceof MQeJMSQueue)) {
			isEqual = false;
		} else if (targetMQeQueue == null) {
			isEqual = false;
		} else {
			MQeDestination dest = (MQeJMSQueue) obj;
			destQMgr = dest.getMQeQMgrName();
			destName = dest.getMQeQueueName();
			// A missing queue manager matches only another missing one; it is not a wildcard.
			if (targetMQeQueueManager == null) {
				if (destQMgr == null && targetMQeQueue.equals(destName)) {
					isEqual = true;
				} else {
					isEqual = false;
				}
			} else {
				if (targetMQeQueueManager.equals(destQMgr) && 
					targetMQeQueue.equals(destName)) {
					
					isEqual = true;
				} else {
					isEqual = false;
				}
			}
		}

		MQeTrace.trace(this, (short) -6816, 2162688L, new Boolean(isEqual));
		MQeTrace.trace(this, (short) -6817, 65544L);

		return isEqual;
	}

	
	/****
	* Returns the hashcode of the targetMQeQueue variable, or 0 if it is
	* not set.
	*  <P>
	*/
	public int hashCode() {
		
		// Uses only the queue name, which equal destinations always share, so it stays consistent
		// with equals.
		return (targetMQeQueue != null) ? targetMQeQueue.hashCode() : 0;
	}
	
	
	/****
	*  Returns the name of the destination.
	*  <P>
	* @return  the destination name.
	*/
	public String toString() {
		
			String ret = null;
			
			// A null or blank queue manager prints the queue name alone. Otherwise "QM" and "Q"
			// print as "QM+Q", the same form the single-string constructor parses.
			if (targetMQeQueueManager == null || 
				targetMQeQueueManager.trim().length() == 0) {
			
				ret = targetMQeQueue;	
			} else {
				ret = new StringBuffer(targetMQeQueueManager).append(
					"+").append(targetMQeQueue).toString(); //$NON-NLS-1$
			}

			MQeTrace.trace(this, (short) -6818, 2162688L, ret);
			return ret;
	}


	/****
	 * Called during construction to check the passed in queue name.
	 * A non-null queue name must be specified and if a non-null queue manager
	 * name is also specified, then both the queue name and queue manager name
	 * must be composed of characters from the allowable set for MQe names.
	 * See <code>MQeJMSUtilityMethods.isValidMQeName()</code>.
	 * 
	 * 
	 * @param queueManager	the queue manager name of the destination
	 * @param queue			the queue name of the destination
	 * @exception InvalidDestinationException if the<BR>
	 *    - queue name is null or empty<BR>
	 *    - queue manager name is not valid<BR>
	 *    - queue name is not valid<BR>
	 */
	void checkValid(String queueManager, String queue)
			throws InvalidDestinationException {
		
		MQeTrace.trace(this, (short) -6819, 65540L);
		try {
			// The queue manager is optional, but when given it must be non-blank and a valid MQe
			// name; the blank check runs first.
			if (queueManager != null) {
				if (queueManager.trim().equals("") ||   //$NON-NLS-1$
					!MQeJMSUtilityMethods.isValidMQeName(queueManager))
				{
					InvalidDestinationException ex = new InvalidDestinationException(
						"invalid queue manager name"); //$NON-NLS-1$ 
					MQeTrace.trace(this, (short) -6820, 98304L, ex);
					throw ex;
				}
			}
				
			// The queue name is mandatory: null or whitespace-only names fail before the character
			// check.
			if (queue == null || queue.trim().equals("")) { //$NON-NLS-1$
				InvalidDestinationException ex = new InvalidDestinationException(
					"null or empty queue name"); //$NON-NLS-1$ 
				MQeTrace.trace(this, (short) -6821, 98304L, ex);
				throw ex;
			} else if (!MQeJMSUtilityMethods.isValidMQeName(queue)) {
				InvalidDestinationException ex = new InvalidDestinationException(
					"invalid queue name"); //$NON-NLS-1$ 
				MQeTrace.trace(this, (short) -6822, 98304L, ex);
				throw ex;
			}
		} finally {
			MQeTrace.trace(this, (short) -6823, 65544L);
		}
	}

}

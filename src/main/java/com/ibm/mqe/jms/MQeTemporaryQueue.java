package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransactionManagerUtils;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

/**
 * Temporary queue bound to the connection that created it. Only instances with an owner can be
 * deleted, and deletion also deregisters the queue from that owner.
 */
public class MQeTemporaryQueue extends MQeJMSQueue implements
        TemporaryQueue
{

	/**
	 * Version info.
	 */
	public static short[] version =
	{ 2, 0, 2, 16 };

	static final String tempQueueBaseName = "SYSTEM.JMS.TEMP";

	MQeConnection owner = null;
	/**
	 * Shared by all instances and never reset, so generated names keep increasing while the class
	 * stays loaded.
	 */
	private static int temporaryQueueCount = 0;

	/**
	 * A vector of users of this queue. We trust these users to signal when they
	 * are no longer using this queue. This vector allows us to do clean up when
	 * a temporary queue is deleted that has been used for some purpose.
	 */
	private Vector users = new Vector();

	MQeTemporaryQueue(MQeConnection parent) throws JMSException
	{

		MQeTrace.trace(this, (short) -7951, 65540L);

		try
		{

			if ( parent == null )
			{
				JMSException exception =
						new JMSException("null owning connection");
				MQeTrace.trace(this, (short) -7952, 98304L, exception);
				throw exception;
			}

			owner = parent;

			// Need to generate unique queue name
			String qName = generateName();
			super.setMQeQMgrName(null);
			super.setMQeQueueName(qName);

			MQeTrace.trace(this, (short) -7953, 2162688L, qName);

			try
			{
				// If the definition fails, the queue is never registered with the owner, so the
				// connection holds no entry for it.
				MQeTransactionManagerUtils
						.createLocalQueueDef(super.getMQeQueueName());
			}
			catch (Exception exception)
			{
				JMSException jmsException =
						new JMSException("failed to create temporary queue");
				MQeTrace.trace(this, (short) -7954, 98304L,
						jmsException, exception);

				// Set embedded exception from underlying services
				jmsException.setLinkedException(exception);

				throw jmsException; // break out with general exception
			}

			// register queue with connection
			owner.addTemporaryDestination(this);
		}
		finally
		{
			MQeTrace.trace(this, (short) -7955, 65544L);
		}
	}

	/**
	 * Leaves the owner null, so delete on such an instance always throws IllegalStateException.
	 */
	MQeTemporaryQueue(String qMgrName, String queueName) throws JMSException
	{

		owner = null;
		super.setMQeQMgrName(qMgrName);
		super.setMQeQueueName(queueName);
	}

	/*
	 * delete queue, checking consumers & sessions first
	 */
	public void delete() throws JMSException
	{
		delete(true);
	}

	/**
	 * delete() method which may or may not do user checks depending upon delete
	 * method input.
	 */
	public void delete(boolean checkUsers) throws JMSException
	{

		MQeTrace.trace(this, (short) -7956, 65540L);

		if ( owner == null )
		{
			javax.jms.IllegalStateException exception =
					new javax.jms.IllegalStateException(
							"no reference to owning connection");
			MQeTrace.trace(this, (short) -7964, 98304L, exception);
			throw exception;
		}

		// Only check for queue users if requested
		if ( checkUsers )
		{
			// Consumers are checked before sessions so that a queue still in use throws before any
			// session is rolled back or recovered.
			if ( users.size() != 0 )
			{
				checkReceivers();
				checkSessions();
			}
		}

		try
		{
			// When the queue no longer exists, nothing is done and no error is raised, so a
			// repeated delete is harmless.
			if ( MQeJMSQueueManagerUtils.queueExists(super.getMQeQueueName()) )
			{
				// clear down queue
				MQeJMSQueueManagerUtils.emptyQueue(super.getMQeQueueName());
				// delete queue
				MQeTransactionManagerUtils
						.deleteLocalQueueDef(super.getMQeQueueName());
				// de-register with owning connection
				owner.deleteTemporaryDestination(this);
			}
		}
		catch (Exception exception)
		{
			JMSException jmsException =
					new JMSException("failed to delete temporary queue");
			MQeTrace.trace(this, (short) -7958, 98304L,
					jmsException, exception);

			// Set embedded exception from underlying services
			jmsException.setLinkedException(exception);

			throw jmsException; // break out with general exception
		}
		finally
		{
			MQeTrace.trace(this, (short) -7959, 65544L);
		}
	}

	/**
	 * Use finaliser to try and make temporary queue disappear rather than have
	 * the connection continually growing queues.
	 */
	protected void finalize()
	{
		MQeTrace.trace(this, (short) -7960, 2162688L, super.getMQeQueueName());
		try
		{
			// Runs with user checks, so a queue that still has a consumer stays in place. Failures
			// are only traced and never propagate.
			this.delete();
		}
		catch (JMSException exception)
		{
			MQeTrace.trace(this, (short) -7961, 65538L,
					exception, exception.getLinkedException());
		}
	} // end finalise

	/**
	 * method to allow users of this queue to register themselves with this
	 * queue. We need to keep track of these users so that we can do clean up
	 * on queue deletion.
	 */
	void addUser(Object user)
	{
		MQeTrace.trace(this, (short) -7962, 65540L, user);
		users.addElement(user);
	}

	/**
	 * method to allow users of this queue to remove themselves from this queue.
	 */
	void removeUser(Object user)
	{
		MQeTrace.trace(this, (short) -7963, 65540L, user);
		users.removeElement(user);
	}

	/**
	 * With no earlier calls, the third call returns "SYSTEM.JMS.TEMP.Q3".
	 */
	private static synchronized String generateName()
	{
		temporaryQueueCount++;
		return new StringBuffer().append(tempQueueBaseName).append(".Q").append(
				temporaryQueueCount).toString();
	}

	/**
	 * Any registered consumer, whatever its state, blocks deletion.
	 */
	private void checkReceivers() throws JMSException
	{
		for (int i = 0; i < users.size(); i++)
			if ( users.elementAt(i) instanceof MQeMessageConsumer )
			{
				JMSException exception =
						new JMSException("temporary queue in use");
				MQeTrace.trace(this, (short) -7957, 98304L, exception);
				throw exception;
			}
	}

	/**
	 * Transacted sessions are rolled back and others recovered. Sessions with no active
	 * transaction are left as they are.
	 */
	private void checkSessions() throws JMSException
	{
		for (int i = 0; i < users.size(); i++)
		{
			Object nextUser = users.elementAt(i);
			if ( nextUser instanceof MQeSession )
			{
				MQeSession nextSession = (MQeSession) nextUser;
				if ( nextSession.isTransactionActive() )
				{
					if ( nextSession.getTransacted() == true )
					{
						nextSession.rollback();
					}
					else
					{
						nextSession.recover();
					}
				} // end if session in trans
			}// end if session
		} // end for loop
	}
}

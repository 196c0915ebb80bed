package com.ibm.mqe.jms;

import com.ibm.mqe.MQeAdministrator;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.transaction.MQeTransaction;
import com.ibm.mqe.transaction.MQeTransactionException;
import com.ibm.mqe.transaction.MQeTransactionManager;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A JMS session for point-to-point messaging only; the topic methods and the session-level
 * listener always throw. Each session holds one open MQeTransaction from construction until close.
 * Commit, rollback, recover and every acknowledgement end it and begin a new one straight away, so
 * receives always run inside a transaction.
 */
public class MQeSession implements Session
{
	public static short version[] = {2,0,2,16};
	public static final int AUTO_ACKNOWLEDGE		= 1;
	public static final int CLIENT_ACKNOWLEDGE		= 2;
	public static final int DUPS_OK_ACKNOWLEDGE		= 3;

	private static final int TRANSACTED				= 0;
	
	private int acknowledgeMode						= AUTO_ACKNOWLEDGE;

	private final int STOPPED						= 1;
	private final int STARTED						= 2;
	private final int CLOSED						= 3;

	private int startState							= STOPPED;

	private int asyncListeners						= 0;
	private Object stateLock						= new Object();
	private boolean transacted						= false;					
	private MQeTransaction transaction				= null;
	private MQeConnection connection				= null;

	// for acknowledgement of messages
	private int ACKNOWLEDGE_NUM_MSGS				= 10;
	private int num_not_acknowledged				= 0;


	// used for event based message delivery
	private Vector listenEvents						= new Vector();
	private MQeAsyncThread asyncThread				= null;

	public static final int MAX_DELIVERY_ATTEMPTS	= 3;

	MQeSession(MQeConnection mqeconn, boolean isTransacted, int acknowledgementMode) throws JMSException
	{
		MQeTrace.trace(this, (short) -8641, 1114116L);

		connection = mqeconn;
		transacted = isTransacted;

		// check that the acknowledge mode is valid and not TRANSACTED if not transacted
		if ( (acknowledgementMode != AUTO_ACKNOWLEDGE) &&
			 (acknowledgementMode != CLIENT_ACKNOWLEDGE) &&
			 (acknowledgementMode != DUPS_OK_ACKNOWLEDGE) && !transacted )
		{
			JMSException jmsce = new JMSException("invalid value for acknowledgement mode");
			MQeTrace.trace(this, (short) -8642, 98304L, jmsce);
			throw jmsce;
		}

		// For a transacted session any mode value passes the check above and is stored unchanged.
		// getAcknowledgeMode reports 0 instead, while getAcknowledgementMode returns the stored
		// value.
		this.acknowledgeMode = acknowledgementMode;

		// Only DUPS_OK reads this batch size. jmsAcknowledge commits once this many messages have
		// gone unacknowledged.
		if (acknowledgeMode == DUPS_OK_ACKNOWLEDGE)
			ACKNOWLEDGE_NUM_MSGS = connection.getFactory().getDUPSOKCount();

		// create the transaction for this session
		try
		{
			// Any MQeTransactionException while creating or beginning the transaction is rethrown
			// as a JMSException with it linked, so no session is built without a begun
			// transaction.
			transaction = MQeTransactionManager.getDefaultTransactionManager().newTransaction();
			transaction.begin();

			MQeTrace.trace(this, (short) -8643, 2162688L);
		}
		catch (MQeTransactionException mqtm)
		{
			JMSException jmsce = new JMSException("failed to get a transaction context");
			MQeTrace.trace(this, (short) -8644, 98304L, jmsce, mqtm);
			jmsce.setLinkedException(mqtm);
			throw jmsce;
		}

		// A session made on a running connection starts delivering at once; otherwise it waits for
		// start().
		startState = connection.isStarted() ? STARTED : STOPPED;
		MQeTrace.trace(this, (short) -8645, 1114120L);
	}


	public BytesMessage createBytesMessage() throws JMSException
	{
		MQeTrace.trace(this, (short) -8646, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeBytesMessage();
		}
		finally
		{
			MQeTrace.trace(this, (short) -8647, 1114120L);
		}
	}

	public MapMessage createMapMessage() throws JMSException
	{
		MQeTrace.trace(this, (short) -8648, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeMapMessage();
		}
		finally
		{
			MQeTrace.trace(this, (short) -8649, 1114120L);
		}
	}

	public Message createMessage() throws JMSException
	{
		MQeTrace.trace(this, (short) -8650, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeNullMessage();
		}
		finally
		{
			MQeTrace.trace(this, (short) -8651, 1114120L);
		}
	}

	public ObjectMessage createObjectMessage() throws JMSException
	{
		MQeTrace.trace(this, (short) -8652, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeObjectMessage();
		}
		finally
		{
			MQeTrace.trace(this, (short) -8653, 1114120L);
		}
	}

	public ObjectMessage createObjectMessage(Serializable obj) throws JMSException
	{
		MQeTrace.trace(this, (short) -8654, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeObjectMessage(obj);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8655, 1114120L);
		}
	}

	public StreamMessage createStreamMessage() throws JMSException
	{
		MQeTrace.trace(this, (short) -8656, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeStreamMessage();
		}
		finally
		{
			MQeTrace.trace(this, (short) -8657, 1114120L);
		}
	}

	public TextMessage createTextMessage() throws JMSException
	{
		MQeTrace.trace(this, (short) -8658, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeTextMessage();
		}
		finally
		{
			MQeTrace.trace(this, (short) -8659, 1114120L);
		}
	}

	public TextMessage createTextMessage(String text) throws JMSException
	{
		MQeTrace.trace(this, (short) -8660, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeTextMessage(text);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8661, 1114120L);
		}
	}

	public boolean getTransacted() throws JMSException
	{
		MQeTrace.trace(this, (short) -8662, 1114116L);
		try
		{
			checkSessionOpen();
			return transacted;
		}
		finally
		{
			MQeTrace.trace(this, (short) -8663, 1114120L);
		}
	}

	public void commit() throws JMSException
	{
		MQeTrace.trace(this, (short) -8664, 1114116L);
		try
		{
			checkSessionOpen(); // ensure session is open

			if (!transacted)
			{
				javax.jms.IllegalStateException jmsie =
					new javax.jms.IllegalStateException("commit: session is not transactional");
				MQeTrace.trace(this, (short) -8665, 98304L, jmsie);
				throw jmsie;
			}
			try
			{
				transaction.commit();
				MQeTrace.trace(this, (short) -8666, 3211264L);

				// The new transaction is begun before the async thread is woken, because addEvent
				// signals that thread only while a transaction is active. Events queued in between
				// are picked up by this notify.
				transaction.begin();

				if (asyncThread != null)
					asyncThread.notifyListener();

				MQeTrace.trace(this, (short) -8667, 3211264L);
			}
			catch (MQeTransactionException mqtm)
			{
				JMSException jmsce = new JMSException("failed to commit and restart the transaction");
				MQeTrace.trace(this, (short) -8668, 98304L, jmsce, mqtm);
				jmsce.setLinkedException(mqtm);
				throw jmsce;
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8669, 1114120L);
		}
	}

	public void rollback() throws JMSException
	{
		MQeTrace.trace(this, (short) -8670, 1114116L);
		try
		{
			checkSessionOpen(); // ensure session is open

			if (!transacted)
			{
				javax.jms.IllegalStateException jmsie =
					new javax.jms.IllegalStateException("rollback: session is not transactional");
				MQeTrace.trace(this, (short) -8671, 98304L, jmsie);
				throw jmsie;
			}
			try
			{
				transaction.rollback();
				MQeTrace.trace(this, (short) -8672, 3211264L);

				transaction.begin();

				if (asyncThread != null)
					asyncThread.notifyListener();

				MQeTrace.trace(this, (short) -8673, 3211264L);
			}
			catch (MQeTransactionException mqtm)
			{
				JMSException jmsce = new JMSException("failed to rollback and restart transaction");
				MQeTrace.trace(this, (short) -8674, 98304L, jmsce, mqtm);
				jmsce.setLinkedException(mqtm);
				throw jmsce;
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8675, 1114120L);
		}
	}

	public void close() throws JMSException
	{
		MQeTrace.trace(this, (short) -8676, 1114116L);
		close(true);
		MQeTrace.trace(this, (short) -8677, 1114120L);
	}

	public void recover() throws JMSException
	{
		MQeTrace.trace(this, (short) -8678, 1114116L);
		try
		{
			checkSessionOpen(); // ensure exception is thrown if session is closed

			if (transacted)
			{
				javax.jms.IllegalStateException jmsie =
					new javax.jms.IllegalStateException("recover: session is transactional");
				MQeTrace.trace(this, (short) -8679, 98304L, jmsie);
				throw jmsie;
			}

			try
			{
				// recover() rolls the transaction back so that every unacknowledged receive is
				// undone. It is only allowed on non-transacted sessions; commit and rollback
				// require the reverse.
				transaction.rollback();
				MQeTrace.trace(this, (short) -8680, 3211264L);

				transaction.begin();

				if (asyncThread != null)
					asyncThread.notifyListener();

				MQeTrace.trace(this, (short) -8681, 3211264L);
			}
			catch (MQeTransactionException mqtm)
			{
				JMSException jmsce = new JMSException("failed to rollback and restart MQeTransaction for recover()");
				MQeTrace.trace(this, (short) -8682, 98304L, jmsce, mqtm);
				jmsce.setLinkedException(mqtm);
				throw jmsce;
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8683, 1114120L);
		}
	}

	// message listener not supported
	public MessageListener getMessageListener() throws JMSException
	{
		JMSException jmsce = new JMSException("Session.getMessageListener() not supported");
		MQeTrace.trace(this, (short) -8684, 98304L, jmsce);
		throw jmsce;
	}

	// message listener not supported
	public void setMessageListener(MessageListener listener) throws JMSException
	{
		JMSException jmsce = new JMSException("Session.setMessageListener() not supported");
		MQeTrace.trace(this, (short) -8685, 98304L, jmsce);
		throw jmsce;
	}

	// run not supported
	public void run()
	{
		// Only traces; nothing is delivered through run().
		MQeTrace.trace(this, (short) -8686, 65538L);
	}

	// get the acknowledge mode
	public int getAcknowledgeMode() throws JMSException
	{
	// session has no acknowledge mode for transacted sessions
		if (transacted)
		{
			MQeTrace.trace(this, (short) -8687, 2162688L);
			return TRANSACTED;
		}
		else
		{
			MQeTrace.trace(this, (short) -8688, 2162688L, new Integer(acknowledgeMode));
			return acknowledgeMode;
		}
	}

	// provide the actual acknowledge mode for use if a transacted session
	public int getAcknowledgementMode()
	{
		return acknowledgeMode;
	}

	public Queue createQueue(String queueName) throws JMSException
	{
		MQeTrace.trace(this, (short) -8689, 1114116L);
		try
		{
			checkSessionOpen();

			String qmgrName = null;
			String qName = null;

			// a name of the form "qmgr+queue" names the queue manager as well
			if (queueName != null)
			{
				// "QM1+Q1" gives queue manager QM1 and queue Q1, and in "QM1+Q1+X" the X is
				// ignored. A name with no '+' becomes the queue name with a null queue manager.
				// StringTokenizer skips empty tokens, so "+Q1" is a single token and the whole
				// string "+Q1" becomes the queue name. A null name leaves both null.
				StringTokenizer st = new StringTokenizer(queueName, "+");
				if (st.countTokens() > 1)
				{
					qmgrName = st.nextToken();
					qName = st.nextToken();
				}
				else
				{
					qName = queueName;
				}
			}

			return new MQeJMSQueue(qmgrName, qName);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8690, 1114120L);
		}
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException
	{
		MQeTrace.trace(this, (short) -8691, 1114116L);
		try
		{
			checkSessionOpen();
			return new MQeTemporaryQueue(getConnection());
		}
		finally
		{
			MQeTrace.trace(this, (short) -8692, 1114120L);
		}
	}

	public QueueBrowser createBrowser(Queue dest) throws JMSException
	{
		MQeTrace.trace(this, (short) -8693, 1114116L);
		try
		{
			checkSessionOpen();
			return internalCreateBrowser(dest, null);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8694, 1114120L);
		}
	}

	public QueueBrowser createBrowser(Queue dest, String selector) throws JMSException
	{
		MQeTrace.trace(this, (short) -8695, 1114116L);
		try
		{
			checkSessionOpen();
			return internalCreateBrowser(dest, selector);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8696, 1114120L);
		}
	}


	// same for two variants of createBrowser()
	QueueBrowser internalCreateBrowser(Queue dest, String selector) throws JMSException
	{
		// check the destination is a valid one
		MQeTrace.trace(this, (short) -8697, 65540L);
		try
		{
			checkDestinationValid(dest, true);

			return new MQeQueueBrowser(this, (MQeJMSQueue) dest, selector);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8698, 65544L);
		}
	}


	public MessageProducer createProducer(Destination dest) throws JMSException
	{
		MQeTrace.trace(this, (short) -8699, 1114116L);
		try
		{
			checkSessionOpen();

			// check the destination is valid
			if (dest != null)
			{
				checkDestinationValid(dest, false);
			}

			// A producer may have a null destination. Consumers and browsers cannot, because
			// checkDestinationValid rejects null with InvalidDestinationException.
			return new MQeMessageProducer(this, dest);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8700, 1114120L);
		}
	}

	public MessageConsumer createConsumer(Destination dest) throws JMSException
	{
		MQeTrace.trace(this, (short) -8701, 1114116L);
		try
		{
			checkSessionOpen();
			return internalCreateConsumer(dest, null);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8702, 1114120L);
		}
	}

	public MessageConsumer createConsumer(Destination dest, String selector) throws JMSException
	{
		MQeTrace.trace(this, (short) -8703, 1114116L);
		try
		{
			checkSessionOpen();
			return internalCreateConsumer(dest, selector);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8704, 1114120L);
		}
	}

	public MessageConsumer createConsumer(Destination dest, String selector, boolean noLocal) throws JMSException
	{
		MQeTrace.trace(this, (short) -8705, 1114116L);
		try
		{
			// because no publish/subscribe model supported then noLocal is not considered
			return createConsumer(dest, selector);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8706, 1114120L);
		}
	}

	// same for all variants of createConsumer()
	MessageConsumer internalCreateConsumer(Destination dest, String selector) throws JMSException
	{
		// check the destination is a valid one
		MQeTrace.trace(this, (short) -8707, 65540L);
		try
		{
			checkSessionOpen();

			checkDestinationValid(dest, true);

			return new MQeMessageConsumer(this, dest, selector);
		}
		finally
		{
			MQeTrace.trace(this, (short) -8708, 65544L);
		}
	}

	// publish/subscribe not supported
	public Topic createTopic(String topicName) throws JMSException
	{
		JMSException jmsce = new JMSException("publish/subscribe not supported");
		MQeTrace.trace(this, (short) -8709, 98304L, jmsce);
		throw jmsce;
	}

	// publish/subscribe not supported
	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
	{
		JMSException jmsce = new JMSException("publish/subscribe not supported");
		MQeTrace.trace(this, (short) -8710, 98304L, jmsce);
		throw jmsce;
	}

	// publish/subscribe not supported
	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException
	{
		JMSException jmsce = new JMSException("publish/subscribe not supported");
		MQeTrace.trace(this, (short) -8711, 98304L, jmsce);
		throw jmsce;
	}

	// publish/subscribe not supported
	public TemporaryTopic createTemporaryTopic() throws JMSException
	{
		JMSException jmsce = new JMSException("publish/subscribe not supported");
		MQeTrace.trace(this, (short) -8712, 98304L, jmsce);
		throw jmsce;
	}

	// publish/subscribe not supported
	public void unsubscribe(String name) throws JMSException
	{
		JMSException jmsce = new JMSException("publish/subscribe not supported");
		MQeTrace.trace(this, (short) -8713, 98304L, jmsce);
		throw jmsce;
	}

// these member functions are not part of the JMS javax.jms.Session interface,
// they govern the behaviour/operation of the session object
	void start()
	{
		MQeTrace.trace(this, (short) -8714, 65540L);
		if (startState == STARTED)
		{
			MQeTrace.trace(this, (short) -8715, 2162688L);
		}
		else
		{
			startState = STARTED;

			// if there is an async thread, then signal it
			if (asyncThread != null)
				asyncThread.notifyListener();
		}
		MQeTrace.trace(this, (short) -8716, 65544L);
	}

	void stop()
	{
		MQeTrace.trace(this, (short) -8717, 65540L);
		if (startState == STOPPED)
		{
			MQeTrace.trace(this, (short) -8718, 2162688L);
		}
		else
		{
			startState = STOPPED;

			// wait for the async thread to stop processing messages
			if (asyncThread != null)
			{
				asyncThread.waitForStop(null);
			}
		}
		MQeTrace.trace(this, (short) -8719, 65544L);
	}

	void close(boolean updateConnection) throws JMSException
	{
		MQeTrace.trace(this, (short) -8720, 65540L);
		// A second close is a no-op, so close() may be called more than once.
		if (startState == CLOSED)
		{
			MQeTrace.trace(this, (short) -8721, 2162688L);
		}
		else
		{
			// stop the async delivery of messages
			stop();

			// stop() above has already set STOPPED and waited for the async thread to finish
			// processing. CLOSED is therefore set only after that wait, and the notify below wakes
			// the thread so it can observe CLOSED.
			startState = CLOSED;

			// if there is an async thread, then signal it
			if (asyncThread != null)
				asyncThread.notifyListener();

			// dispose of any transaction
			try
			{
				// if we are non-transacted DUPS_OK acknowledge then a close should do a commit
				if (!transacted && acknowledgeMode == DUPS_OK_ACKNOWLEDGE)
				{
					// DUPS_OK commits on close so that messages still below the batch count stay
					// consumed. Every other mode, transacted included, rolls back work not yet
					// committed.
					transaction.commit();
				}
				else
					transaction.rollback();

				// If commit or rollback throws, the state is already CLOSED, dispose is skipped
				// and the session is not removed from the connection. A later close() then does
				// nothing.
				transaction.dispose();

				MQeTrace.trace(this, (short) -8722, 2162688L);
			}
			catch (MQeTransactionException mqtm)
			{
				JMSException jmsce = new JMSException("failed to close MQeTransaction");
				MQeTrace.trace(this, (short) -8723, 98304L, jmsce, mqtm);
				jmsce.setLinkedException(mqtm);
				throw jmsce;
			}

			// remove the session from the connection object (not if called by connection instance)
			if (updateConnection)
				connection.removeSession(this);

		}
		MQeTrace.trace(this, (short) -8724, 65544L);
	}


	// for user based acknowledge of messages, this function is driven
	// on the users request
	//          NOTE : TRANSACTION WILL HAVE BEEN COMMITED, REOPENED
	void userAcknowledge() throws JMSException
	{
		MQeTrace.trace(this, (short) -8725, 65540L);
		checkSessionOpen();
		if (transacted)
		{
			javax.jms.IllegalStateException jmsie =
				new javax.jms.IllegalStateException("acknowledge: session is transactional");
			MQeTrace.trace(this, (short) -8726, 98304L, jmsie);
			throw jmsie;
		}

		if (acknowledgeMode != CLIENT_ACKNOWLEDGE)
		{
			javax.jms.IllegalStateException jmsie =
				new javax.jms.IllegalStateException("acknowledge: session is not CLIENT_ACKNOWLEDGE");
			MQeTrace.trace(this, (short) -8727, 98304L, jmsie);
			throw jmsie;
		}

		try
		{
			// The commit covers everything received in the session since the last begin, not only
			// the message whose acknowledge() was called.
			transaction.commit();
			MQeTrace.trace(this, (short) -8728, 2162688L);

			transaction.begin();
			MQeTrace.trace(this, (short) -8729, 2162688L);
		}
		catch (MQeTransactionException mqtm)
		{
			JMSException jmsce =
				new JMSException("failed to commit and restart transaction for acknowledge()");
			MQeTrace.trace(this, (short) -8730, 98304L, jmsce, mqtm);
			jmsce.setLinkedException(mqtm);
			throw jmsce;
		}
		MQeTrace.trace(this, (short) -8731, 65544L);
	}

	// if nonTransacted then the acknowledge mode decides whether we need to commit
	void jmsAcknowledge() throws JMSException
	{
		MQeTrace.trace(this, (short) -8732, 65540L);

		// CLIENT_ACKNOWLEDGE and transacted sessions never commit here. Their work is ended only
		// by acknowledge, commit, rollback, recover or close.
		boolean needToCommit = false;

		if (!transacted)
		{
			if (acknowledgeMode == AUTO_ACKNOWLEDGE)
			{
				// we always commit
				needToCommit = true;
			}
			else if (acknowledgeMode == DUPS_OK_ACKNOWLEDGE)
			{
				// only commit if number of unacknowledged messages reaches the DUPS_OK count
				num_not_acknowledged++;

				// With a count of 10, messages 1 to 9 only raise the counter. The 10th commits and
				// resets it to 0, and the 20th commits again. Messages still being counted are
				// committed only by close, which commits for DUPS_OK.
				if (num_not_acknowledged >= ACKNOWLEDGE_NUM_MSGS)
				{
					needToCommit = true;
					num_not_acknowledged = 0;
				}
			}
		} // else transacted

		if (needToCommit)
		{
			MQeTrace.trace(this, (short) -8733, 2162688L);

			try
			{
				transaction.commit();
				MQeTrace.trace(this, (short) -8734, 2162688L);

				transaction.begin();
				MQeTrace.trace(this, (short) -8735, 2162688L);
			}
			catch (MQeTransactionException mqtm)
			{
				JMSException jmsce =
					new JMSException("failed to commit and restart transaction for acknowledge()");
				MQeTrace.trace(this, (short) -8736, 98304L, jmsce, mqtm);
				jmsce.setLinkedException(mqtm);
				throw jmsce;
			}
		}
		MQeTrace.trace(this, (short) -8737, 65544L);
	}

	// returns whether the transaction is started
	boolean isTransactionActive()
	{
		// True only when a transaction exists and its state is 1. addEvent wakes the async thread
		// only in that case.
		return ( transaction != null && (transaction.getState() == MQeTransaction.STATE_ACTIVE) );
	}


	// returns if the session is stopped
	boolean isStopped()
	{
		return (startState == STOPPED);
	}

	// if session is closed
	boolean isClosed()
	{
		return (startState == CLOSED);
	}

	// see if the session is open and can be used
	void checkSessionOpen() throws JMSException
	{
		MQeTrace.trace(this, (short) -8738, 65540L);
		try
		{
			if (isClosed())
			{
				javax.jms.IllegalStateException jmsie = new javax.jms.IllegalStateException("Session is closed");
				MQeTrace.trace(this, (short) -8739, 98304L, jmsie);
				throw jmsie;
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8740, 65544L);
		}
	}

	// does checks to ensure valid async interaction
	void checkAsync() throws JMSException
	{
		MQeTrace.trace(this, (short) -8741, 65540L);
		try
		{
			// always allow if stopped, otherwise only allowed on the
			// async thread
			if ( !isStopped() )
			{
				// the onMessage method of the MessageListener could be executing on a different
				// thread to the one used by createConnection
				if (asyncThread != null)
				{
					if (Thread.currentThread() != asyncThread)
					{
						JMSException jmsce = new JMSException("an async listener is active, cannot use this method on another thread");
						MQeTrace.trace(this, (short) -8742, 98304L, jmsce);
						throw jmsce;
					}
				}
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8743, 65544L);
		}
	}

	// for checking the receive methods of message consumer
	void checkAsyncForReceive() throws JMSException
	{
		MQeTrace.trace(this, (short) -8744, 65540L);
		try
		{
			if (asyncThread != null) // if there is an async thread using the receive method,
										// it must be on the same thread
			{
				// Unlike checkAsync, this ignores the stopped state: once a listener thread
				// exists, a receive from any other thread fails.
				if (Thread.currentThread() != asyncThread)
				{
					JMSException jmsce = new JMSException("an async listener has been created, cannot use this method");
					MQeTrace.trace(this, (short) -8745, 98304L, jmsce);
					throw jmsce;
				}
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8746, 65544L);
		}
	}

	// determine if the current thread == async thread
	boolean onAsyncThread()
	{
		return ( Thread.currentThread() == asyncThread );
	}


	// for a listener being successfully added to the session
	void listenerAdded()
	{
		MQeTrace.trace(this, (short) -8747, 65540L);
		asyncListeners++;

		// create the event processing thread
		if (asyncThread == null)
		{
			// One delivery thread serves every listener in the session, and it is created for the
			// first listener only.
			asyncThread = new MQeAsyncThread(this);
			asyncThread.start();
		}
		MQeTrace.trace(this, (short) -8748, 65544L);
	}

	// for a listener being removed from the session
	void listenerRemoved()
	{
		MQeTrace.trace(this, (short) -8749, 65540L);
		asyncListeners--;

		// if there are no more listeners then dispose of the async thread
		if ( (asyncListeners == 0) && (asyncThread != null) )
		{
			// When the last listener is removed, the thread is woken and then joined, so this call
			// blocks until the thread has ended. An interrupt ends the wait early and is kept set on
			// the calling thread.
			asyncThread.notifyListener();

			if (asyncThread != null)
			{
				try
				{
					asyncThread.join();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		MQeTrace.trace(this, (short) -8750, 65544L);
	}

	// returns the number of attempts to redeliver an async message before
	// rejecting the message as poison
	int getMaxDeliveryAttempts()
	{
		MQeTrace.trace(this, (short) -8751, 65540L);

		// CLIENT_ACKNOWLEDGE and transacted sessions allow a single attempt. AUTO and DUPS_OK
		// allow MAX_DELIVERY_ATTEMPTS, which is 3.
		int rval = 1;

		if (!transacted)
		{
			// AUTO and DUPS_OK allow several delivery attempts
			if (acknowledgeMode == AUTO_ACKNOWLEDGE ||
				acknowledgeMode == DUPS_OK_ACKNOWLEDGE)
				rval = MAX_DELIVERY_ATTEMPTS;
		}
		// else just use 1 as rollback will be called

		MQeTrace.trace(this, (short) -8752, 65544L);
		return rval;
	}

	void waitForAsyncThread(MQeMessageConsumer mce)
	{
		// wait for the async thread to stop processing messages ( if there is one )
		if (asyncThread != null)
			asyncThread.waitForStop(mce);
	}

	// called by the asyncThread to remove itself
	void removeAsyncThread()
	{
		MQeTrace.trace(this, (short) -8753, 65540L);
		asyncThread = null;
		MQeTrace.trace(this, (short) -8754, 65544L);
	}

	int getNumAsyncEvents()
	{
		return listenEvents.size();
	}

	// take the event from the queue, or null if empty
	MQeMessageConsumer getNextAsyncEvent()
	{
		Object o = null;
		MQeMessageConsumer mce = null;

		// Events are taken oldest first. The result is null for an empty queue, and also for an
		// entry that is not a consumer, which is still removed.
		if (listenEvents.size() > 0)
		{
			o = listenEvents.elementAt(0);
			listenEvents.removeElementAt(0);

			if (o instanceof MQeMessageConsumer)
				mce = (MQeMessageConsumer) o;
		}
		return mce;
	}

	void addEvent(MQeMessageConsumer mce)
	{
		// The event is always queued. When no thread exists or no transaction is active, it waits
		// until start, commit, rollback or recover notifies the thread.
		listenEvents.addElement(mce);

		// check that there is an async thread and the transaction is active
		if ( (asyncThread != null) && (isTransactionActive()) )
			asyncThread.notifyListener();
	}

	// get the number of asynchronous listeners for this session
	int getNumAsyncListeners()
	{
		return asyncListeners;
	}

	// return the parent connection
	MQeConnection getConnection()
	{
		return connection;
	}

	// returns the object used for synchronization of state changes
	Object getStateLock()
	{
		return stateLock;
	}

	// get the transaction status of this session ( transacted or NOT )
	boolean getTransactionMode()
	{
		return transacted;
	}

	// get the transaction associated with this session
	MQeTransaction getTransaction()
	{
		return transaction;
	}

	// see if the destination / connection combination are legal
	void checkDestinationValid(Destination dest, boolean incoming) throws JMSException
	{
		MQeTrace.trace(this, (short) -8755, 65540L);
		try
		{
			// check if null first, throw IDE as defined in JMS spec
			if (dest == null)
			{
				InvalidDestinationException idse = new InvalidDestinationException("destination is null");
				MQeTrace.trace(this, (short) -8758, 98304L, idse);
				throw idse;
			}

			// Topics, and destinations that are neither Queue nor Topic, pass without further
			// checks.
			if (dest instanceof Queue)
			{
				MQeTrace.trace(this, (short) -8756, 2162688L);

				// check the queue is one owned by the connection
				if (dest instanceof TemporaryQueue)
					checkTemporaryQueue( (MQeTemporaryQueue) dest);

				// need to check queue is legal as can have either vanilla Queue
				// or an MQeQueue
				checkQueue( (Queue) dest, incoming);
			}
			else if (dest instanceof Topic)
			{
				MQeTrace.trace(this, (short) -8757, 2162688L);
			}
		}
		finally
		{
			MQeTrace.trace(this, (short) -8759, 65544L);
		}
	}

	// see if the queue can be resolved by the queue manager
	void checkQueue(Queue q, boolean consumer) throws JMSException
	{
		MQeTrace.trace(this, (short) -8760, 65540L);
		try
		{
			// if not an MQeQueue there is a problem
			if ( !(q instanceof MQeJMSQueue) )
			{
				InvalidDestinationException idse = new InvalidDestinationException("Queue is not a MQeJMSQueue");
				MQeTrace.trace(this, (short) -8761, 98304L, idse);
				throw idse;
			}

			//  attempt to resolve the queue using the MQeAdministrator interface.
			String qMgrName = ( (MQeJMSQueue) q).getMQeQMgrName();
			String qName = ( (MQeJMSQueue) q).getMQeQueueName();

			Hashtable hashTable = null;
			try
			{
				// Any exception from building the administrator or from the lookup becomes an
				// InvalidDestinationException. A null table means the queue is accepted as the
				// MQeJMSQueue describes it.
				MQeAdministrator mqeAdmin = new MQeAdministrator(getConnection().getQueueManager());
				hashTable = mqeAdmin.getQueueInformation(qMgrName, qName);
			}
			catch (Exception e)
			{
				InvalidDestinationException idse = new InvalidDestinationException("Cannot resolve " + qMgrName + "/" + qName);
				MQeTrace.trace(this, (short) -8762, 98304L, idse);
				throw idse;
			}

			// if we have a hashtable, we might need to check the mode of the queue
			if (hashTable != null)
			{
				// When the table is not null it must hold an Integer under "QI". With the checks
				// below, 6 has both bits set and counts as remote synchronous, which is rejected
				// unless synchronousAllowed. A value of 4 is remote but not synchronous, so only
				// producers may use it. Values of 2 or 0 pass both checks.
				int queueInfo = ( (Integer) hashTable.get("QI")).intValue();

				// only allow remote synchronous queues where permitted
				if (isRemoteSync(queueInfo) && !( (MQeJMSQueue) q).synchronousAllowed)
				{
					JMSException jmsce = new JMSException("Remote synchronous queues not supported");
					MQeTrace.trace(this, (short) -8763, 98304L, jmsce);
					throw jmsce;
				}

				// checks that it is a consumer. If a producer (then incoming == false), dont check
				if (isRemote(queueInfo) && !isRemoteSync(queueInfo) && consumer)
				{
					JMSException jmsce = new JMSException("browse/receive from remote asynchronous queues not supported");
					MQeTrace.trace(this, (short) -8764, 98304L, jmsce);
					throw jmsce;
				}
			}
			// hashtable == null, trust the definition provided by the user
		}
		finally
		{
			MQeTrace.trace(this, (short) -8765, 65544L);
		}
	}

	// checks the TemporaryQueue dest is owned by the connection
	void checkTemporaryQueue(MQeTemporaryQueue tempDest) throws JMSException
	{
		// check this connection owns this temp queue
		if ( getConnection().ownsTemporaryDestination(tempDest) == false)
		{
			InvalidDestinationException idse =
				new InvalidDestinationException("temporary queue " +
												tempDest.getQueueName() + " not owned by this connection");
			MQeTrace.trace(this, (short) -8766, 98304L, idse);
			throw idse;
		}
	}

	// checks queue info to see if this queue is a remote sync queue
	boolean isRemoteSync(int queueInfo)
	{
		return ((queueInfo & 2) == 2 &&
			  (queueInfo & 4) == 4);
	}

	// checks queue info to see if this is remote queue
	boolean isRemote(int queueInfo)
	{
		return ( (queueInfo & 4) == 4);
	}

	public String toString()
	{
		StringBuffer strBuf = new StringBuffer();

		strBuf.append("Class           : ") .append(getClass().getName()).append("\n");
		strBuf.append("isStarted       : ") .append(startState == STARTED ? "yes" :
											 "no").append("\n");
		strBuf.append("isTransacted    : ") .append(transacted).append("\n");
		strBuf.append("async listeners : ") .append(asyncListeners).append(
			"\n");
		strBuf.append("unack msgs      : ") .append(num_not_acknowledged).append("\n");

		return strBuf.toString();
	}

}

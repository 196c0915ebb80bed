/*
 * Queue destination whose queue manager and queue names are held by MQeDestination, plus two
 * flags, one for MQ native use and one for synchronous use, both false until a setter changes
 * them. getQueueName and toString both return the superclass's string form.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeTrace;

import javax.jms.JMSException;
import javax.jms.Queue;

public class MQeJMSQueue extends MQeDestination implements Queue
{
  public static short[] version = {2, 0, 2, 16};
  
  //by default the queue is not an MQ native queue
  boolean isMQNative = false;
  //by default synchronous use is not allowed
  boolean synchronousAllowed = false;

  
  public MQeJMSQueue() 
  {
    MQeTrace.trace(this, (short)-7101, 1114116L);

    MQeTrace.trace(this, (short)-7102, 1114120L);
  }

  
  public MQeJMSQueue(String qName) throws JMSException  
  {
    super(qName);

    MQeTrace.trace(this, (short)-7103, 1114120L);
  }

  
  public MQeJMSQueue(String qmgrName, String qName) throws JMSException 
  {
    super(qmgrName, qName);

    MQeTrace.trace(this, (short)-7104, 1114120L);
  }

  
  public String getQueueName() throws JMSException
  {
    // The queue name is the superclass string form, so it follows whatever format
    // MQeDestination.toString produces.
    return super.toString();
  }

  
  public String toString() 
  {
    return super.toString();
  }  

  
  public void setMQNative(boolean isMQNative) 
  {
    this.isMQNative = isMQNative;
  }

  
  public boolean getMQNative()
  {
    return isMQNative;
  }
  
  public void setSynchronousAllowed (boolean synchronousAllowed)
  {
    this.synchronousAllowed = synchronousAllowed;
  }

  
  public boolean getSynchronousAllowed()
  {
    return synchronousAllowed;
  }
}

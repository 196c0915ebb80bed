/*
 * Exposes the fields of one JMS Message to a selector matcher through the FormattedMessage
 * interface. The matcher asks getFieldValue for each name, which reads either a message property
 * or a standard JMS header from the wrapped message. The result is then converted into the
 * matcher's value types: BooleanValue.NULL for absent values, the String itself, a BooleanValue,
 * or a NumericValue. The header and topic lookups return false or null for every name, so
 * getFieldValue is the only source of data.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.disthubmqe.impl.matching.BadMessageFormatMatchingException;
import com.ibm.mqe.disthubmqe.impl.matching.FormattedMessage;
import com.ibm.mqe.disthubmqe.impl.matching.NoSuchFieldNameException;
import com.ibm.mqe.disthubmqe.impl.matching.selector.BooleanValue;
import com.ibm.mqe.disthubmqe.impl.matching.selector.NumericValue;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.Topic;

public class MQeSelectorDataAccessor implements FormattedMessage {
  public static short[] version = {2,0,2,16};

  /**
   * Set once by the constructor; every lookup in getFieldValue reads this message.
   */
  private Message omsgJMS;

  public MQeSelectorDataAccessor(Message msgJMS) {
    omsgJMS = msgJMS;
  }

  public boolean isValidHeaderValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException {
   
    return false;
  }

  public Object getHeaderValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException {

    return null;
  }

  public Object getHeaderStringValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException {
  
    return null;
  }

  public Object getHeaderNumberValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException {

    return null;
  }
 
  public String getPropertiesTopic()
    throws BadMessageFormatMatchingException {

    return null;
  }

  public Object getFieldValue(String name)
    throws BadMessageFormatMatchingException, NoSuchFieldNameException {
    
    try {
      Object value = null;

      // Prefixes are tested from the most specific to the least, because names beginning "JMSX" or
      // "JMS_" also begin with "JMS". If the plain "JMS" test came first, "JMSXGroupID" would
      // reach the header branch, match no header name, and yield null.
      if(name.indexOf("JMSX") == 0) {
	
        // try JMSX
	value = omsgJMS.getObjectProperty(name);

      } else if(name.indexOf("JMS_") == 0) {

        // return null as these values are not included
	value = null;

      } else if(name.indexOf("JMS") == 0) {
        
        // try JMS
	if (name.equals("JMSCorrelationID")) {

	  value = omsgJMS.getJMSCorrelationID();

	} else if (name.equals("JMSDeliveryMode")) {

          int del = omsgJMS.getJMSDeliveryMode();
          // The delivery mode becomes the name of its constant, so a selector compares it as text.
          // Any other int yields null.
          switch(del) {
            case DeliveryMode.PERSISTENT:
              value = new String( "PERSISTENT" );
              break;
            case DeliveryMode.NON_PERSISTENT:
              value = new String( "NON_PERSISTENT" );
              break;
            default:
              value = null;
              break;
  	  }

	} else if (name.equals("JMSDestination")) {

	  Destination destination = omsgJMS.getJMSDestination();

          // A null destination, or one that is neither a Queue nor a Topic, leaves value null.
          if( destination instanceof javax.jms.Queue) {
            javax.jms.Queue queue = (javax.jms.Queue) destination;	
            value = queue.getQueueName();
	  } else if( destination instanceof javax.jms.Topic ) {
            javax.jms.Topic topic = (javax.jms.Topic) destination;
            value = topic.getTopicName();
          }

        } else if (name.equals("JMSExpiration")) {

          value = new Long( omsgJMS.getJMSExpiration() );
  
        } else if (name.equals("JMSMessageID")) {

	  value = omsgJMS.getJMSMessageID();

	} else if (name.equals("JMSPriority")) {

          value = new Integer( omsgJMS.getJMSPriority() );

	} else if (name.equals("JMSRedelivered")) {

	  value = new Boolean( omsgJMS.getJMSRedelivered() );  

        } else if (name.equals("JMSReplyTo")) {

	  Destination destination = omsgJMS.getJMSReplyTo();

          if( destination instanceof javax.jms.Queue) {
            javax.jms.Queue queue = (javax.jms.Queue) destination;	
            value = queue.getQueueName();
	  } else if( destination instanceof javax.jms.Topic ) {
            javax.jms.Topic topic = (javax.jms.Topic) destination;
            value = topic.getTopicName();
          }

	} else if (name.equals("JMSTimestamp")) {

          value = new Long( omsgJMS.getJMSTimestamp() );

	} else if (name.equals("JMSType")) {

          value =  omsgJMS.getJMSType();
	}	
      } else {

	// try user defined
	value = omsgJMS.getObjectProperty(name);
      }

      // Anything that stays null, such as "JMS_X" or an unrecognised "JMSFoo", becomes
      // BooleanValue.NULL. "JMSPriority" with priority 4 becomes an Integer and then
      // NumericValue(4).
      if (value == null) {

	return BooleanValue.NULL;

      } else if(value instanceof String) {

	return value;

      } else if(value instanceof Boolean) {

	return BooleanValue.valueOf((Boolean) value); 

      } else { // Short, Integer, Long, Float, Double

	return new NumericValue((Number) value);

      }
	
    } catch(javax.jms.JMSException se) {

      // Any JMSException from the message is reported to the matcher as a missing field, with the
      // name and cause in the text.
      throw new NoSuchFieldNameException("JMSException: " + name + " " + se.toString());
    
    }
  }
    
}

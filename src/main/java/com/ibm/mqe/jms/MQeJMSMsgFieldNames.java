package com.ibm.mqe.jms;

/** 
 * JMS related implementation specific constants for field names/class names used in messages.
 *
 */
public interface MQeJMSMsgFieldNames {

   // internal level identifier
   public static short[] version = {2, 0, 2, 16};

   /**
    * JMS version of the message.
    */
   public static final short JMS_VERSION = 1;

   /**
    * Classname field.
    */
   public static final String MQe_JMS_CLASS = "MQeJMSMessageClass";

   /**
    * Body field.
    */
   public static final String MQe_JMS_BODY = "MQeJMSBody";

   /**
    * Header section.
    */
   public static final String MQe_JMS_HEADER = "MQeJMSHeaderFields";

   /** 
    * Property section.
    */
   public static final String MQe_JMS_PROPERTIES = "MQeJMSPropertyFields";

   /** 
    * Provider Property section.
    */
   public static final String MQe_JMS_PS_PROPERTIES = "MQeJMSProviderPropertyFields";

   /** 
    * X property section.
    */
   public static final String MQe_JMSX_PROPERTIES = "MQeJMSXPropertyFields";

   /**
    * JMSDestination field.
    */
   public static final String MQe_JMS_DESTINATION = "MQeJMSDestination";

   /**
    * JMSDeliveryMode field.
    */
   public static final String MQe_JMS_DELIVERYMODE = "MQeJMSDeliveryMode";

   /**
    * JMSMessageID field.
    */
   public static final String MQe_JMS_MESSAGEID = "MQeJMSMessageID";

   /**
    * JMSTimeStamp field.
    */
   public static final String MQe_JMS_TIMESTAMP = "MQeJMSTimestamp";

   /**
    * JMSCorrelationID field.
    */
   public static final String MQe_JMS_CORRELATIONID = "MQeJMSCorrelationID";

   /**
    * JMSReplyTo field.
    */
   public static final String MQe_JMS_REPLYTO = "MQeJMSReplyTo";

   /**
    * JMSRedelivered field.
    */
   public static final String MQe_JMS_REDELIVERED = "MQeJMSRedelivered";

   /**
    * JMSType field.
    */
   public static final String MQe_JMS_TYPE = "MQeJMSType";

   /**
    * JMSExpiration field.
    */
   public static final String MQe_JMS_EXPIRATION = "MQeJMSExpiration";

   /**
    * JMSPriority field.
    */
   public static final String MQe_JMS_PRIORITY = "MQeJMSPriority";
}

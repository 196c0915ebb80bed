/*
 * Converts between JMS messages and MQe message objects, in both directions. toMsgObject first
 * turns any foreign JMS message into an MQeMessage. It then writes correlation id, reply-to,
 * expiry, priority, a version stamp and the message class as top-level fields, nests the header
 * fields and three property groups as sub-fields, and adds the exported body unless the class is
 * the null class. toJMSMessage checks the version stamp, builds the subclass named by the stored
 * class, and replays header, properties and body. A message object without the version stamp is
 * wrapped whole into a bytes message instead.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

public class MQeJMSMsgWrapper implements MQeJMSMsgFieldNames
{
  public static short[] version = {2, 0, 2, 16};

  
  public static MQeMsgObject toMsgObject(Message jmsMsg) throws Exception
  {
    // The exit trace sits in the finally block, so it is written even when a conversion step
    // throws.
    MQeTrace.trace((Object)null, (short)-7001, 1114116L);
    
    try
    {
      MQeMessage mqeMsg = null;
      MQeMsgObject msgObj = null;
      
      // A non-MQe message is converted first, so every later step can use MQeMessage accessors
      // such as _exportBody.
      if (jmsMsg instanceof MQeMessage)
        mqeMsg = (MQeMessage)jmsMsg;
      else
        mqeMsg = MQeJMSMsgConverters.convertAlienMessage(jmsMsg);
      
      msgObj = new MQeMsgObject();
      
      // The correlation id is written only when present; applyHeaderFields and toBytesMessage
      // mirror this with a contains check.
      if (mqeMsg.getJMSCorrelationIDAsBytes() != null)
        msgObj.putArrayOfByte("\u00b0", mqeMsg.getJMSCorrelationIDAsBytes());

      Destination jmsReplyTo = mqeMsg.getJMSReplyTo();
      
      if (jmsReplyTo != null)
      {
        // For an MQeJMSQueue both the queue manager name and the queue name come straight from its
        // getters.
        if (jmsReplyTo instanceof MQeJMSQueue)
        {
          msgObj.putAscii("\u00b6", ((MQeJMSQueue)jmsReplyTo).getMQeQMgrName());
          msgObj.putAscii("\u00b5", ((MQeJMSQueue)jmsReplyTo).getMQeQueueName());
        }
        else
        {
          // The WebSphere MQ queue is matched by class name string rather than instanceof; any
          // other Destination type writes no reply-to fields.
          if (jmsReplyTo.getClass().getName().equals("com.ibm.mq.jms.MQQueue"))
          { 
            msgObj.putAscii("\u00b6", "");
            String qName = ((Queue)jmsReplyTo).getQueueName();
            qName = qName.substring(qName.lastIndexOf('/') + 1);
            msgObj.putAscii("\u00b5", qName);
          }
        }
      }

      // A positive expiry is stored as a long absolute time; zero or negative is stored as int 0,
      // which applyHeaderFields and toBytesMessage read back as no expiry.
      if (mqeMsg.getJMSExpiration() > 0L)
        msgObj.putLong("\u00ba", mqeMsg.getJMSExpiration());
      else
        msgObj.putInt("\u00ba", 0);
      // The priority is narrowed to a byte, which holds the JMS range 0 to 9.
      msgObj.putByte("\u00b3", new Integer(mqeMsg.getJMSPriority()).byteValue());
      // This stamp is what toJMSMessage tests to tell an object built here from any other message
      // object.
      msgObj.putShort("\u00bc", JMS_VERSION);
      
      msgObj.putAscii(MQe_JMS_CLASS, getMessageClass(mqeMsg));

      // msgObj is passed because the message id is derived from its timestamp.
      msgObj.putFields(MQe_JMS_HEADER, buildHeaderFields(mqeMsg, msgObj));

      // Each of the three property groups is always written, empty when its getter returns null,
      // so applyProperties can read the JMSX group without a contains check.
      MQeFields props = getPropertyFields(mqeMsg);
      
      if (props != null)
        msgObj.putFields(MQe_JMS_PROPERTIES, props);
      else
        msgObj.putFields(MQe_JMS_PROPERTIES, new MQeFields());

      props = getXPropertyFields(mqeMsg);
      
      if (props != null)
        msgObj.putFields(MQe_JMSX_PROPERTIES, props);
      else
        msgObj.putFields(MQe_JMSX_PROPERTIES, new MQeFields());
      
      props = getProviderPropertyFields(mqeMsg);

      if (props != null)
        msgObj.putFields(MQe_JMS_PS_PROPERTIES, props);
      else
        msgObj.putFields(MQe_JMS_PS_PROPERTIES, new MQeFields());
      
      // No body field is written for the null class; toJMSMessage skips the import for that class
      // to match.
      if (getMessageClass(mqeMsg) != MQeMessage.CLASS_NULL)
        msgObj.putArrayOfByte(MQe_JMS_BODY, mqeMsg._exportBody());
        
      return msgObj;
    }  	
    finally 
    {
      MQeTrace.trace((Object)null, (short)-7003, 1114120L);		
    }
  }

  
  public static MQeMessage toJMSMessage(MQeMsgObject msgObj) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7004, 1114116L);
      
    MQeMessage jmsMsg = null;
      
    // The presence of the version stamp separates objects built by toMsgObject from plain MQe
    // messages, which take the else branch.
    if (msgObj.contains("\u00bc"))
    {
      short fromVersion = msgObj.getShort("\u00bc");
      
      if (fromVersion != JMS_VERSION)
      {
        JMSException jmsE = new JMSException("JMS version mismatch, was " + fromVersion + " expecting " + JMS_VERSION);
        MQeTrace.trace((Object)null, (short)-7005, 98304L, jmsE);
        throw jmsE;   			
      }
      
      // Each class name maps to one MQeMessage subclass; an unknown name throws before any header
      // or property is applied.
      String messageClass = msgObj.getAscii(MQe_JMS_CLASS);
      
      if (messageClass.equals(MQeMessage.CLASS_TEXT))
        jmsMsg = new MQeTextMessage();
      else if (messageClass.equals(MQeMessage.CLASS_OBJECT))
        jmsMsg = new MQeObjectMessage();
      else if (messageClass.equals(MQeMessage.CLASS_BYTES))
        jmsMsg = new MQeBytesMessage();
      else if (messageClass.equals(MQeMessage.CLASS_NULL) || messageClass.equals(MQeMessage.CLASS_NULL))
        jmsMsg = new MQeNullMessage();
      else if (messageClass.equals(MQeMessage.CLASS_MAP))
        jmsMsg = new MQeMapMessage();
      else if (messageClass.equals(MQeMessage.CLASS_STREAM))
        jmsMsg = new MQeStreamMessage();
      else
      {
        JMSException jmsE = new JMSException("invalid message type: " + messageClass);
        MQeTrace.trace((Object)null, (short)-7007, 98304L, jmsE);
        throw jmsE;   			
      }
        
      MQeTrace.trace((Object)null, (short)-7008, 2162688L, messageClass);
      // Header and properties are applied to the new message before its body is imported.
      applyHeaderFields(msgObj, jmsMsg);
      applyProperties(msgObj, jmsMsg);        
      if (!messageClass.equals(MQeMessage.CLASS_NULL) && !messageClass.equals(MQeMessage.CLASS_NULL))
        jmsMsg._importBody(msgObj.getArrayOfByte(MQe_JMS_BODY));      
    }
    else
    {
      try 
      {
        // Any failure while wrapping is rethrown as a JMSException with the original exception
        // linked.
        jmsMsg = toBytesMessage(msgObj);
      } catch (Exception e) 
      {
        JMSException jmsE = new JMSException("MQeMsgObject conversion failed");
        MQeTrace.trace((Object)null, (short)-7010, 98304L, jmsE, e);
        jmsE.setLinkedException(e);
        throw jmsE;   			
      }
    }
      
    MQeTrace.trace((Object)null, (short)-7011, 1114120L);
    
    return jmsMsg;
  }	

  
  /**
   * The instanceof tests run in order, so a message matching more than one handled type gets the
   * first matching class name. Any other type throws.
   */
  private static String getMessageClass(MQeMessage jmsMsg) throws JMSException
  {
    String messageClass = null;
    MQeTrace.trace((Object)null, (short)-7012, 65540L);
  
    if (jmsMsg instanceof MQeNullMessage)
      messageClass = MQeMessage.CLASS_NULL;
    else if (jmsMsg instanceof MQeTextMessage)
      messageClass = MQeMessage.CLASS_TEXT;
    else if (jmsMsg instanceof MQeObjectMessage)
      messageClass = MQeMessage.CLASS_OBJECT; 
    else if (jmsMsg instanceof MQeBytesMessage)
      messageClass = MQeMessage.CLASS_BYTES;
    else if (jmsMsg instanceof MQeMapMessage)
      messageClass = MQeMessage.CLASS_MAP;
    else if (jmsMsg instanceof MQeStreamMessage)
      messageClass = MQeMessage.CLASS_STREAM;
    else
    {
      JMSException jmsE = new JMSException("unsupported message type");
      MQeTrace.trace((Object)null, (short)-7013, 98304L, jmsE);
      throw jmsE;   			
    }	
  
    MQeTrace.trace((Object)null, (short)-7014, 2162688L, messageClass);
    MQeTrace.trace((Object)null, (short)-7015, 65544L);       

    return messageClass;
  }

  
  /**
   * A fresh message id is generated from the default queue manager's name and msg's timestamp,
   * hex-encoded and prefixed with "ID:", so any id the JMS message already had is not carried
   * over.
   */
  private static MQeFields buildHeaderFields(MQeMessage jmsMsg, MQeMsgObject msg) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7016, 65540L);
    
    MQeFields fields = new MQeFields();
    
    fields.putInt(MQe_JMS_DELIVERYMODE, jmsMsg.getJMSDeliveryMode());
    fields.putBoolean(MQe_JMS_REDELIVERED, jmsMsg.getJMSRedelivered());
    fields.putAscii(MQe_JMS_TYPE, jmsMsg.getJMSType());

    // MQeJMSMessageID:
    byte[] tmp = MQeJMSUtilityMethods.generateMessageID(MQeQueueManager.getDefaultQueueManager().getName(), msg.getTimeStamp());
    StringBuffer buf = new StringBuffer();
    MQeJMSUtilityMethods.binToHex(tmp, 0, tmp.length, buf);    
    fields.putUnicode(MQe_JMS_MESSAGEID, "ID:" + buf.toString());
    
    MQeTrace.trace((Object)null, (short)-7017, 65544L);       
    
    return fields;
  }

  
  /**
   * Collects the properties whose names pass isSettablePropertyName and do not start with "JMSX".
   * It returns null rather than an empty MQeFields when none match, and toMsgObject substitutes an
   * empty group.
   */
  private static MQeFields getPropertyFields(MQeMessage jmsMsg) throws Exception
  {
    boolean anyProperties = false;
    MQeTrace.trace((Object)null, (short)-7018, 65540L);       

    try
    {
      MQeFields fields = new MQeFields();
      Enumeration propertyNames = jmsMsg.getPropertyNames();
      
      while (propertyNames.hasMoreElements())
      {
        String name = (String)propertyNames.nextElement();
        
        if (jmsMsg.isSettablePropertyName(name) && !name.startsWith("JMSX"))
        {
          putProperty(jmsMsg.getObjectProperty(name), name, fields);
          anyProperties = true;
        }
      }
        
      if (!anyProperties)
        return null;
        
      return fields;
    }
    finally
    {
      MQeTrace.trace((Object)null, (short)-7019, 65544L);
    }
  }
  
  
  /**
   * Same scan as getPropertyFields, keeping only names that start with "JMSX"; returns null when
   * none match.
   */
  private static MQeFields getXPropertyFields(MQeMessage jmsMsg) throws Exception
  {
    boolean anyProperties = false;
    MQeTrace.trace((Object)null, (short)-7020, 65540L);       

    try
    {
      MQeFields fields = new MQeFields();
      Enumeration propertyNames = jmsMsg.getPropertyNames();
      
      while (propertyNames.hasMoreElements())
      {
        String name = (String)propertyNames.nextElement();
        
        if (name.startsWith("JMSX"))
        {
          putProperty(jmsMsg.getObjectProperty(name), name, fields);
          anyProperties = true;
        }
      }
        
      if (!anyProperties)
        return null;
        
      return fields;
    }
    finally
    {
      MQeTrace.trace((Object)null, (short)-7021, 65544L);
    }
  }
  
  
  /**
   * Same scan again, keeping names that start with "JMS_"; returns null when none match.
   */
  private static MQeFields getProviderPropertyFields(MQeMessage jmsMsg) throws Exception
  {
    boolean anyProperties = false;
    MQeTrace.trace((Object)null, (short)-7022, 65540L);       

    try
    {
      MQeFields fields = new MQeFields();
      Enumeration propertyNames = jmsMsg.getPropertyNames();
      
      while (propertyNames.hasMoreElements())
      {
        String name = (String)propertyNames.nextElement();
        
        if (name.startsWith("JMS_"))
        {
          putProperty(jmsMsg.getObjectProperty(name), name, fields);
          anyProperties = true;
        }
      }
        
      if (!anyProperties)
        return null;
        
      return fields;
    }
    finally
    {
      MQeTrace.trace((Object)null, (short)-7023, 65544L);
    }
  }
  
  
  /**
   * Float and double are stored as their raw bit patterns, so the values round-trip exactly;
   * getPropertyValue reverses this with intBitsToFloat and longBitsToDouble. A null value or any
   * other type fails every test and throws.
   */
  private static void putProperty(Object prop, String name, MQeFields fields) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7024, 65540L);       

    try
    {
      if (prop instanceof Boolean)
        fields.putBoolean(name, ((Boolean)prop).booleanValue());
      else if (prop instanceof Byte)
        fields.putByte(name, ((Byte)prop).byteValue());
      else if (prop instanceof Short)
        fields.putShort(name, ((Short)prop).shortValue());
      else if (prop instanceof Integer)
        fields.putInt(name, ((Integer)prop).intValue());
      else if (prop instanceof Long)
        fields.putLong(name, ((Long)prop).longValue());
      else if (prop instanceof Float)
        fields.putFloatAsInt(name, Float.floatToIntBits(((Float)prop).floatValue()));
      else if (prop instanceof Double)
        fields.putDoubleAsLong(name, Double.doubleToLongBits(((Double)prop).doubleValue()));
      else if (prop instanceof String)
        fields.putUnicode(name, prop.toString());
      else
      {
        JMSException jmsE = new JMSException("invalid object property");
        MQeTrace.trace((Object)null, (short)-7025, 98304L, jmsE);
        throw jmsE;   			
      }
    }	
    finally 
    {
      MQeTrace.trace((Object)null, (short)-7026, 65544L);       
    }
  }

  
  private static void applyHeaderFields(MQeMsgObject msgObj, MQeMessage jmsMsg) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7027, 65540L);
    
    // The header group must be present, since its fields are read without a contains check.
    MQeFields fields = msgObj.getFields(MQe_JMS_HEADER);

    jmsMsg.setJMSDeliveryMode(fields.getInt(MQe_JMS_DELIVERYMODE));
    
    if (fields.contains(MQe_JMS_MESSAGEID))
      jmsMsg.setJMSMessageID(fields.getUnicode(MQe_JMS_MESSAGEID));
    // When the header has no timestamp, the timestamp falls back to a top-level field.
    if (fields.contains(MQe_JMS_TIMESTAMP))
      jmsMsg.setJMSTimestamp(fields.getLong(MQe_JMS_TIMESTAMP));
    else
      jmsMsg.setJMSTimestamp(msgObj.getLong("\u00b4"));
    
    if (msgObj.contains("\u00b0"))
      jmsMsg.setJMSCorrelationIDAsBytes(msgObj.getArrayOfByte("\u00b0"));
    
    if (msgObj.contains("\u00b5"))
    {
      String repQueue = msgObj.getAscii("\u00b5");
      // The reply-to queue manager stays null when only the queue name was stored.
      String repQmgr = null;
      
      if (msgObj.contains("\u00b6"))
        repQmgr = msgObj.getAscii("\u00b6");
      
      Destination dest = null;

      // Temporary queues are converted to a different class.
      if (repQueue.startsWith("SYSTEM.JMS.TEMP"))
        dest = new MQeTemporaryQueue(repQmgr, repQueue);
      else
        dest = new MQeJMSQueue(repQmgr, repQueue);
      
      jmsMsg.setJMSReplyTo(dest);
    }
    
    // Redelivered is set from the mere presence of the top-level field, not from its value.
    jmsMsg.setJMSRedelivered(msgObj.contains("\u00be"));
    jmsMsg.setJMSType(fields.getAscii(MQe_JMS_TYPE));
    
    // The expiry may be stored either as an int (relative, 0 meaning none)
    // or as a long (absolute time)
    if (msgObj.dataType("\u00ba") == '\u00c6')
    {
      int ttl = msgObj.getInt("\u00ba");
      
      if (ttl == 0)
        jmsMsg.setJMSExpiration(0L);
      else
        jmsMsg.setJMSExpiration(System.currentTimeMillis() + ttl);
    }
    else
      jmsMsg.setJMSExpiration(msgObj.getLong("\u00ba"));

    jmsMsg.setJMSPriority(msgObj.getByte("\u00b3"));

    MQeTrace.trace((Object)null, (short)-7028, 65544L);
  }

  
  /**
   * The JMSX group is fetched without a contains check, so it must exist; toMsgObject always
   * writes it. applyDeliveryInfo runs after all stored groups, so its values are set last.
   */
  private static void applyProperties(MQeMsgObject msgObj, MQeMessage jmsMsg) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7029, 65540L);
    
    if (msgObj.contains(MQe_JMS_PROPERTIES))
      applyPropertyFields(msgObj.getFields(MQe_JMS_PROPERTIES), jmsMsg);
    applyPropertyFields(msgObj.getFields(MQe_JMSX_PROPERTIES), jmsMsg);
    if (msgObj.contains(MQe_JMS_PS_PROPERTIES))
      applyPropertyFields(msgObj.getFields(MQe_JMS_PS_PROPERTIES), jmsMsg);
      
    applyDeliveryInfo(jmsMsg, msgObj);
    
    MQeTrace.trace((Object)null, (short)-7030, 65544L);
  }
  

  /**
   * Each field name becomes a property name, and getPropertyValue decodes its value.
   */
  private static void applyPropertyFields(MQeFields fields, MQeMessage jmsMsg) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7031, 65540L);    

    Enumeration fieldEnum = fields.fields();

    while (fieldEnum.hasMoreElements())
    {
      String propertyName = (String)fieldEnum.nextElement();
      jmsMsg._setReservedProperty(propertyName, getPropertyValue(fields, propertyName));
    }
    
    MQeTrace.trace((Object)null, (short)-7032, 65544L);       
  }

  
  /**
   * Each data-type code selects the matching getter and boxes the result; an unrecognised code
   * throws, and a missing name yields null.
   */
  private static Object getPropertyValue(MQeFields fields, String propertyName) throws Exception
  {
    Object propertyValue = null;
    MQeTrace.trace((Object)null, (short)-7033, 65540L);    

    try
    {
      if (fields.contains(propertyName))
      {
        MQeTrace.trace((Object)null, (short)-7034, 2162688L, new Integer(fields.dataType(propertyName)));
        
        if (fields.dataType(propertyName) == '\u00c3')
          propertyValue = new Boolean(fields.getBoolean(propertyName));
        else if (fields.dataType(propertyName) == '\u00c4')
        {
          // This type code serves both byte arrays and single bytes: the array getter is tried
          // first, and a single Byte is used only when that returns null.
          byte[] tmpObj = fields.getArrayOfByte(propertyName);
          
          if (tmpObj != null)
            propertyValue = tmpObj;
          else  
            propertyValue = new Byte(fields.getByte(propertyName));
        }  
        else if (fields.dataType(propertyName) == '\u00c5')
          propertyValue = new Short(fields.getShort(propertyName));
        else if (fields.dataType(propertyName) == '\u00c6')
          propertyValue = new Integer(fields.getInt(propertyName));
        else if (fields.dataType(propertyName) == '\u00c7')
          propertyValue = new Long(fields.getLong(propertyName));
        else if (fields.dataType(propertyName) == '\u00c8')
          propertyValue = new Float(Float.intBitsToFloat(fields.getFloatAsInt(propertyName)));
        else if (fields.dataType(propertyName) == '\u00c9')
          propertyValue = new Double(Double.longBitsToDouble(fields.getDoubleAsLong(propertyName)));
        else if (fields.dataType(propertyName) == '\u00c2')
          propertyValue = fields.getUnicode(propertyName);
        else
        {
          JMSException jmsE = new JMSException("unknown data type");
          MQeTrace.trace((Object)null, (short)-7035, 98304L, jmsE);
          throw jmsE;   			
        }
      }
      else
      {
        MQeTrace.trace((Object)null, (short)-7036, 2162688L);
      }
    }  	
    finally    
    {
      MQeTrace.trace((Object)null, (short)-7037, 65544L);
    }
      
    return propertyValue;
  }

  
  /**
   * Wraps a message object that has no JMS stamp. Header values come from its top-level fields
   * where present, the type and JMSXAppID are fixed texts, and the whole object serialised by
   * dump() becomes the bytes body.
   */
  private static MQeMessage toBytesMessage(MQeMsgObject msgObj) throws Exception
  {
    MQeTrace.trace((Object)null, (short)-7038, 65540L);
        
    try
    {
      MQeBytesMessage jmsMsg = new MQeBytesMessage();
      jmsMsg.setJMSTimestamp(msgObj.getTimeStamp());
      // The message id is built the same way as in buildHeaderFields, but from the object's own
      // stored name and time fields instead of the default queue manager.
      jmsMsg._internalSetMessageID(MQeJMSUtilityMethods.generateMessageID(msgObj.getAscii("\u00b2"), msgObj.getLong("\u00b4")));    
      if (msgObj.contains("\u00ba"))
      {
        // As in applyHeaderFields: an int expiry is relative, 0 meaning none; a long is absolute.
        if (msgObj.dataType("\u00ba") != '\u00c6')
          jmsMsg.setJMSExpiration(msgObj.getLong("\u00ba"));
        else if (msgObj.getInt("\u00ba") != 0)
          jmsMsg.setJMSExpiration(System.currentTimeMillis() + msgObj.getInt("\u00ba"));
      }
      if (msgObj.contains("\u00b0"))
        jmsMsg.setJMSCorrelationIDAsBytes(msgObj.getArrayOfByte("\u00b0"));
      if (msgObj.contains("\u00b3"))
        jmsMsg.setJMSPriority(msgObj.getByte("\u00b3"));
      jmsMsg.setJMSType("WMQe Java");
      applyDeliveryInfo(jmsMsg, msgObj);
      jmsMsg._setReservedProperty("JMSXAppID", "WebSphere MQe v" + version[0] + "." + version[1] + "." + version[2] + "." + version[3] + " (non-JMS)");

      byte[] body = msgObj.dump();  
      jmsMsg.writeBytes(body);
      // reset() puts the body into read-only mode at its start, so the receiver reads the dumped
      // bytes from the beginning.
      jmsMsg.reset();
      
      MQeTrace.trace((Object)null, (short)-7039, 2162688L, jmsMsg);

      return jmsMsg;
    }
    finally
    {
      MQeTrace.trace((Object)null, (short)-7040, 65544L);
    }
  }

  
  private static void applyDeliveryInfo(MQeMessage jmsMsg, MQeMsgObject msgObj) throws Exception
  {
    // The receive timestamp is the time of conversion, not the time the message was sent.
    jmsMsg.setLongProperty("JMSXRcvTimestamp", System.currentTimeMillis());

    // The delivery count is the stored count plus one, e.g. a stored 2 gives 3; with no stored
    // count it is 1.
    if (msgObj.contains("\u00be"))
      jmsMsg.setIntProperty("JMSXDeliveryCount", msgObj.getByte("\u00be") + 1);
    else
      jmsMsg.setIntProperty("JMSXDeliveryCount", 1);
  }
}

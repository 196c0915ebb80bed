package com.ibm.mqe.jms;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 *  Utility methods to convert messages from one type to another.
 *
 */
public class MQeJMSMsgConverters {

   // internal level identifier
   public static short[] version = {2, 0, 2, 16};

   // ---------------------------------------------------------------------------------------
   // ------------------------------------- JMS methods -------------------------------------
   // ---------------------------------------------------------------------------------------

   /**
    * Converts an alien message into an MQeMessage that will be accepted by WebSphere MQ Everyplace JMS.
    *
    * @param theAlienMsg the message to be converted.
    *
    * @exception javax.jms.JMSException The JMS Message may 
    * be malformed or there was an exception preventing conversion.
    */
   public static MQeMessage convertAlienMessage(Message theAlienMsg)
      throws JMSException {

      MQeMessage retValue = null;


      // The checks run in this order, so a message implementing more than one of these interfaces
      // is converted as the first one that matches.
      if (theAlienMsg instanceof TextMessage) {

         retValue = new MQeTextMessage(((TextMessage)theAlienMsg).getText());

      } else if (theAlienMsg instanceof ObjectMessage) {

         retValue = new MQeObjectMessage(((ObjectMessage)theAlienMsg).getObject());

      } else if (theAlienMsg instanceof BytesMessage) {

         boolean exceptionBoolean = false;
         MQeBytesMessage mqeBytesMessage = new MQeBytesMessage();
         
         // make sure we read all the bytes in
         ((BytesMessage)theAlienMsg).reset();

         // Only MessageEOFException ends the loop; any other JMSException from readByte propagates
         // out of the method. An empty body ends on the first read and yields an empty
         // MQeBytesMessage.
         do {
            try {
               // Bytes are copied one at a time so that the whole body is drained without knowing
               // its length in advance.
               mqeBytesMessage.writeByte(((BytesMessage)theAlienMsg).readByte()); // may throw an EOF exception
            } catch (MessageEOFException eofe) {
               exceptionBoolean = true;
            }
         } while (exceptionBoolean == false);

         retValue = mqeBytesMessage;

      } else if (theAlienMsg instanceof StreamMessage) {

         boolean exceptionBoolean = false;
         MQeStreamMessage mqeStreamMessage = new MQeStreamMessage();

         // make message stream ready
         ((StreamMessage)theAlienMsg).reset();

         // readObject returns each value in its own wrapper type, so the copy keeps the type of
         // every stream item. The loop ends only on MessageEOFException.
         do {
            try {
               mqeStreamMessage.writeObject(((StreamMessage)theAlienMsg).readObject()); // may throw an exception
            } catch (MessageEOFException eofe) {
               exceptionBoolean = true;
            }
         } while (exceptionBoolean == false);
         
         retValue = mqeStreamMessage;

      } else if (theAlienMsg instanceof MapMessage) {

         MQeMapMessage mqeMapMessage = new MQeMapMessage();

         // get data from Message
         Enumeration mapNamesEnumeration = ((MapMessage)theAlienMsg).getMapNames();

         String name = null;
         while (mapNamesEnumeration.hasMoreElements()) {
            name = (String)mapNamesEnumeration.nextElement();
            // getObject returns the value in its wrapper type, so the map copy keeps each entry's
            // type.
            mqeMapMessage.setObject(name, ((MapMessage)theAlienMsg).getObject(name));
         }

         retValue = mqeMapMessage;

      } else {
         // Any other message type fails here, before any header or property is copied.
         throw new JMSException("unknown message type");
      }

      
      // we have a particular message type to handle, now we need to get header values
      retValue.setJMSDestination(theAlienMsg.getJMSDestination());
      retValue.setJMSDeliveryMode(theAlienMsg.getJMSDeliveryMode());
      retValue.setJMSMessageID(theAlienMsg.getJMSMessageID());
      retValue.setJMSTimestamp(theAlienMsg.getJMSTimestamp());
      retValue.setJMSCorrelationID(theAlienMsg.getJMSCorrelationID());
      retValue.setJMSReplyTo(theAlienMsg.getJMSReplyTo());
      retValue.setJMSRedelivered(theAlienMsg.getJMSRedelivered());
      retValue.setJMSType(theAlienMsg.getJMSType());
      retValue.setJMSExpiration(theAlienMsg.getJMSExpiration());
      retValue.setJMSPriority(theAlienMsg.getJMSPriority());

      // we need to get all property names and their associated values from the message
      Enumeration propertyNames = theAlienMsg.getPropertyNames();
      String name = null;
      Object value = null;
      while (propertyNames.hasMoreElements()) {
         name = (String)propertyNames.nextElement();
         value = theAlienMsg.getObjectProperty(name);

         // now check the property name can be set
         if (retValue.isSettablePropertyName(name)) {
            retValue.setObjectProperty(name, value);
         }
      }

      return retValue;
   }

   //
   // ------------------ XML conversion ---------------------------
   // These methods are only needed for stream messages and map messages,
   // whose bodies would otherwise lose the data type of each value.
   //

   /**
    * Converts the body of a stream message to XML.
    *
    * @param bodyIn the body of the message as an array of bytes.
    * @return an array of bytes containing the body in XML format.
    *
    * @exception java.lang.Exception Something went wrong.
    */
   public static byte[] convertStreamBodyToXML(byte[] bodyIn) throws Exception {

      StringBuffer xmlStringBuffer = new StringBuffer();
      boolean exceptionBoolean = false;
      MQeStreamMessage mqeStreamMessage = new MQeStreamMessage();
      mqeStreamMessage._importBody(bodyIn);

      xmlStringBuffer.append("<stream>");

      // get data from Message
      do {
         try {
            // Each value's runtime type selects its dt attribute, which lets the reverse
            // conversion restore the type.
            formatElement("elt", mqeStreamMessage.readObject(), xmlStringBuffer); // may throw an exception
         } catch (MessageEOFException eofe) {
            exceptionBoolean = true;
         }
      } while (exceptionBoolean == false);

      xmlStringBuffer.append("</stream>");

      String xmlStringFR = xmlStringBuffer.toString();

      // Surrogate pairs inside string values have already been turned into character references by
      // backReference. Other non-ASCII characters are encoded here as UTF-8.
      return xmlStringFR.getBytes("UTF8");
   }

   /**
    * Converts the body of a map message to XML.
    *
    * @param bodyIn the body of the message as an array of bytes.
    * @return an array of bytes containing the body in XML format.
    *
    * @exception java.lang.Exception Something went wrong.
    */
   public static byte[] convertMapBodyToXML(byte[] bodyIn) throws Exception {

      StringBuffer xmlStringBuffer = new StringBuffer();

      xmlStringBuffer.append("<map>");

      MQeMapMessage mqeMapMessage = new MQeMapMessage();
      mqeMapMessage._importBody(bodyIn);

      // get data from Message
      Enumeration mapNamesEnumeration = mqeMapMessage.getMapNames();

      String name = null;
      while (mapNamesEnumeration.hasMoreElements()) {
         name = (String)mapNamesEnumeration.nextElement();
         
         Object read = mqeMapMessage.getObject(name);
         // The map name becomes the element tag as it is.
         formatElement(name, read, xmlStringBuffer);
      }

      xmlStringBuffer.append("</map>");

      String xmlStringFR = xmlStringBuffer.toString();

      return xmlStringFR.getBytes("UTF8");
   }

   //
   // +++++++++++++++++++ XML -> MQe
   // These methods translate xml message bodies to MQe format message bodies
   //

   /**
    * Converts the body of a stream message from XML format into MQe format.
    *
    * @param xmlBody the body of the message as an array of bytes.
    * @return an array of bytes containing the body in MQe format.
    *
    * @exception java.lang.Exception Something went wrong.
    *
    */
   public static byte[] convertXMLToStreamBody(byte[] xmlBody) throws Exception {
      MQeStreamMessage mqeStreamMessage = new MQeStreamMessage();

      String       currTok = null;
      String       tmpTag  = null;
      String       dType   = null; // dataType

      String xmlBodyString = new String(xmlBody, "UTF8");
      // Splitting on '<' and '>' makes every tag and every text run a token. Empty tokens are
      // skipped, so "<elt></elt>" yields "elt" and then "/elt". Text can contain no raw '<' or '>'
      // because backReference escapes them.
      StringTokenizer stElements = new StringTokenizer(xmlBodyString, "<>");
      currTok = stElements.nextToken();

      // The first token must be exactly "stream", with no attributes or prolog before it.
      if (currTok.equals("stream") == false) {
         throw new Exception("MQ message body does not contain a valid stream message");
      }

      currTok = stElements.nextToken();

      while (currTok.equals("/stream") == false) {
         // A self-closing tag such as "elt xsi:nil='true'/" is how formatElement writes a null.
         if (currTok.charAt(currTok.length() - 1 ) == '/') { // should be null type
            mqeStreamMessage.writeObject(null);
         } else {
            // The leading space is part of the match, so +4 skips " dt=". For example, "elt
            // dt='i4'" gives dType "'i4'", quotes included. deformatElement strips the quotes.
            int dtOff = currTok.indexOf(" dt=");
            if (dtOff != -1) { //dt is specified as an attribute
               dType = currTok.substring(dtOff + 4);
            } else { // need to make sure dType is set to default
               // The default is quoted like a real attribute value so that deformatElement can
               // strip it in the same way.
               dType = "'string'";
            }
            tmpTag = currTok;
            currTok = stElements.nextToken();
            // Only the closing tag of this element ends it empty; a text value may start with '/' too.
            if (currTok.equals("/" + new StringTokenizer(tmpTag).nextToken())) { //handle an empty element such as <elt></elt>
               // This accepts the expanded form of a nil element, "<elt xsi:nil='true'></elt>", as
               // a null too.
               if (tmpTag.indexOf("xsi:nil='true'") != -1) {
                  mqeStreamMessage.writeObject(null);
               } else {
                  mqeStreamMessage.writeObject(deformatElement(dType, ""));
               }
            } else {
               mqeStreamMessage.writeObject(deformatElement(dType, currTok));
               currTok = stElements.nextToken();
               // After a text token, the next token must be the closing tag.
               if ((currTok.charAt(0)) != '/') {
                  throw new MessageFormatException("barf");
               }
            }
         }
         // This steps past the closing tag, or past the self-closing tag, to the next element.
         currTok = stElements.nextToken();
      }

      return mqeStreamMessage._exportBody();
   }

   /**
    * Converts the body of map message from XML format to an MQe format.
    *
    * @param xmlBody the body of the message as an array of bytes.
    * @return an array of bytes containing the body in MQe format.
    *
    * @exception java.lang.Exception Something went wrong.
    *
    */
   public static byte[] convertXMLToMapBody(byte[] xmlBody) throws Exception {
      MQeMapMessage mqeMapMessage = new MQeMapMessage();

      String       currTok = null;
      String       dType   = null; // dataType
      String       tag     = null; // value for the tags in a List of Objects

      String xmlBodyString = new String(xmlBody, "UTF8");
      StringTokenizer stElements = new StringTokenizer(xmlBodyString, "<>");
      currTok = stElements.nextToken();

      if (currTok.equals("map") == false) {
         throw new Exception("MQ message body does not contain a valid map message");
      }

      currTok = stElements.nextToken();

      while (currTok.equals("/map") == false) {
         if (currTok.charAt(currTok.length() - 1 ) == '/') { // should be null type
            // The trailing '/' and the nil attribute are removed from the token.
            tag = currTok.substring(0, currTok.length() - 1); // get rid of the trailing '/'
            int nilOff = tag.lastIndexOf(" xsi:nil=");
            if (nilOff != -1) {
               tag = tag.substring(0, nilOff);
            }
            mqeMapMessage.setObject(tag, null);
         } else {
            int dtOff = currTok.indexOf(" dt=");
            if (dtOff != -1) { //dt is specified as an attribute
               dType = currTok.substring(dtOff + 4);
               // The tag is the text before " dt=". For example, "price dt='r8'" gives tag
               // "price".
               tag = currTok.substring(0, dtOff);
               // only the type attribute is split off from the tag
            } else { // need to make sure dType is set to default
               tag = currTok;
               dType = "'string'";
            }
            currTok = stElements.nextToken();
            if (currTok.equals("/" + tag)) { //handle an empty element such as <key></key>
               mqeMapMessage.setObject(tag, deformatElement(dType, ""));
            } else {
               mqeMapMessage.setObject(tag, deformatElement(dType, currTok));
               currTok = stElements.nextToken();
               if ((currTok.charAt(0)) != '/') {
                  throw new MessageFormatException("barf");
               }
            }
         }
         currTok = stElements.nextToken();
      }

      return mqeMapMessage._exportBody();
   }

   /**
    * Format an element according to the value it holds and which data type it contains.
    * @param key The key or tag of the current element.
    * @param value The value of the element.
    * @param bf An input and output parameter. All results are appended to this buffer.
    */
   private static void formatElement(String key, Object value, StringBuffer bf) throws Exception {
      bf.append("<");
      bf.append(key);
      if (value instanceof String) {
         bf.append(">");
         // Strings get no dt attribute. The reader falls back to 'string' when dt is absent.
         value = backReference((String)value);
      } else if (value instanceof Integer) {
         bf.append(" dt='i4'>");
      } else if (value instanceof Short) {
         bf.append(" dt='i2'>");
      } else if (value instanceof Byte) {
         bf.append(" dt='i1'>");
      } else if (value instanceof Long) {
         bf.append(" dt='i8'>");
      } else if (value instanceof Float) {
         bf.append(" dt='r4'>");
      } else if (value instanceof Double) {
         bf.append(" dt='r8'>");
      } else if (value instanceof byte[]) {
         bf.append(" dt='bin.hex'>");
         // binToHex writes the hex digits straight into bf. value stays a byte[], so the toString
         // step below is skipped for it.
         MQeJMSUtilityMethods.binToHex((byte[])value, 0, ((byte[])value).length, bf);
      } else if (value instanceof Boolean) {
         bf.append(" dt='boolean'>");
         if (((Boolean)value).booleanValue()) {
            // Booleans are written as "1" or "0", the only texts deformatElement accepts for
            // 'boolean'.
            value = "1";
         } else {
            value = "0";
         }
      } else if (value instanceof Character) {
         bf.append(" dt='char'>");
         value = backReference(((Character)value).toString());
      } else {
         // Any other non-null type gets no dt attribute and is written by toString, so it reads
         // back as a string.
         if (value == null || value == MQeMessage.NULL) {
            // The self-closing form is what the readers detect by the trailing '/'.
            bf.append(" xsi:nil='true'/>");
            return; // the element is already closed
         }
      }
      // byte arrays have already been written by binToHex
      if (!(value instanceof byte[])) {
         bf.append(value.toString());
      }
      bf.append("</");
      bf.append(key);
      bf.append(">");
      return;
   }

   /**
    * Format an element according to key/tag, value/text and type/attribute. Everything is automatically appended to a StringBuffer.
    * @param key The key or tag of the current element.
    * @param dataType The data type to be put in the attribute field. This should be one of "i1", "i2", "i4", "i8", "r4", "r8", "boolean", "bin.hex" or "char".
    * @param value The value of the element in string format.
    * @param bf An input and output parameter. Everything is appended to this buffer.
    */
   private static void formatElement(String key, String dataType, String value, StringBuffer bf) throws Exception {
      bf.append("<");
      bf.append(key);
      if (dataType != "") {
         bf.append(" dt=\'" + dataType + "\'");
      }
      bf.append(">");
      bf.append(value);
      bf.append("</");
      bf.append(key);
      bf.append(">");
   }

   /**
    * Escapes a string for use as XML element text.
    * '&lt;', '&gt;' and '&amp;' are replaced by entity references, and a surrogate pair
    * is replaced by a hexadecimal character reference of its full code point.
    * @param toBeEncoded An input parameter. The string to be encoded.
    * @return The encoded string with correctly backreferenced entities.
    */
   private static String backReference(String toBeEncoded) throws Exception {
      // The initial capacity is 20% above the input length, for example 10 chars gives 12. The
      // buffer still grows if escapes need more.
      StringBuffer encodedString = new StringBuffer(toBeEncoded.length() * 12 / 10);
      // a char in the high surrogate range must be followed by a low surrogate
      // to form the full code point

      for (int i = 0; i < toBeEncoded.length(); i++) {
         char c = toBeEncoded.charAt(i);
         if (('<' == c)) {
            encodedString.append("&lt;");
         } else if (('>' == c)) {
            encodedString.append("&gt;");
         } else if (('&' == c)) {
            encodedString.append("&amp;");
         } else if (c >= '\uD800' && c < '\uDC00') { //Has to be a surrogate
            if ((i + 1) >= toBeEncoded.length()) {
               String barf = Integer.toHexString((int)c) + " ?";
               throw new Exception("Barf");
            }
            // This consumes the low surrogate so the pair is emitted as one reference.
            i++;
            char cc = toBeEncoded.charAt(i);
            if(cc >= '\uDC00' && cc < '\uE000') { //Has to be a second surrogate
               //encode as a hexadecimal character reference
               int fullSur = ((int)c - 0xD800 << 10) + ((int)cc - 0xDC00) + 0x10000;
               encodedString.append("&#x");
               encodedString.append(Integer.toHexString(fullSur));
               encodedString.append(";");
            } else { // its not a surrogate
               String barf = Integer.toHexString((int)c) + " " + Integer.toHexString((int)cc);
               throw new Exception("Barf");
            }
         } else {
            encodedString.append(c);
         }
      }

      return encodedString.toString();
   }

   /**
    * Deformats an XML element, outputting it to the correct format.
    * @param dataType An input parameter. The quoted value of the dt attribute.
    * @param value An input parameter. A non-null value to be deformatted.
    */
   private static Object deformatElement(String dataType, String value) throws JMSException {
      // dataType must start with a single or double quote. The same quote character ends the type
      // name.
      char delim = dataType.charAt(0);
      if (!(delim == '\'' || delim == '\"')) {
         throw new MessageFormatException("barf");
      }
      // For example, "'bin.hex'" becomes "bin.hex". Anything after the closing quote is ignored.
      dataType = dataType.substring(1, dataType.indexOf(delim, 1));

      Object retVal = null;
      if (dataType.equals("string")) {
         retVal = expandRefs(value);
      } else if (dataType.equals("i4")) {
         // The numeric constructors throw NumberFormatException, not JMSException, on text they
         // cannot parse.
         retVal = new Integer(value);
      } else if (dataType.equals("i2")) {
         retVal = new Short(value);
      } else if (dataType.equals("i8")) {
         retVal = new Long(value);
      } else if (dataType.equals("i1")) {
         retVal = new Byte(value);
      } else if (dataType.equals("r4")) {
         retVal = new Float(value);
      } else if (dataType.equals("r8")) {
         retVal = new Double(value);
      } else if (dataType.equals("bin.hex")) {
         retVal = hexToBin(value, 0);
      } else if (dataType.equals("boolean")) {
         if (value.equals("1")) {
            retVal = new Boolean(true);
         } else if (value.equals("0")) {
            retVal = new Boolean(false);
         } else {
            throw new MessageFormatException("barf");
         }
      } else if (dataType.equals("char")) {
         // Only the first character after expansion is kept, so "&lt;" yields '<'.
         retVal = new Character(expandRefs(value).charAt(0));
      } else {
         throw new MessageFormatException("barf");
      }
      return retVal;
   }

   /**
    * Replaces the entity references &amp;lt;, &amp;gt; and &amp;amp;, and the hexadecimal character
    * references written by backReference, with the characters they stand for.
    * @param s An input parameter. A String which is checked for backreferences.
    * @return The expanded references string.
    */
   private static String expandRefs(String s) throws JMSException {
      StringBuffer expandedString = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if ('&' == c) {
            // Three characters cover "lt;" and "gt;". "amp;" needs four, hence the separate check
            // below.
            String tmp = s.substring(i + 1, i + 4);
            if (tmp.equals("lt;")) {
               expandedString.append('<');
               i += 3;
            } else if (tmp.equals("gt;")) {
               expandedString.append('>');
               i += 3;
            } else if (tmp.startsWith("#x")) {
               int end = s.indexOf(';', i);
               expandedString.append(Character.toChars(Integer.parseInt(s.substring(i + 3, end), 16)));
               i = end;
            } else if (s.substring(i + 1, i + 5).equals("amp;")) {
               expandedString.append("&");
               i += 4;
            } else {
               throw new MessageFormatException("barf");
            }
         } else {
            expandedString.append(c);
         }
      }
      return expandedString.toString();
   }

   /**
    * Converts a String into its binary representation.
    * @param hexStr The hex String to be binaryified.
    * @param off The start offset from which the String should be converted.
    * @return A byte array containing the binary representation.
    */
   private static byte[] hexToBin(String hexStr, int off) throws JMSException {
      int bLen = hexStr.length() - off;
      if (bLen == 0)
         return new byte[0];
      // The text must be a whole number of digit pairs, so an odd count is rejected.
      if ((bLen < 0) || (bLen % 2 != 0))
         throw new JMSException("BARF");
      byte[] b = new byte[bLen / 2];
      for (int i = 0; i < (bLen / 2); i++) {
         // Character.digit returns -1 for a non-hex character. -1 << 4 is still negative, so the
         // check below catches both halves.
         int hi = Character.digit(hexStr.charAt(2 * i + off), 16) << 4;
         int lo = Character.digit(hexStr.charAt(2 * i + off + 1), 16);
         if (hi < 0 || lo < 0)
                     throw new JMSException("BARF");
         // For example, "0aFF" gives {0x0A, (byte)0xFF}, where hi + lo = 240 + 15 = 255, stored as
         // -1.
         b[i] = (byte)(hi + lo);
      }
      return b;
   }
}

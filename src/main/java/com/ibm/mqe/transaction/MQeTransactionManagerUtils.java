package com.ibm.mqe.transaction;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeMsgObject;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.administration.MQeQueueAdminMsg;

import java.util.Enumeration;

final public class MQeTransactionManagerUtils
{
   static public  short version[] = { 2, 0, 2, 16 };
   /**
    * Reply timeout in milliseconds, 1 * 1000 = 1000, passed to waitForMessage and shown in the
    * wait status text.
    */
   static private final int waitFor = 1 * 1000;

   /**
     * This class cannot be constructed.
     * MQeTransactionManager utility class
     */

   private MQeTransactionManagerUtils() {}


   /**
     * creates local queue definitions 
     * @param queueName      describes the queue name
     */

   static public void createLocalQueueDef( String queueName) throws Exception
   {
      // Every public and private method pairs an entry trace with an exit trace in finally, so the
      // exit is logged even when an exception escapes.
      MQeTrace.trace(null, (short) -24451, 524292L);
      try
      {  
         status( "..Setup an admin message to create local queue " + queueName);
         MQeAdminMsg msg = new MQeQueueAdminMsg();

         MQeFields   parameters = new MQeFields();
         // Must run before processAdminMsg, because the reply filter is built from the correlation
         // field set here. The fields it returns are not used.
         primeAdminMsg(null, msg);
         msg.setName( queueName);
         // These fields are the create parameters for the queue.
         parameters.putUnicode( "qd", "transaction manager queue");
         parameters.putByte("qm", (byte)2);
         msg.create( parameters);
         // Throws if no reply arrives or the reply code is not 0, so the success status below is
         // reached only on a confirmed create.
         checkAdminReply( processAdminMsg( msg));
         status("..Queue creation Successful");

      }
      finally
      {
         MQeTrace.trace(null, (short) -24452, 524296L);
      }
   }


   /** 
     * This method receives a MQeAdminMsg and checks for successful resultion
     */

   static private boolean checkAdminReply( MQeAdminMsg msg) throws Exception
   {
      MQeTrace.trace(null, (short) -24453, 524292L);
      try
      {  
         // Process reply to determine if the Admin Message has succeeded
         if( msg == null)
         {
   
            MQeException e = new MQeException( 6, "No response message received");
            MQeTrace.trace(null, (short) -24454, 557056L, e);
            throw e;
   
         }
   
   
         // Any nonzero code ends in exception 706 carrying the reply reason. Code 2 first writes
         // the error fields to the status trace.
         if( msg.getRC() == 0)
         {
            status( "reply OK");
   
         }  // if OK
   
         else
         {
   
            if( msg.getRC() == 2)
            {
   
               MQeFields fields = msg.getErrorFields();
               Enumeration e = fields.fields();
   
               status( "ERRORS: " + fields.dumpToString( "#0 \t #1\t #2\r\n"));
   
               while( e.hasMoreElements())
               {
   
                  String string[] = null;
                  String s[] = null;
   
                  String key = (String)e.nextElement();
                  if( fields.dataType( key) == '\u00ca')
                  {
   
                     s = fields.getAsciiArray( key);
   
                  }
   
                  else
                  {
   
                     if( key.indexOf( ':') < 0)
                     {
   
                        string = new String [1];
                        string[0] = fields.getAscii( key);
   
                     }
   
   
                  }  // else 
   
               }  // while
   
            }  // if PARTIAL
   
            MQeException e = new MQeException( 706, msg.getReason());
            MQeTrace.trace(null, (short) -24455, 557056L, e);
            throw e;
   
         }  // else 
   
         // Only reached with code 0, so the method never returns false.
         return( true);
         
      }
      finally
      {
         MQeTrace.trace(null, (short) -24456, 524296L);
      }
   }  // checkAdminReply


   /** 
     * This method deletes a queue.
     */

   static public void deleteLocalQueueDef( String queueName) throws Exception
   {
      MQeTrace.trace(null, (short) -24457, 524292L);
      try
      {

         status( "..Setup an admin message to delete local queue "+  queueName);
         MQeAdminMsg msg = new MQeQueueAdminMsg();
         MQeFields   parameters = new MQeFields();

         primeAdminMsg( null, msg);
         msg.setName( queueName);

         // The delete takes an empty parameter set. Only the queue name set above identifies the
         // target.
         msg.delete( parameters);
         checkAdminReply( processAdminMsg( msg));
         status("..Queue deletion Successful");

      }
      finally
      {
         MQeTrace.trace(null, (short) -24458, 524296L);
      }
  }


   /** 
     * This method primes the admin message
     * @param queueManagerName describes the target queue manager
     * @param msg  describes the carrying MQeAdminMsg
     * @return  MQeFields describing the reply message
     */

   static private MQeFields primeAdminMsg( String queueManagerName, MQeAdminMsg msg) throws Exception
   {
      MQeTrace.trace(null, (short) -24459, 524292L);
      try
      {
 
         msg.setTargetQMgr( queueManagerName);
         msg.putInt( "\u00b7", 1);
         msg.putAscii( "\u00b5", "AdminReplyQ");
         msg.putAscii( "\u00b6", queueManagerName);

         // Per-message correlation value: the hex text of a fresh unique value, stored as bytes.
         // It is copied into the returned fields and into the reply filter, so only the matching
         // reply is taken from the shared reply queue.
         msg.putArrayOfByte( "\u00b0", java.lang.Long.toHexString( com.ibm.mqe.MQe.uniqueValue()).getBytes());

         MQeFields reply = new MQeFields();
         reply.putArrayOfByte( "\u00b0", msg.getArrayOfByte( "\u00b0"));
         return( reply);
 
      }
      finally
      {
         MQeTrace.trace(null, (short) -24460, 524296L);
      }
   }  // primeAdminMsg


   /** 
     * This method sends an admin message to the admin queue on the default  Queue Manager
     * @param msg describes the carrying MQeAdminMsg
     * @return MQeAdminMsg describing the reply message
     */

   static private MQeAdminMsg processAdminMsg( MQeAdminMsg msg) throws Exception
   {
      MQeTrace.trace(null, (short) -24461, 524292L);
      try
      {   
         MQeFields filter = new MQeFields();
         filter.putArrayOfByte( "\u00b0", msg.getArrayOfByte( "\u00b0"));

         status( "..Put admin message to queue: AdminQ");
         // The request goes to "AdminQ" on the default queue manager. The reply is awaited on
         // "AdminReplyQ", the name placed in the message by primeAdminMsg.
         com.ibm.mqe.MQeQueueManager.getDefaultQueueManager().putMessage(null, "AdminQ", msg, null, 0L);

         return( (MQeAdminMsg)waitForReply( "AdminReplyQ", filter));
   
      }
      finally
      {
         MQeTrace.trace(null, (short) -24462, 524296L);
      }
   }  // processAdminMsg


   /** 
     * This method waits for a message to arrive upon queueName. Timeout
     * is waitFor milliseconds
     * @param queueName describes the queue name upon which the reply message is expected
     * @param filter describes the MQeFields used to filter the replies
     */
   
   static private MQeMsgObject waitForReply( String queueName, MQeFields filter) throws Exception
   {
      MQeTrace.trace(null, (short) -24463, 524292L);
      try
      {

         status( "..Wait for up to " + waitFor + " milli secs for a msg on queue " + queueName);
         // Blocks for up to waitFor milliseconds. Only messages matching the filter are returned.
         return( com.ibm.mqe.MQeQueueManager.getDefaultQueueManager().waitForMessage( null, queueName, filter, null, 0L, waitFor, 250));

      }
      finally
      {
         MQeTrace.trace(null, (short) -24464, 524296L);
      }

   /* end waitForReply */
   }

   /**
    * Status text goes to the trace only. Nothing is printed.
    */
   static private void status( String info)
   {
      MQeTrace.trace(null, (short) -24465, 2621440L, info);
   }  // status
}  // MQeTransactionManagerUtils

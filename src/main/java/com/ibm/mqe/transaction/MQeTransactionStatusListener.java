package com.ibm.mqe.transaction;

/**
* A callback interface for transaction clients interested in events regarding the status
* of a transaction. An MQeTransactionStatusListener may be implemented to receive notification when
* a status change occurs; the callback method statusChanged is then invoked.
*/

public interface MQeTransactionStatusListener
{
   static public  short version[] = { 2, 0, 2, 16 };

   /**
    * Both arguments are plain Object, so implementations must check and cast the types themselves.
    */
   void statusChanged(Object transaction, Object status);
   
}  // MQeTransactionStatusListener

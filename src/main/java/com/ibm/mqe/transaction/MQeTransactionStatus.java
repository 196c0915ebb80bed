/*
 * Defines byte constants for two state scales: the transaction manager's own states, from -1 to
 * +1, and a transaction's states, from 0 to 5, whose display names STATE holds.
 */
package com.ibm.mqe.transaction;

public interface MQeTransactionStatus
{

   static public  short version[] = { 2, 0, 2, 16 };

   static final byte TM_STATE_INACTIVE    =    0;
   static final byte TM_STATE_ACTIVE      =   +1;
   static final byte TM_STATE_CLOSING     =   -1;

   /**
    * Bounds of the manager scale: a valid manager state s satisfies -1 <= s <= 1.
    */
   static final byte TM_MIN_STATE         = TM_STATE_CLOSING;
   static final byte TM_MAX_STATE         = TM_STATE_ACTIVE;

   static final byte STATE_NO_TRANSACTION    =  0;
   static final byte STATE_ACTIVE            =  1; //N.B.: This is true for the TransactionManager and the transaction
   static final byte STATE_PREPARED          =  2; 
   static final byte STATE_COMMITTING        =  3;
   static final byte STATE_ROLLBACK_ONLY     =  4;
   static final byte STATE_FINALIZED         =  5;

   /**
    * Indexed by the transaction state value, so entries must keep constant order;
    * STATE[STATE_COMMITTING] is STATE[3], "COMMITTING".
    */
   static final String STATE[] = {
                                    "NO TRANSACTION"
                                  , "ACTIVE"
                                  , "PREPARED"
                                  , "COMMITTING"
                                  , "ROLLBACK ONLY"
                                  , "FINALIZED"
                                 };

   static final byte MIN_STATE = STATE_NO_TRANSACTION;
   static final byte MAX_STATE = STATE_FINALIZED;

}  // MQeTransactionStatus

/*
 * Adds sending a token notification ID and a key-change form of transaction approval to the
 * WsHandlerV1_2 calls. approveTransaction reads the stored transaction response: without a new
 * token key it sends the plain approval, and with one it sends the key-change request. The
 * overridden checkOperationState requires that key. Both network calls retry after
 * handleSessionException when an FmcCodeException occurs.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.OperationCategory;

import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.TransactionResponseSource;

public class WsHandlerV1_3
   extends WsHandlerV1_2
{

   private static final String logTag = WsHandlerV1_3.class.getSimpleName();

   private static final FmcAvailableFunctionalities functionalities = new FmcAvailableFunctionalities(true, false);

   @Override
   public FmcAvailableFunctionalities checkAvailableFunctionalities()
   {
      return functionalities;
   }
   
   /**
    * Sends the ID and PIN over a notifications session with no prior session-state check. The call
    * retries after handleSessionException and stops only on success or when that handler throws.
    */
   @Override
   public void setTokenNotificationId(String tokenNotificationId, byte[] pin) throws FmcInternalException, FmcCodeException
   {
      try
      {
         final MassRequestContext mass =
            getMassSession(OperationCategory.NOTIFICATIONS);

         NotificationSender.sendTokenNotificationId(mass, tokenNotificationId, pin);
      }
      catch (final FmcCodeException fmcCodeException)
      {
         handleSessionException(fmcCodeException);
         setTokenNotificationId(tokenNotificationId, pin);
      }
   }

   @Override
   public void approveTransaction(final byte[] pinNumber) throws FmcCodeException, FmcInternalException
   {
      try
      {
         // Calls the base check directly because the override below rejects transactions without a
         // new token key, which the plain path must accept. It also guarantees transactionResponse
         // is non-null.
         super.checkOperationState("approveTransaction");

         final TransactionResponseSource transactionResponse = (TransactionResponseSource)SessionManager.getInstance().
            get(SessionKey.INTERNAL_TRANSACTION_RESPONSE);
         final MassRequestContext mass = getMassSession(OperationCategory.TRANSACTION);
         
         if (transactionResponse.getNewTokenKey() == null)
         {
            TransactionRequests.approveTransaction(mass, pinNumber);
         }
         else
         {
            // This runs the overriding check, which repeats the base conditions and then requires
            // the new token key; in this branch the key is already known to be non-null.
            checkOperationState("approveTransactionKeyChange" );
            TransactionRequests.approveTransactionKeyChange(mass, pinNumber);
         }
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         approveTransaction(pinNumber);
      }
   }

   /**
    * The base conditions are checked first, so the stored response read below is never null. The
    * added rule rejects a response without a new token key, while cancelTransaction keeps its own
    * private check and is unaffected.
    */
   @Override
   protected void checkOperationState(String methodName) throws FmcInternalException
   {
      super.checkOperationState(methodName);

      SessionManager sessionManager = SessionManager.getInstance();

      TransactionResponseSource transactionResponse =
         (TransactionResponseSource)sessionManager.get(SessionKey.INTERNAL_TRANSACTION_RESPONSE);

      if (transactionResponse.getNewTokenKey() == null)
         throw new IllegalStateException(methodName +" illegal state. getTransaction must be called in" +
            " advance");
   }
}

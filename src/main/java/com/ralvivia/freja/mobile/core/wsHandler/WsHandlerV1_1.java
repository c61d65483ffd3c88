/*
 * Runs the provisioning, transaction and change-PIN calls against mass endpoints, and answers
 * reset-PIN, read-by-reference and notification-ID requests with FmcInternalException. Calls
 * depend on each other through the SessionManager singleton, because each state check looks for
 * values that earlier steps leave there: getActivationCode must come before
 * getProvisioningPinPolicy, which must come before verifyProvisioning, and getTransaction must
 * come before approve or cancel. Calls that choose an endpoint walk a list of endpoints and retry
 * on one endpoint while the inherited handleMassException allows it, then move to the next
 * endpoint. Calls on an existing session retry through the inherited handleSessionException.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.ConfigStorage;
import app.auth.ErrorCode;
import app.auth.MassResponseList;
import app.auth.MdsEndpoint;
import app.auth.ObjectSerializer;
import app.auth.OperationCategory;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPollingResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.FmcTransactionListResponse;

import java.util.List;

public class WsHandlerV1_1
   extends NotificationPath
{

   private static final String logTag = WsHandlerV1_1.class.getSimpleName();

   /**
    * One shared instance serves every call to checkAvailableFunctionalities. Each subclass
    * declares its own field with the same name and overrides the getter, so each version reports
    * its own flag pair.
    */
   private static final FmcAvailableFunctionalities functionalities = new FmcAvailableFunctionalities(false, false);

   @Override
   public FmcAvailableFunctionalities checkAvailableFunctionalities()
   {
      return functionalities;
   }

   @Override
   public String getActivationCode(final String clientCode) throws FmcCodeException, FmcInternalException
   {
      try
      {
         // A failure here ends the whole call: FmcCodeException and FmcInternalException pass
         // through unchanged, and any other exception is wrapped in FmcInternalException.
         MassService.fetchMassList(clientCode);
      }
      catch (final FmcCodeException e)
      {
         throw e;
      }
      catch (final FmcInternalException e)
      {
         throw e;
      }
      catch (final Exception e)
      {
         throw new FmcInternalException(e);
      }

      // resolve protocol version
      try
      {
         // Both endpoint subsets come from this one stored list response. A failure to resolve the
         // version is logged and then ignored, unless it is error code 1029, which stops the call
         // before any endpoint is asked for an activation code.
         final MassResponseList massListResponse =
            (MassResponseList)SessionManager.getInstance().get(SessionKey.GET_MASS_LIST_RESPONSE);

         resolveProtocolVersion(ObjectSerializer.toMassList(OperationCategory.PROVISIONING, massListResponse
            .getMassList()), ObjectSerializer.toMassList(OperationCategory.TRANSACTION, massListResponse
            .getMassList()));
      }
      catch (final Exception e)
      {
         FmcLogManager.e(logTag, "Cannot get protocol version.", e);

         // Every other exception type or code falls through, so the call goes on to
         // resolveActivationCode.
         if (e instanceof FmcCodeException)
         {
            FmcCodeException ex = (FmcCodeException)e;
            if (ex.getCode() == ErrorCode.MASS_ERROR_1029_SERVER_DOES_NOT_SUPPORT_ANY_MOBILE_PROTOCOL
               .getCode())
            {
               throw ex;
            }
         }
      }

      return resolveActivationCode();
   }

   /**
    * Tries the provisioning endpoints in list order and returns the first result that comes back
    * without an exception. For example, with endpoints A, B and C, if A throws and B returns a
    * code, B's code is returned and C is never contacted. If all three throw, C's exception is
    * rethrown, and anything other than the two checked types is wrapped in FmcInternalException.
    */
   private String resolveActivationCode() throws FmcCodeException, FmcInternalException
   {
      final MassResponseList massResponseList =
         (MassResponseList)SessionManager.getInstance().get(SessionKey.GET_MASS_LIST_RESPONSE);

      final List<MdsEndpoint> provisioningMassList =
         ObjectSerializer
            .toMassList(OperationCategory.PROVISIONING, massResponseList.getMassList());

      // Holds only the most recent failure; exceptions from earlier endpoints are discarded.
      Exception commonException = null;

      String response = null;
      
      for (final MdsEndpoint massEndpoint : provisioningMassList)
      {
         try
         {
            response =
               activationCodeForMass(massEndpoint, 0);
         }
         catch (final Exception e)
         {
            commonException = e;
            continue;
         }

         // A normal return ends the loop even when the value is null. The null then reaches the
         // checks below, which rethrow the last recorded exception or wrap it.
         break;
      }

      // With an empty endpoint list nothing is recorded, so the final branch wraps a null cause in
      // FmcInternalException.
      if (response != null)
         return response;
      else if (commonException instanceof FmcCodeException)
         throw (FmcCodeException)commonException;
      else if (commonException instanceof FmcInternalException)
         throw (FmcInternalException)commonException;
      else
         throw new FmcInternalException(commonException);
   }

   /**
    * attempt starts at 0 from the caller and rises by one per retry on the same endpoint;
    * recursion ends when a call succeeds or handleMassException throws.
    */
   private String activationCodeForMass(final MdsEndpoint massEndpoint, final int attempt)
      throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = openMassSession(OperationCategory.PROVISIONING, massEndpoint);
         // An IllegalStateException from this check is unchecked and is not caught below. It skips
         // the retry and reaches resolveActivationCode, which records it and tries the next
         // endpoint.
         checkActivationCodeState();

         return MassService.getActivationCode(mass);
      }
      catch (final FmcCodeException e)
      {
         // the error handler decides whether another attempt on the same endpoint is allowed
         handleMassException(e, attempt);
         return activationCodeForMass(massEndpoint, attempt + 1);
      }

   }

   private void checkActivationCodeState()
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("getActivationCode illegal state. mass doesn't exist");
   }

   /**
    * Takes the session through getMassSession instead of choosing an endpoint. On an
    * FmcCodeException the whole method runs again after handleSessionException, with no attempt
    * counter, so the recursion ends only when a call succeeds or that handler throws.
    */
   @Override
   public Object getProvisioningPinPolicy() throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = getMassSession(OperationCategory.PROVISIONING);
         // This runs after getMassSession, so a missing activation-code response shows up as an
         // IllegalStateException, which the catch below does not handle.
         checkPinPolicyState();

         return MassService.getTokenParams(mass);
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         return getProvisioningPinPolicy();
      }
   }

   private void checkPinPolicyState()
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("getProvisioningPinPolicy illegal state. mass doesn't exist");

      if (SessionManager.getInstance().get(SessionKey.GET_ACTIVATION_CODE_RESPONSE) == null)
         throw new IllegalStateException("getProvisioningPinPolicy illegal state. getActivationCode must be" +
            " called in advance");
   }

   /**
    * Sends the PIN bytes over the provisioning session and retries after handleSessionException in
    * the same way as getProvisioningPinPolicy.
    */
   @Override
   public void verifyProvisioning(final byte[] pin) throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = getMassSession(OperationCategory.PROVISIONING);
         checkVerifyProvisioningState();

         MassService.verifyOtp(mass, pin);
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         verifyProvisioning(pin);
      }
   }

   /**
    * Enforces the full provisioning order: a fetched mass list, an active session and a stored
    * token-parameters response from getProvisioningPinPolicy.
    */
   private void checkVerifyProvisioningState()
   {
      if (SessionManager.getInstance().get(SessionKey.GET_MASS_LIST_RESPONSE) == null)
         throw new IllegalStateException("verifyProvisioning4PinNumber illegal state. getMassList4ClientCode" +
            " must be called in advance");

      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("verifyProvisioning4PinNumber illegal state. mass doesn't exist");

      if (SessionManager.getInstance().get(SessionKey.GET_TOKEN_PARAMETERS_RESPONSE) == null)
         throw new IllegalStateException("verifyProvisioning4PinNumber illegal state. " +
            "getProvisioningPinPolicy4ActivationCode must be called in advance");
   }

   /**
    * Asks each configured transaction endpoint in turn and returns at once on an
    * FmcTransactionResponse. Any other normal result is kept while later endpoints are tried, and
    * an endpoint that throws does not clear it. For example, if A returns a non-transaction
    * response and B throws, A's response is returned; if B had returned one instead, B's would
    * replace A's. If the value kept at the end is null, the last exception is rethrown or wrapped
    * as in resolveActivationCode.
    */
   @Override
   public Object getTransaction() throws FmcCodeException, FmcInternalException
   {
      final List<MdsEndpoint> transactionMassList =
         ConfigStorage.getConfiguration(false).getTransactionMasses();

      Object response = null;
      Exception commonException = null;

      for (final MdsEndpoint massEndpoint : transactionMassList)
      {
         try
         {
            response = transactionForMass(massEndpoint, 0);
            
            if(response instanceof FmcTransactionResponse)
               return response;
         }
         catch (final Exception e)
         {
            commonException = e;
         }
      }

      if (response != null)
         return response;
      else if (commonException instanceof FmcCodeException)
         throw (FmcCodeException)commonException;
      else if (commonException instanceof FmcInternalException)
         throw (FmcInternalException)commonException;
      else
         throw new FmcInternalException(commonException);
   }

   /**
    * Uses the same attempt-counted retry on one endpoint as activationCodeForMass, but on a
    * transaction session. getTransaction starts each endpoint at attempt 0.
    */
   private Object transactionForMass(final MdsEndpoint massEndpoint, final int attempt)
      throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = openMassSession(OperationCategory.TRANSACTION, massEndpoint);
         checkTransactionState();

         return TransactionRequests.fetchTransaction(mass);
      }
      catch (final FmcCodeException e)
      {
         handleMassException(e, attempt);
         return transactionForMass(massEndpoint, attempt + 1);
      }
   }

   /**
    * Requires an active session and an online token from ConfigStorage. Unlike
    * checkOperationState, it does not look for a stored transaction response.
    */
   protected void checkTransactionState() throws FmcInternalException
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("getTransaction illegal state. mass doesn't exist");

      if (ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false) == null)
         throw new IllegalStateException("getTransaction illegal state. online token doesn't exist");
   }

   /**
    * Only an FmcTransactionResponse is wrapped in FmcTransactionListResponse. A polling response
    * or any other result is returned unchanged.
    */
   @Override
   public Object getTransactionList() throws FmcCodeException, FmcInternalException
   {
      Object transactionResponse = getTransaction();

      if (transactionResponse instanceof FmcPollingResponse)
         return transactionResponse;
      else if (transactionResponse instanceof FmcTransactionResponse)
         return new FmcTransactionListResponse((FmcTransactionResponse)transactionResponse);
      else
         return transactionResponse;
   }

   @Override
   public FmcTransactionResponse readTransactionByReference(final byte[] pinNumber, String transactionReference) throws FmcCodeException, FmcInternalException
   {
      throw new FmcInternalException("Method readTransaction is not supported in current protocol version version" );
   }

   /**
    * The reference is ignored. approveTransaction is dispatched to a subclass override where one
    * exists, so WsHandlerV1_3's key-change branch also applies here.
    */
   @Override
   public void approveTransactionByReference(final byte[] pinNumber, String transactionReference) throws FmcCodeException, FmcInternalException
   {
      approveTransaction(pinNumber);
   }

   /**
    * The reference is ignored; cancelTransaction acts on the transaction response already stored
    * in the session.
    */
   @Override
   public void cancelTransactionByReference(String transactionReference) throws FmcCodeException, FmcInternalException
   {
      cancelTransaction();
   }

   /**
    * Approves with the PIN on the transaction session. On an FmcCodeException it reruns after
    * handleSessionException and ends only on success or when that handler throws.
    */
   @Override
   public void approveTransaction(final byte[] pinNumber) throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = getMassSession(OperationCategory.TRANSACTION);
         checkOperationState("approveTransaction");
         TransactionRequests.approveTransaction(mass, pinNumber);
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         approveTransaction(pinNumber);
      }
   }

   /**
    * The name only labels the exception messages. WsHandlerV1_3 overrides this method, so calls
    * that reach it through dispatch also get that version's extra key condition.
    */
   protected void checkOperationState(String operationName) throws FmcInternalException
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException(operationName +" illegal state. mass doesn't exist");

      if (SessionManager.getInstance().get(SessionKey.INTERNAL_TRANSACTION_RESPONSE) == null)
         throw new IllegalStateException(operationName +" illegal state. getTransaction must be called in" +
            " advance");

      if (ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false) == null)
         throw new IllegalStateException(operationName +" illegal state. online token doesn't exist");
   }

   @Override
   public void cancelTransaction() throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = getMassSession(OperationCategory.TRANSACTION);
         checkCancelTransactionState();

         TransactionRequests.cancelTransaction(mass);
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         cancelTransaction();
      }
   }

   /**
    * Checks the same three conditions as checkOperationState but is private, so overrides of that
    * method do not change what cancelling requires.
    */
   private void checkCancelTransactionState() throws FmcInternalException
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("cancelTransaction illegal state. mass doesn't exist");

      if (SessionManager.getInstance().get(SessionKey.INTERNAL_TRANSACTION_RESPONSE) == null)
         throw new IllegalStateException("cancelTransaction illegal state. getTransaction must be called in" +
            " advance");
      
      if (ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, false) == null)
         throw new IllegalStateException("cancelTransaction illegal state. online token doesn't exist");
   }

   /**
    * Walks the provisioning endpoint list for a change-PIN policy, and here a null result moves on
    * to the next endpoint instead of ending the loop. For example, if A throws, B returns null and
    * C returns a policy, C's policy is returned. If C also returned null, A's exception would be
    * rethrown.
    */
   @Override
   public FmcPinPolicy getChangePinPinPolicy() throws FmcCodeException, FmcInternalException
   {
      final List<MdsEndpoint> settingsMassList =
         ConfigStorage.getConfiguration(false).getProvisioningMasses();

      FmcPinPolicy response = null;
      Exception commonException = null;

      for (final MdsEndpoint massEndpoint : settingsMassList)
      {
         try
         {
            response =
               getPinPolicyForMass(massEndpoint, 0);

            if (response == null)
               continue;

         }
         catch (final Exception e)
         {
            commonException = e;
            continue;
         }

         break;
      }

      if (response != null)
         return response;
      else if (commonException instanceof FmcCodeException)
         throw (FmcCodeException)commonException;
      else if (commonException instanceof FmcInternalException)
         throw (FmcInternalException)commonException;
      else
         throw new FmcInternalException(commonException);
   }

   /**
    * Public, with the same attempt-counted retry on one endpoint as activationCodeForMass, but on
    * a settings session.
    */
   public FmcPinPolicy getPinPolicyForMass(final MdsEndpoint massEndpoint, final int attempt)
      throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = openMassSession(OperationCategory.SETTINGS, massEndpoint);
         checkChangePinPolicyState();

         return PinRequests.initChangePinPolicy(mass);
      }
      catch (final FmcCodeException e)
      {
         handleMassException(e, attempt);
         return getPinPolicyForMass(massEndpoint, attempt + 1);
      }

   }

   private void checkChangePinPolicyState()
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("getChangePinPinPolicy illegal state. mass doesn't exist");
   }

   /**
    * Only an active session is checked, so a change-PIN policy need not be fetched first. On an
    * FmcCodeException the call reruns after handleSessionException, like the other session calls.
    */
   @Override
   public void changePin(final byte[] currentPin, final byte[] newPin) throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = getMassSession(OperationCategory.SETTINGS);
         checkChangePinState();

         PinRequests.changePin(mass, currentPin, newPin);
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         changePin(currentPin, newPin);
      }
   }

   private void checkChangePinState()
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("changePin illegal state. mass doesn't exist");
   }

   /**
    * Both reset-PIN calls throw in this version; WsHandlerV1_2 overrides them.
    */
   @Override
   public FmcPinPolicy getResetPinPinPolicy() throws FmcCodeException, FmcInternalException
   {
      throw new FmcInternalException("Method getResetPinPinPolicy is not supported in current protocol version version (1.1) ");
   }

   @Override
   public void resetPin(byte[] currentPin, byte[] newPin) throws FmcCodeException, FmcInternalException
   {
      throw new FmcInternalException("Method resetPin is not supported in current protocol version version (1.1) ");
   }

   /**
    * Throws here and in WsHandlerV1_2; WsHandlerV1_3 is where it is implemented.
    */
   @Override
   public void setTokenNotificationId(String tokenNotificationId, byte[] pin) throws FmcInternalException, FmcCodeException
   {
      throw new FmcInternalException("Method setTokenNotificationId is not supported in current protocol version version (1.1) ");
   }
}

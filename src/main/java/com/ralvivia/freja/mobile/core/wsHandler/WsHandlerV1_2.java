/*
 * Adds the reset-PIN flow to the WsHandlerV1_1 calls and reports a different functionality pair;
 * every other call is inherited. getResetPinPinPolicy must succeed first, because resetPin checks
 * for the stored policy response. resetPin then sends an init request and a verify request over
 * the same settings session. Setting a token notification ID still throws in this version.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.MdsEndpoint;
import app.auth.OperationCategory;
import app.auth.ConfigStorage;

import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.MassRequestContext;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.session.SessionManager.SessionKey;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPinPolicy;

import java.util.List;

public class WsHandlerV1_2
   extends WsHandlerV1_1
{

   private static final String logTag = WsHandlerV1_2.class.getSimpleName();
   
   /**
    * Differs from the WsHandlerV1_1 value only in its first flag.
    */
   private static final FmcAvailableFunctionalities functionalities = new FmcAvailableFunctionalities(true, false);

   @Override
   public FmcAvailableFunctionalities checkAvailableFunctionalities()
   {
      return functionalities;
   }

   /**
    * Uses the same endpoint walk as getChangePinPinPolicy over the provisioning list. Exceptions
    * and null policies move on to the next endpoint, and the first non-null policy is returned; if
    * none arrives, the last exception is rethrown or wrapped.
    */
   @Override
   public FmcPinPolicy getResetPinPinPolicy() throws FmcCodeException, FmcInternalException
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
               getResetPinPolicyForMass(massEndpoint, 0);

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
    * attempt starts at 0 and rises by one per retry on this endpoint; recursion ends when a
    * call succeeds or handleMassException throws.
    */
   public FmcPinPolicy getResetPinPolicyForMass(final MdsEndpoint massEndpoint, final int attempt)
      throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = openMassSession(OperationCategory.SETTINGS, massEndpoint);
         // Only an active session is needed here. An IllegalStateException skips the retry and
         // lets getResetPinPinPolicy try the next endpoint.
         checkResetPinPolicyState();

         return PinRequests.getResetPinPolicy(mass);
      }
      catch (final FmcCodeException e)
      {
         handleMassException(e, attempt);
         return getResetPinPolicyForMass(massEndpoint, attempt + 1);
      }

   }

   private void checkResetPinPolicyState()
   {
      if (SessionManager.getInstance().get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("getResetPinPinPolicy illegal state. mass doesn't exist");
   }

   /**
    * Sends two requests in a fixed order on one settings session: initResetPin with both PINs,
    * then verifyResetPin with only the new PIN. An FmcCodeException from either step reruns the
    * whole method after handleSessionException, so initResetPin is sent again even when only
    * verification failed.
    */
   @Override
   public void resetPin(byte[] currentPin, byte[] newPin) throws FmcCodeException, FmcInternalException
   {
      try
      {
         final MassRequestContext mass = getMassSession(OperationCategory.SETTINGS);
         
         checkInitResetPinState();

         PinRequests.initResetPin(mass, currentPin, newPin);

         // The verify step needs RESET_PIN_INIT_RESPONSE in the session. If init left none, the
         // IllegalStateException thrown here escapes the retry.
         checkVerifyResetPinState();
         PinRequests.verifyResetPin(mass, newPin);
      }
      catch (final FmcCodeException e)
      {
         handleSessionException(e);
         resetPin(currentPin, newPin);
      }
   }

   /**
    * Requires a stored reset-PIN policy response, so getResetPinPinPolicy must have succeeded
    * earlier.
    */
   private void checkInitResetPinState()
   {
      final SessionManager sm = SessionManager.getInstance();
      
      if (sm.get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("initResetPin illegal state. mass doesn't exist");

      if (sm.get(SessionKey.RESET_PIN__GET_PIN_POLICY_RESPONSE) == null)
         throw new IllegalStateException("initResetPin illegal state. pinPolicy doesn't exist");
   }

   private void checkVerifyResetPinState()
   {
      final SessionManager sm = SessionManager.getInstance();
      
      if (sm.get(SessionKey.ACTIVE_SESSION) == null)
         throw new IllegalStateException("verifyResetPin illegal state. mass doesn't exist");

      if (sm.get(SessionKey.RESET_PIN_INIT_RESPONSE) == null)
         throw new IllegalStateException("verifyResetPin illegal state. initResetPinResponse doesn't exist");
   }
   
   @Override
   public void setTokenNotificationId(String tokenNotificationId, byte[] pin) throws FmcInternalException, FmcCodeException
   {
      throw new FmcInternalException("Method setTokenNotificationId is not supported in current protocol version version (1.2) ");
   }
}

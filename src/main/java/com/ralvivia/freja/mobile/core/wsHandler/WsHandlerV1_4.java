/*
 * Behaves exactly as WsHandlerV1_3, except that checkAvailableFunctionalities reports both
 * functionality flags as true.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

public class WsHandlerV1_4
   extends WsHandlerV1_3
{

   private static final String logTag = WsHandlerV1_4.class.getSimpleName();
   
   private static final FmcAvailableFunctionalities functionalities = new FmcAvailableFunctionalities(true, true);

   @Override
   public FmcAvailableFunctionalities checkAvailableFunctionalities()
   {
      return functionalities;
   }


}

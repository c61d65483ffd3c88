/*
 * Returns the transaction web-service handler that matches the configured protocol version. One
 * handler per version is created when the class loads, and the same instance is handed out on
 * every call. The v1.6 handler is held in a field typed as its v1.5 parent. A version not listed
 * in the switch raises FmcInternalException.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import app.auth.ConfigStorage;
import app.auth.ProtocolVersion;

import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;

public class WsHandlerFactory{
	private static WsHandlerV1_1 handlerV11 = new WsHandlerV1_1();
	private static WsHandlerV1_2 handlerV12 = new WsHandlerV1_2();
	private static WsHandlerV1_3 handlerV13 = new WsHandlerV1_3();
	private static WsHandlerV1_4 handlerV14 = new WsHandlerV1_4();
	private static TransactionV15Handler handlerV15 = new TransactionV15Handler();
	private static TransactionV15Handler handlerV16 = new TransactionV16Handler();
	
	public static FmcIWSHandler getHandler() throws FmcInternalException{
		ProtocolVersion pVersion = ConfigStorage.getConfiguration(false).getProtocolVersion();
		switch(pVersion){
		case v1_1:
			return handlerV11;
		case v1_2:
			return handlerV12;
		case v1_3:
			return handlerV13;
		case v1_4:
			return handlerV14;
		case v1_5:
			return handlerV15;
		case v1_6:
			return handlerV16;
		default:
			throw new FmcInternalException("Unspecified protocol version: " + pVersion);
		}
	}
}

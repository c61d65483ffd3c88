package com.ralvivia.freja.mobile.core.wsHandler.beans.general.response;

/**
 * An answer that PayloadCodec reads as plain JSON, neither Base64 nor encrypted. No call of this
 * library expects one, so it declares no fields.
 */
public class RawResponse {
}

/*
 * Turns objects into JSON for the wire and back. For a SessionRequest, the data bean is first
 * serialized to JSON bytes. These bytes are Base64-encoded as they are for four setup payload
 * types, and otherwise encrypted with the AES-256 key through CryptoFacade. The result is stored
 * on the request, and then the whole request is written as JSON. On input, the target class picks
 * the path: raw responses are read as plain JSON, four general response types as Base64 JSON, and
 * every other type as Base64 data that is decrypted first when a key is given.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.BaseResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.InfoResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.RawResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.StatusResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPollingResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Uses {@link JsonSerializer} and {@link JsonDeserializer} to persist/restore objects
 * to/from the input/output streams.
 * 
 */
public class PayloadCodec {

    private static final String TAG = PayloadCodec.class.getSimpleName();

	/**
	 * Reads the stream to its end in chunks of up to 512 bytes and wraps any failure, so the
	 * Base64 decoder gets the complete body.
	 */
	private static byte[] readAll(InputStream is) throws FmcInternalException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];

		try {
			for (int readBytes = 0; (readBytes = is.read(buffer, 0, buffer.length)) != -1;) {
				os.write(buffer, 0, readBytes);
			}

			os.flush();
			return os.toByteArray();
		} catch (Exception e) {
			throw new FmcInternalException(e);
		}
	}

	public void serialize(final byte[] key, final OutputStream os, final Object obj)
			throws FmcInternalException {
		// need to check if the object is SessionRequest if its encrypt its
		// data
		if (obj instanceof SessionRequest) {
			String serialized = null;
			SessionRequest req = (SessionRequest) obj;
			// The bean is serialized with a null key, so its bytes are plain JSON and only this
			// outer step decides between encoding and encryption.
			byte[] bytes = ObjectSerializer.serializeToBytes(null, req
					.getDataBeanJSONIgnore());
			if (FmcLogManager.isEnableLoggingVerbose()) {
				FmcLogManager.v(TAG, "data = " + new String(bytes));
			}

			if (req.getDataBeanJSONIgnore() instanceof AppInfoPayload
					|| req.getDataBeanJSONIgnore() instanceof CodePayload
					|| req.getDataBeanJSONIgnore() instanceof MassDnsPayload
					|| req.getDataBeanJSONIgnore() instanceof ProtocolPayload) {
				serialized = Base64Util.encode(bytes);
			} else {
				if (key != null) {
					serialized = CryptoFacade.encryptToString(key, bytes, KeyType.AES_256);
				}
			}

			// The encoded or encrypted text is set on the request before the request itself is
			// serialized below.
			req.setDataJSONIgnore(serialized);
		}

		try {
			// In verbose mode the object is serialized twice: once into a buffer for the log and
			// once to the real stream.
			if (FmcLogManager.isEnableLoggingVerbose()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				JsonSerializer.serializeTo(obj, baos);
				final String data = new String(baos.toByteArray(), "UTF-8");
				FmcLogManager.v(TAG, "obj = " + obj.getClass().getSimpleName() + " data" +
						" = " + data);
			}

			JsonSerializer.serializeTo(obj, os);
		} catch (Exception e) {
			throw new FmcInternalException("Serialization failed.", e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T deserialize(final byte[] key, final InputStream is, final Class<T> type)
			throws FmcInternalException {
		final T obj;
		// Types are compared by exact class, so subclasses of these response types fall through to
		// the final, decrypting branch.
		if (RawResponse.class == type) {
			try {
				obj = JsonDeserializer.fromStream(is, type);
			} catch (Exception e) {
				throw new FmcInternalException("Deserialization failed.", e);
			}
		} else if (StatusResponse.class == type || InfoResponse.class == type
				|| FmcPollingResponse.class == type || BaseResponse.class == type) {
			try {
				byte[] decodedResponse = Base64Util.decodeBytes(readAll(is));
				obj = JsonDeserializer.fromBytes(decodedResponse, type);
			} catch (Exception e) {
				throw new FmcInternalException("Deserialization failed.", e);
			}
		} else {
			// Read, decode and decrypt errors here propagate as thrown by those helpers; only the
			// JSON step below is wrapped.
			byte[] decodedResponse = Base64Util.decodeBytes(readAll(is));
			// With a null key, the Base64-decoded bytes are parsed directly as JSON.
			if (key != null) {
				decodedResponse = CryptoFacade.decrypt(key, decodedResponse, KeyType.AES_256);
				if (FmcLogManager.isEnableLoggingVerbose()) {
					FmcLogManager.v(TAG, "Decrypted data: " + new String(decodedResponse));
				}
			}

			try {
				obj = JsonDeserializer.fromBytes(decodedResponse, type);
			} catch (Exception e) {
				throw new FmcInternalException("Deserialization failed .", e);
			}
		}
		return obj;
	}

	public <T> T deserialize(byte[] key, String data, Class<T> type) throws
			FmcInternalException {
		try {
			// The string is encoded as UTF-8 and routed through the stream overload, so the same
			// type-based branches apply.
			return deserialize(key, new ByteArrayInputStream(data.getBytes("UTF-8")), type);
		} catch (UnsupportedEncodingException e) {
			throw new FmcInternalException("Problem to encode bytes using UTF-8 encoding", e);
		}
	}
}

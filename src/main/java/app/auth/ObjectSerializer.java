/*
 * Front end for payload serialization. Every serialize and deserialize call goes through one
 * shared PayloadCodec. When verbose logging was on at class load, the payload is first buffered in
 * memory, logged and then passed on. The class also reads whole streams into buffers and converts
 * between server endpoint entries and MdsEndpoint objects for each operation flow. For a given
 * flow, it picks one endpoint at random.
 */
package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.session.SessionManager;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.MassEntryResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is the class where the serialization/deserialization is decided.
 * </p>
 * 
 */
public class ObjectSerializer {

	private static final String TAG = ObjectSerializer.class.getSimpleName();

	/**
	 * Read once at class initialization, so changing the verbose setting later does not switch
	 * between the logging and direct paths.
	 */
	private static final boolean VERBOSE = FmcLogManager.isEnableLoggingVerbose();

	/**
	 * One codec is shared by all static methods; PayloadCodec has only a static TAG field, so no
	 * state carries between calls.
	 */
	private static final PayloadCodec codec = new PayloadCodec();

	/**
	 * Collects the serialized form in memory and returns it. PayloadCodec calls this with a null
	 * key to turn a request's data bean into bytes.
	 */
	public static byte[] serializeToBytes(final byte[] key, final Object obj) throws FmcInternalException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serialize(key, bos, obj);
		return bos.toByteArray();
	}

	/**
	 * Logic to select the serialization mechanism: the result is logged when
	 * verbose logging is enabled.
	 *
	 * @param os  The output stream
	 * @param obj The object to serialize
	 * @throws FmcInternalException In case of FmcInternalException problem
	 */
	public static void serialize(final byte[] key, final OutputStream os, final Object obj)
			throws FmcInternalException {
		if (VERBOSE) {
			// On the logging path the caller's stream gets the bytes only after the whole object
			// has been serialized into a buffer and logged.
			serializeWithLog(key, os, obj);
		} else {
			codec.serialize(key, os, obj);
		}
	}

	private static void serializeWithLog(final byte[] key, final OutputStream os, final Object obj)
			throws FmcInternalException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		codec.serialize(key, bos, obj);

		if (obj != null) {
			FmcLogManager.v(TAG,
									 "serialization for class: " + obj.getClass().getSimpleName() + "  " + bos.toString());
		} else {
			FmcLogManager.v(TAG, "serialization for class:" + obj);
		}

		// Only the final copy to the caller's stream can raise IOException here; codec failures
		// already arrive as the internal exception.
		try {
			os.write(bos.toByteArray());
		} catch (IOException e) {
			throw new FmcInternalException("Storing data to output stream failed.", e);
		}
	}

	/**
	 * Logic to select the deserialization mechanism: the input is logged when
	 * verbose logging is enabled.
	 *
	 * @param is The input stream
	 * @throws FmcInternalException In case of FmcInternalException problem
	 */
	public static <T> T deserialize(final byte[] key, final InputStream is, final Class<T> type)
			throws FmcInternalException {
		// Any failure, including an internal exception already thrown by the codec, is wrapped
		// again with the message "Deserialization failed".
		try {
			if (VERBOSE) {
				return deserializeWithLog(key, is, type);
			}

			return codec.<T>deserialize(key, is, type);
		} catch (Exception e) {
			throw new FmcInternalException("Deserialization failed", e);
		}
	}

	public static <T> T deserialize(final byte[] key, final String is, final Class<T> type) throws FmcInternalException {
		try {
			if (VERBOSE) {
				// The string is turned into a stream so the logging path can reuse the stream
				// reader. The direct path hands the string to the codec, which encodes it as
				// UTF-8.
				return deserializeWithLog(key, new ByteArrayInputStream(is.getBytes()), type);
			}
			return codec.<T>deserialize(key, is, type);
		} catch (Exception e) {
			throw new FmcInternalException("Deserialization failed", e);
		}
	}

	private static <T> T deserializeWithLog(final byte[] key, final InputStream is, final Class<T> type)
			throws FmcInternalException {
		// The stream is drained fully before logging, because it can be read only once. The
		// buffered copy is then replayed to the codec through a new ByteArrayInputStream.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		final byte[] buffer = new byte[1024];
		int read = -1;

		try {
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new FmcInternalException(e.getMessage(), e);
		}

		FmcLogManager.v(TAG,
								 "deserialization for class: " + type.getSimpleName() + "  " + bos.toString());

		final ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

		return codec.<T>deserialize(key, bis, type);
	}

	/**
	 * Reads the whole input stream into a byte buffer.
	 *
	 * @param is The input stream
	 * @return the read bytes, or null for a null stream
	 * @throws FmcInternalException In case of FmcInternalException problem
	 */
	public static ByteArrayOutputStream readStream(final InputStream is) throws FmcInternalException {
		// A null stream yields null rather than an empty buffer, so callers must check the result.
		if (is == null) {
			return null;
		}

		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Reads chunks of up to 1024 bytes until read returns -1. For example, a 2500-byte stream
		// may arrive as 1024, 1024 and 452 bytes, appended in order.
		final byte[] buffer = new byte[1024];
		int read = -1;

		try {
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new FmcInternalException(e.getMessage(), e);
		}

		return bos;
	}

	/**
	 * Only PROVISIONING and TRANSACTION are accepted; any other flow throws before the list is
	 * read.
	 */
	public static List<MdsEndpoint> toMassList(final OperationCategory flow,
			final List<MassEntryResponse> massList) throws FmcInternalException {
		List<MdsEndpoint> resultList = new ArrayList<MdsEndpoint>();

		if (OperationCategory.PROVISIONING == flow || OperationCategory.TRANSACTION == flow) {
			for (MassEntryResponse massEntry : massList) {
				FmcLogManager.v(TAG, "received dnsName: " + massEntry.getDnsName()
						+ "  and certificate: " + massEntry.getCertificate() + " for usage: "
						+ massEntry.getUsage());
				// Usage is matched exactly and case-sensitively. A "both" entry is kept under the
				// requested flow, so during TRANSACTION it becomes a TRANSACTION endpoint. A
				// "provisioning" entry is kept only for PROVISIONING and a "transaction" entry
				// only for TRANSACTION; every other entry is dropped.
				if (massEntry.getUsage().equals("both")) {
					resultList.add(new MdsEndpoint(massEntry.getDnsName(), massEntry.getCertificate
							(), massEntry.getCertificate1(), flow));
				} else {
					if (OperationCategory.PROVISIONING == flow
							&& massEntry.getUsage().equals("provisioning")) {
						resultList.add(new MdsEndpoint(massEntry.getDnsName(), massEntry
								.getCertificate
										(), massEntry.getCertificate1(),
													   OperationCategory.PROVISIONING
						));
					} else if (OperationCategory.TRANSACTION == flow
							&& massEntry.getUsage().equals("transaction")) {
						resultList.add(new MdsEndpoint(massEntry.getDnsName(), massEntry
								.getCertificate
										(), massEntry.getCertificate1(),
													   OperationCategory.TRANSACTION
						));
					}
				}

			}
		} else {
			throw new FmcInternalException("supports only provisioning or transaction flows");
		}

		return resultList;
	}

	public static MdsEndpoint getMassForFlow(final OperationCategory flow)
			throws FmcInternalException {
		FmcLogManager.v(TAG, "[getMass4Flow] passed flow: " + flow.name());

		final ClientConfig config = ConfigStorage.getConfiguration(false);

		List<MdsEndpoint> massList = null;
		// TRANSACTION, SETTINGS and NOTIFICATIONS take endpoints from the stored configuration,
		// and the last two reuse the provisioning list. PROVISIONING instead reads the endpoint
		// response kept in the session and filters it through toMassList.
		if (OperationCategory.TRANSACTION == flow) {
			massList = config.getTransactionMasses();
		} else if (OperationCategory.SETTINGS == flow) {
			massList = config.getProvisioningMasses();
		} else if (OperationCategory.NOTIFICATIONS == flow) {
			massList = config.getProvisioningMasses();
		} else if (OperationCategory.PROVISIONING == flow) {
			MassResponseList massListResponse = (MassResponseList) SessionManager.getInstance().get(SessionManager
																							 .SessionKey.GET_MASS_LIST_RESPONSE);
			FmcLogManager.v(TAG, "[getMass4Flow] getMassListResponse from internal " +
					"session: ");
			massList = ObjectSerializer.toMassList(OperationCategory.PROVISIONING, massListResponse
					.getMassList());
		} else {
			throw new FmcInternalException("unexisting flow: " + flow.name());
		}

		FmcLogManager.v(TAG, "[getMass4Flow] provisioning mass list.size: " + massList.size());

		// One endpoint is chosen at random from the flow's list, and the index is passed straight
		// to get.
		int randomIndex = CommonUtils.randomInt(0, massList.size());

		FmcLogManager.v(TAG, "[getMass4Flow] rnd.index: " + randomIndex);

		final MdsEndpoint endpoint = massList.get(randomIndex);

		FmcLogManager.v(TAG, "[getMass4Flow] selected mass: " + endpoint.getUrl());

		return endpoint;
	}

	/**
	 * Reverse of toMassList. Each endpoint becomes a response entry with usage "transaction" for
	 * the TRANSACTION flow and "provisioning" for any other flow, so "both" is never produced. A
	 * null list gives an empty list.
	 */
	public static List<MassEntryResponse> toResponseEntries(final OperationCategory flow,
			final List<MdsEndpoint> massList) {
		final List<MassEntryResponse> mersList = new ArrayList<MassEntryResponse>();

		if (massList != null) {
			for (final MdsEndpoint mass : massList) {
				final MassEntryResponse mer = new MassEntryResponse();
				mer.setDnsName(mass.getUrl());
				mer.setCertificate(mass.getCertificate());
				mer.setCertificate1(mass.getSecondCertificate());
				mer.setUsage((OperationCategory.TRANSACTION == flow) ? "transaction" : "provisioning");
				// Each entry gets its own empty parameter list rather than null.
				mer.setParameterList(new ArrayList<String>());

				mersList.add(mer);
			}
		}

		return mersList;
	}
}

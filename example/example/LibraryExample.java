/*
 * Runs as a JUnit test under Robolectric and walks the library through provisioning, one-time
 * password generation and transaction approval, printing each result. The manager is given the
 * Robolectric application before it is fetched, and its web-service handler makes the library
 * calls. One PIN byte array is shared by verifyProvisioning, generateOTPValue and
 * approveTransactionByReference. The post helper reaches the server's own admin URLs to check an
 * OTP and to add a transaction, so the handler has a transaction to fetch.
 */
package example;

import app.auth.OcraUtils;

import com.ralvivia.freja.mobile.core.FmcManager;
import com.ralvivia.freja.mobile.core.configuration.FmcConfiguration;
import com.ralvivia.freja.mobile.core.wsHandler.FmcIWSHandler;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.FmcTransactionListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The calls an app makes, with Robolectric as the Android host, against the stand-in server
 * running at the address of the default configuration (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * Base URL of the server's admin calls; post appends a path such as "/standin/verifyOtp" to
     * it.
     */
    private static final String STAND_IN = "http://127.0.0.1:8765";

    @Test
    public void run() throws Exception {
        // The same array goes to provisioning, OTP generation and each approval, so all of them
        // use the PIN that provisioning was verified with.
        byte[] pin = "1234".getBytes(StandardCharsets.UTF_8);

        FmcManager.setContext(RuntimeEnvironment.getApplication());
        FmcManager manager = FmcManager.getFmcManager();
        FmcIWSHandler handler = manager.getFmcWSHandler();
        System.out.println("handler: " + handler.getClass().getSimpleName());

        System.out.println("activation code: " + handler.getActivationCode("1234"));
        System.out.println("PIN policy: " + handler.getProvisioningPinPolicy());
        handler.verifyProvisioning(pin);
        // Read after verifyProvisioning; the next statement dereferences both the online and
        // offline token, so both must be present by then.
        FmcConfiguration configuration = manager.getFmcConfiguration();
        System.out.println("online token: " + configuration.getOnlineToken().getSerialNumber()
                + ", offline token: " + configuration.getOfflineToken().getSerialNumber());

        // The OTP is checked against the offline token's serial, with DEFAULT_SUITE sent as the
        // question field, and the server's reply text is printed.
        String otp = manager.generateOTPValue(pin);
        System.out.println("OTP: " + otp + ", checked by the server: " + post("/standin/verifyOtp",
                "{\"serial\":\"" + configuration.getOfflineToken().getSerialNumber() + "\",\"question\":\"" + OcraUtils.DEFAULT_SUITE + "\",\"otp\":\"" + otp + "\"}"));

        // A person adds a transaction at the server; the app fetches and approves it.
        System.out.println("added: " + post("/standin/addTransaction", "{\"text\":\"Pay 10 EUR to Shop\",\"title\":\"Payment\"}"));
        // The result is held as Object; only an FmcTransactionListResponse is iterated, and any
        // other response type skips the loop.
        Object waiting = handler.getTransactionList();
        if (waiting instanceof FmcTransactionListResponse) {
            for (FmcTransactionResponse transaction : ((FmcTransactionListResponse) waiting).getTransactions()) {
                // Remaining time is divided by 1000 to print seconds, e.g. 90000 gives "90 s
                // left".
                System.out.println("transaction " + transaction.getTransactionReference() + ": " + transaction.getTransactionTitle()
                        + " - " + transaction.getTransactionText() + ", " + transaction.getTransactionRemainingTime() / 1000 + " s left");
                handler.approveTransactionByReference(pin, transaction.getTransactionReference());
                System.out.println("approved " + transaction.getTransactionReference());
            }
        }
        // A second fetch after the approvals; only the class name of the response is printed.
        System.out.println("next: " + handler.getTransactionList().getClass().getSimpleName());
    }

    /**
     * A call of the stand-in's own admin URLs.
     */
    private static String post(String path, String json) throws Exception {
        // Sends json as a UTF-8 POST body without setting a content type, then returns the whole
        // response body. HttpURLConnection.getInputStream throws an IOException for an error
        // status, so a refused call fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(STAND_IN + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body stream is closed before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

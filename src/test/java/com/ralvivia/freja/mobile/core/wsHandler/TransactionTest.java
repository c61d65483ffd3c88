/*
 * Drives transactions through FmcIWSHandler against the local server at each protocol version:
 * single transactions up to v1.4, lists and references from v1.5, secure messages from v1.6, and
 * new token keys delivered with an approval or a read. Transactions are queued with
 * server.addTransaction, fetched with getTransaction or getTransactionList, and then approved,
 * cancelled or read. The state checks refuse any action on a transaction that has not been fetched
 * first. The assertions show that addTransaction's booleans mark a secure message, a transaction
 * to sign, and a new key.
 */
package com.ralvivia.freja.mobile.core.wsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.auth.ConfigStorage;
import app.auth.CryptoFacade;
import app.auth.HexUtil;
import app.auth.MacAlgorithm;

import com.ralvivia.freja.mobile.core.FmcManager;
import com.ralvivia.freja.mobile.core.StandInTestBase;
import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;
import com.ralvivia.freja.mobile.core.exceptions.FmcCodeException;
import com.ralvivia.freja.mobile.core.exceptions.FmcInternalException;
import com.ralvivia.freja.mobile.core.wsHandler.beans.general.response.FmcPollingResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionResponse;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.FmcTransactionType;
import com.ralvivia.freja.mobile.core.wsHandler.beans.transaction.response.fromV1_5.FmcTransactionListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest extends StandInTestBase {

    private static final byte[] WRONG_PIN = "9999".getBytes(StandardCharsets.UTF_8);

    private FmcIWSHandler provisioned(String version) throws Exception {
        FmcIWSHandler handler = start(version);
        provision(handler);
        return handler;
    }

    /**
     * The cast holds only after a transaction has been queued. With nothing pending the handler
     * returns an FmcPollingResponse instead.
     */
    private static List<FmcTransactionResponse> list(FmcIWSHandler handler) throws Exception {
        return ((FmcTransactionListResponse) handler.getTransactionList()).getTransactions();
    }

    /**
     * The online token signs an offline transaction; the server accepts it only with the token's
     * current key.
     */
    private static boolean onlineKeyAccepted() throws Exception {
        String text = "check";
        String question = HexUtil.encode(CryptoFacade.digest(text.getBytes(StandardCharsets.UTF_8), MacAlgorithm.HMAC_SHA256));
        // The manager signs the digest of "check" with the online token, and the server verifies
        // it against the online key it holds now. A true result after a key change shows that the
        // stored key was replaced with the server's new one.
        return server.verifyOtp(server.getOnlineSerial(), question, FmcManager.getFmcManager().approveOfflineTransaction(text, PIN));
    }

    @Test
    public void singleTransactionsAreFetchedApprovedAndCancelledOnEveryVersionBefore15() throws Exception {
        for (String version : new String[]{"v1.1", "v1.2", "v1.3", "v1.4"}) {
            FmcIWSHandler handler = provisioned(version);
            assertTrue(handler.getTransaction() instanceof FmcPollingResponse);
            // With nothing pending, both calls give a polling response with a 5000 ms timeout.
            assertEquals(5000L, ((FmcPollingResponse) handler.getTransactionList()).getTimeout());

            server.addTransaction("Pay 10 EUR", "", 60, false, true, false);
            FmcTransactionResponse transaction = (FmcTransactionResponse) handler.getTransaction();
            assertEquals("Pay 10 EUR", transaction.getTransactionText());
            // A duration of 60 gives a remaining time just under 60000 ms, which shows the value
            // is converted to milliseconds.
            assertTrue(transaction.getTransactionRemainingTime() > 50000 && transaction.getTransactionRemainingTime() <= 60000);
            assertTrue(Math.abs(transaction.getTransactionStartTime() - System.currentTimeMillis()) < 5000);
            // The wrong PIN is refused with 1020 and the transaction stays pending, so the correct
            // PIN can still approve it.
            assertEquals(1020, assertThrows(FmcCodeException.class, () -> handler.approveTransaction(WRONG_PIN)).getCode());
            handler.approveTransaction(PIN);
            assertTrue(handler.getTransaction() instanceof FmcPollingResponse);

            server.addTransaction("Pay 20 EUR", "", 60, false, true, false);
            assertEquals("Pay 20 EUR", list(handler).get(0).getTransactionText());
            // On these versions cancelTransaction acts on the transaction fetched through the
            // list.
            handler.cancelTransaction();
            assertTrue(handler.getTransaction() instanceof FmcPollingResponse);
        }
    }

    @Test
    public void version11MapsTheByReferenceCallsAndRefusesReading() throws Exception {
        FmcIWSHandler handler = provisioned("v1.1");
        server.addTransaction("Pay 30 EUR", "", 0, false, true, false);
        FmcTransactionResponse transaction = list(handler).get(0);
        // On v1.1 a duration of 0 is reported as TRANSACTION_DURATION_UNKNOWN.
        assertEquals(FmcTransactionResponse.TRANSACTION_DURATION_UNKNOWN, transaction.getTransactionRemainingTime());
        // On v1.1 the by-reference calls act on the current transaction, and the reference is not
        // used.
        handler.approveTransactionByReference(PIN, "ignored");
        server.addTransaction("Pay 40 EUR", "", 60, false, true, false);
        handler.getTransaction();
        handler.cancelTransactionByReference("ignored");
        assertTrue(handler.getTransaction() instanceof FmcPollingResponse);
        // Reading by reference is refused on v1.1.
        assertThrows(FmcInternalException.class, () -> handler.readTransactionByReference(PIN, "TX1"));
    }

    @Test
    public void aNewTokenKeyIsTakenWithTheApprovalOnVersions13And14() throws Exception {
        for (String version : new String[]{"v1.3", "v1.4"}) {
            FmcIWSHandler handler = provisioned(version);
            byte[] oldKey = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey();
            // The last argument true makes the server send a new key with this transaction, and
            // approving it stores the new key.
            server.addTransaction("Rekey", "", 60, false, true, true);
            handler.getTransaction();
            handler.approveTransaction(PIN);
            assertFalse(java.util.Arrays.equals(oldKey, ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey()));
            assertTrue(onlineKeyAccepted());
            server.addTransaction("After rekey", "", 60, false, true, false);
            handler.getTransaction();
            // A later approval still succeeds, so the client and the server hold the same new key.
            handler.approveTransaction(PIN);
        }
    }

    @Test
    public void version15ListsTransactionsAndActsOnOneReference() throws Exception {
        FmcIWSHandler handler = provisioned("v1.5");
        assertTrue(handler.getTransactionList() instanceof FmcPollingResponse);
        String first = server.addTransaction("First", "One", 60, false, true, false);
        String second = server.addTransaction("Second", "Two", 60, false, true, false);
        String third = server.addTransaction("Third", "Three", 60, false, true, false);
        List<FmcTransactionResponse> transactions = list(handler);
        assertEquals(3, transactions.size());
        // The list keeps the order in which the transactions were added, and each item carries the
        // reference addTransaction returned.
        assertEquals(second, transactions.get(1).getTransactionReference());
        assertEquals("Two", transactions.get(1).getTransactionTitle());

        assertEquals(1020, assertThrows(FmcCodeException.class, () -> handler.approveTransactionByReference(WRONG_PIN, second)).getCode());
        handler.approveTransactionByReference(PIN, second);
        handler.cancelTransactionByReference(first);
        transactions = list(handler);
        assertEquals(1, transactions.size());
        // After approving the second and cancelling the first, only the third is left.
        assertEquals(third, transactions.get(0).getTransactionReference());

        byte[] oldKey = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey();
        String rekey = server.addTransaction("Rekey", "", 60, false, true, true);
        list(handler);
        // On v1.5 the new key arrives with an approval by reference.
        handler.approveTransactionByReference(PIN, rekey);
        assertFalse(java.util.Arrays.equals(oldKey, ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey()));
        assertTrue(onlineKeyAccepted());
        handler.approveTransactionByReference(PIN, third);
        // Once every transaction has been handled, the list call falls back to polling.
        assertTrue(handler.getTransactionList() instanceof FmcPollingResponse);
    }

    @Test
    public void version16ReadsSecureMessagesWithAndWithoutKeyChange() throws Exception {
        FmcIWSHandler handler = provisioned("v1.6");
        String message = server.addTransaction("Secret", "Message", 60, true, false, false);
        String secure = server.addTransaction("Sign secret", "Secure", 60, true, true, false);
        // The three flag combinations give SECURE_MSG, SECURE_TRANSACTION and TRANSACTION, in that
        // order.
        String plain = server.addTransaction("Sign plain", "Plain", 60, false, true, false);
        List<FmcTransactionResponse> transactions = list(handler);
        assertEquals(FmcTransactionType.SECURE_MSG, transactions.get(0).getTransactionType());
        assertEquals(FmcTransactionType.SECURE_TRANSACTION, transactions.get(1).getTransactionType());
        assertEquals(FmcTransactionType.TRANSACTION, transactions.get(2).getTransactionType());
        // A secure message's text is not in the list. It is obtained by readTransactionByReference
        // with the PIN.
        assertNull(transactions.get(0).getTransactionText());

        assertEquals("Secret", handler.readTransactionByReference(PIN, message).getTransactionText());
        // A secure transaction is read first and then approved like a plain one.
        assertEquals("Sign secret", handler.readTransactionByReference(PIN, secure).getTransactionText());
        handler.approveTransactionByReference(PIN, secure);
        handler.approveTransactionByReference(PIN, plain);

        byte[] oldKey = ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey();
        String rekeyed = server.addTransaction("Secret with new key", "", 60, true, false, true);
        list(handler);
        // Reading a message that carries a new key also replaces the stored online key.
        assertEquals("Secret with new key", handler.readTransactionByReference(PIN, rekeyed).getTransactionText());
        assertFalse(java.util.Arrays.equals(oldKey, ConfigStorage.getToken(FmcTokenUsageEnum.ONLINE, true).getKey()));
        assertTrue(onlineKeyAccepted());
    }

    @Test
    public void callsOutOfOrderAreRefusedByTheStateChecks() throws Exception {
        FmcIWSHandler single = provisioned("v1.3");
        assertThrows(IllegalStateException.class, () -> single.approveTransaction(PIN));
        // On v1.3 neither approving nor cancelling works before getTransaction.
        assertThrows(IllegalStateException.class, single::cancelTransaction);

        FmcIWSHandler listed = provisioned("v1.6");
        assertThrows(IllegalStateException.class, () -> listed.approveTransactionByReference(PIN, "TX1"));
        // On v1.6 the by-reference calls are refused before any list has been fetched.
        assertThrows(IllegalStateException.class, () -> listed.cancelTransactionByReference("TX1"));
        server.addTransaction("Known", "", 60, false, true, false);
        list(listed);
        assertThrows(IllegalStateException.class, () -> listed.readTransactionByReference(PIN, "unknown"));
        // After a list has been fetched, a reference that is not in it is still refused.
        assertThrows(IllegalStateException.class, () -> listed.approveTransactionByReference(PIN, "unknown"));
    }
}

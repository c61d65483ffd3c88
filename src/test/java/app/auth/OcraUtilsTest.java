/*
 * Checks OcraUtils.generate against fixed expected answers for three OCRA suites, and checks that
 * the HMAC and ICV computations give the same results when four threads run them at once. Each
 * token is built the way stored tokens are: the key is passed through encryptBlocks with the PIN
 * hash, and generate gets that same hash.
 */
package app.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralvivia.freja.mobile.core.configuration.FmcTokenUsageEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OcraUtilsTest {

    private static final byte[] KEY32 = "12345678901234567890123456789012".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEY64 = "1234567890123456789012345678901234567890123456789012345678901234".getBytes(StandardCharsets.US_ASCII);

    /**
     * The PIN hash is an HMAC-SHA256 of PIN "1234" keyed on serial "S1". The token and generate
     * both get this hash, so only the key, suite, question and time vary between cases.
     */
    private static String ocra(byte[] key, String suite, String question, long time) throws Exception {
        byte[] pinHash = CommonUtils.hmacSha256("S1", "1234".getBytes(StandardCharsets.UTF_8));
        TokenRecord token = new TokenRecord("S1", FmcTokenUsageEnum.ONLINE, suite,
                CryptoFacade.encryptBlocks(pinHash, key, KeyType.AES_256), null);
        return OcraUtils.generate(token, question, time, pinHash, false);
    }

    @Test
    public void rfc6287Vectors() throws Exception {
        assertEquals("53095496", ocra(KEY32, "OCRA-1:HOTP-SHA256-8:QA08", "SIG10000", 0));
        assertEquals("04110475", ocra(KEY32, "OCRA-1:HOTP-SHA256-8:QA08", "SIG11000", 0));
        // The time is a count of minutes times 60000 ms, so the one-minute T1M suites see the step
        // counter 0x132d0b6.
        long t = 0x132d0b6L * 60000L;
        assertEquals("95209754", ocra(KEY64, "OCRA-1:HOTP-SHA512-8:QN08-T1M", "00000000", t));
        assertEquals("55907591", ocra(KEY64, "OCRA-1:HOTP-SHA512-8:QN08-T1M", "11111111", t));
        assertEquals("77537423", ocra(KEY64, "OCRA-1:HOTP-SHA512-8:QA10-T1M", "SIG1000000", t));
    }

    @Test
    public void concurrentHashesAndCheckValuesMatchTheirSingleThreadedValues() throws Exception {
        // Each task's expected hash and ICV are computed on this thread before any task starts.
        // Any mismatch under contention means that one computation's state leaked into another's.
        List<Callable<Void>> tasks = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            String text = "serial " + t;
            byte[] pinHash = CommonUtils.hmacSha256(text, KEY32);
            byte[] wrappedKey = CryptoFacade.encryptBlocks(pinHash, pinHash, KeyType.AES_256);
            String icv = OcraUtils.computeIcv(wrappedKey, OcraUtils.SUITE, pinHash);
            tasks.add(() -> {
                for (int i = 0; i < 2000; i++) {
                    assertArrayEquals(pinHash, CommonUtils.hmacSha256(text, KEY32));
                    assertEquals(icv, OcraUtils.computeIcv(wrappedKey, OcraUtils.SUITE, pinHash));
                }
                return null;
            });
        }
        PayloadCodecTest.runTogether(tasks);
    }
}

/*
 * Feeds LicenseVerifier one malformed or mis-signed envelope per case and checks that each is
 * rejected with an InvalidLicenseException whose message names the fault. The verifier trusts only
 * the test key under KEY_ID. Most bad inputs are built from correctly signed envelopes by
 * swapping, dropping or corrupting fields.
 */
package net.ralsania.license;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenseVerifierTest {

    @Test
    void rejectsEachBrokenEnvelope() throws Exception {
        TestLicenses keys = new TestLicenses();
        LicenseVerifier verifier = keys.verifier();
        License lic = TestLicenses.license("lic-1", LocalDate.of(2027, 1, 1), LicenseFeatures.CORE);
        LicenseEnvelope good = LicenseSigner.sign(lic, TestLicenses.KEY_ID, keys.keyPair.getPrivate());
        LicenseEnvelope other = LicenseSigner.sign(TestLicenses.license("lic-2", LocalDate.of(2099, 1, 1)),
                TestLicenses.KEY_ID, keys.keyPair.getPrivate());

        byte[] unknownKey = keys.sign("other-key", lic);
        // Pairs the second licence's payload with the first's signature, so the JSON is well
        // formed but the signature does not match.
        byte[] tampered = TestLicenses.toJson(Map.of("keyId", TestLicenses.KEY_ID,
                "payload", other.getPayload(), "signature", good.getSignature()));
        byte[] badSignature = TestLicenses.toJson(Map.of("keyId", TestLicenses.KEY_ID,
                "payload", good.getPayload(), "signature", "not*base64"));
        byte[] notJson = "licence".getBytes(StandardCharsets.UTF_8);
        byte[] unsigned = TestLicenses.toJson(Map.of("keyId", TestLicenses.KEY_ID,
                "payload", good.getPayload()));
        // Correctly signed under the known key; only the missing expiry makes it invalid.
        byte[] noExpiry = keys.sign(TestLicenses.KEY_ID, TestLicenses.license("lic-3", null));

        // assertAll runs every case and reports all failures together instead of stopping at the
        // first.
        assertAll(
                () -> assertRejected(verifier, unknownKey, "Unknown licence keyId"),
                () -> assertRejected(verifier, tampered, "Signature verification failed"),
                () -> assertRejected(verifier, badSignature, "not valid Base64URL"),
                () -> assertRejected(verifier, notJson, "Malformed licence envelope"),
                () -> assertRejected(verifier, unsigned, "missing keyId, payload, or signature"),
                () -> assertRejected(verifier, noExpiry, "missing expiresAt"));
    }

    private static void assertRejected(LicenseVerifier aVerifier, byte[] aBytes, String aReason) {
        InvalidLicenseException ex =
                assertThrows(InvalidLicenseException.class, () -> aVerifier.verify(aBytes));
        // The message is matched by substring and also used as the failure text.
        assertTrue(ex.getMessage().contains(aReason), ex.getMessage());
    }
}

package net.ralsania.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

/**
 * Verifies a signed licence envelope and decodes its payload.
 *
 * <h2>Envelope format</h2>
 *
 * <pre>{@code
 * {"keyId": "<keyId>", "payload": "<base64url>", "signature": "<base64url>"}
 * }</pre>
 *
 * The signature is Ed25519 over {@code payload.utf8Bytes()} - the literal base64url ASCII from the envelope, not the decoded bytes.
 *
 * <h2>Usage</h2>
 *
 * <pre>{@code
 * var verifier = new LicenseVerifier();
 * License lic = verifier.verify(envelopeBytes); // throws InvalidLicenseException on any failure
 * }</pre>
 *
 * Instances are reusable and thread-safe.
 */
public final class LicenseVerifier {

    /**
     * Plain mapper for the envelope JSON ({@code keyId} / {@code payload} / {@code signature}).
     */
    private static final ObjectMapper ENVELOPE_MAPPER = JsonMapper.builder().build();

    /**
     * Mapper for the decoded payload JSON. Registers JavaTimeModule so java.time fields can be parsed.
     */
    private static final ObjectMapper PAYLOAD_MAPPER
            = JsonMapper.builder().addModule(new JavaTimeModule()).build();

    /**
     * The public-key registry used to resolve {@link LicenseEnvelope#getKeyId() envelope keyIds}.
     */
    private final PublicKeyRegistry registry;

    /**
     * Constructs a verifier backed by the supplied registry.
     *
     * @param aRegistry the key registry to use for signature verification.
     */
    public LicenseVerifier(PublicKeyRegistry aRegistry) { this.registry = aRegistry; }

    /**
     * Constructs a verifier backed by {@link PublicKeyRegistry#getDefault()}.
     */
    public LicenseVerifier() { this(PublicKeyRegistry.getDefault()); }

    /**
     * Verifies a signed licence envelope and returns its decoded {@link License}.
     *
     * <p>
     * Every check is performed in order; the first failure throws
     * {@link InvalidLicenseException}.
     *
     * @param aBytes raw UTF-8 envelope bytes.
     * @return the verified, decoded license.
     * @throws InvalidLicenseException on malformed JSON, unknown keyId, invalid Base64, failed signature, bad payload JSON, or missing required fields.
     */
    public License verify(byte[] aBytes) throws InvalidLicenseException {

        // Order matters. The key is resolved and the signature checked before the payload is
        // decoded, so payload JSON is only parsed after the signature matched.
        LicenseEnvelope env = parseEnvelope(aBytes);
        // Only keyIds the registry knows are accepted. Any other keyId is rejected before
        // signature work.
        PublicKey pub = registry.lookup(env.getKeyId()).orElseThrow(
                () -> new InvalidLicenseException("Unknown licence keyId: " + env.getKeyId()));

        verifySignature(env, pub);

        byte[] payloadJson = decodePayload(env);
        return decodeLicense(payloadJson);
    }

    /**
     * Parse the raw envelope JSON.
     *
     * @param aBytes raw UTF-8 bytes.
     * @return the parsed {@link LicenseEnvelope}.
     * @throws InvalidLicenseException if the bytes are not parseable JSON or any required field is missing.
     */
    private static LicenseEnvelope parseEnvelope(byte[] aBytes) throws InvalidLicenseException {

        try {

            LicenseEnvelope env = ENVELOPE_MAPPER.readValue(aBytes, LicenseEnvelope.class);

            // All three fields are required. A missing one rejects the envelope before key lookup.
            if (env.getKeyId() == null || env.getPayload() == null || env.getSignature() == null) {
                throw new InvalidLicenseException(
                        "Licence envelope missing keyId, payload, or signature");
            }

            return env;

        } catch (InvalidLicenseException ex) {
            // Rethrown as is, so the specific message isn't rewrapped as "Malformed" by the catch
            // below.
            throw ex;

        } catch (Exception ex) {
            // Catches any parse failure from the mapper, including non-JSON input.
            throw new InvalidLicenseException("Malformed licence envelope: " + ex.getMessage(), ex);
        }
    }

    /**
     * Verify the Ed25519 signature over the literal base64url payload string.
     *
     * @param aEnv the envelope.
     * @param aPub the public key for the envelope's keyId.
     * @throws InvalidLicenseException if the signature is malformed, cannot be verified, or does not match.
     */
    private static void verifySignature(LicenseEnvelope aEnv, PublicKey aPub)
            throws InvalidLicenseException {

        byte[] sig;
        try {
            // URL-safe alphabet only: '+', '/' and other characters such as '*' are rejected.
            // Padding is optional for this decoder.
            sig = Base64.getUrlDecoder().decode(aEnv.getSignature());

        } catch (IllegalArgumentException ex) {
            throw new InvalidLicenseException("Signature is not valid Base64URL", ex);
        }

        // The signed bytes are the encoded payload text as it appears in the envelope. Re-encoding
        // the same JSON differently would fail verification.
        byte[] signedBytes = aEnv.getPayload().getBytes(StandardCharsets.UTF_8);

        try {
            // A fresh Signature per call, because Signature objects hold state. This is what lets
            // one verifier serve several threads.
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(aPub);
            verifier.update(signedBytes);

            // false means a well-formed signature that doesn't match. Exceptions below mean it
            // could not be checked at all.
            if (!verifier.verify(sig)) {
                throw new InvalidLicenseException("Signature verification failed");
            }

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
            throw new InvalidLicenseException("Signature verification error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Decode the Base64URL payload to its raw JSON bytes.
     *
     * @param aEnv the envelope.
     * @return the decoded JSON bytes.
     * @throws InvalidLicenseException if the payload is not valid Base64URL.
     */
    private static byte[] decodePayload(LicenseEnvelope aEnv) throws InvalidLicenseException {

        try {
            // Runs only after the signature check, so the bytes decoded here are the signed ones.
            return Base64.getUrlDecoder().decode(aEnv.getPayload());

        } catch (IllegalArgumentException ex) {
            throw new InvalidLicenseException("Payload is not valid Base64URL", ex);
        }
    }

    /**
     * Decode the payload JSON into a {@link License} and validate required fields.
     *
     * @param aPayloadJson the raw payload JSON bytes.
     * @return the decoded license.
     * @throws InvalidLicenseException if the JSON is malformed or {@code expiresAt} is absent.
     */
    private static License decodeLicense(byte[] aPayloadJson) throws InvalidLicenseException {

        try {

            // PAYLOAD_MAPPER carries JavaTimeModule, which expiresAt needs as a date.
            License lic = PAYLOAD_MAPPER.readValue(aPayloadJson, License.class);

            // expiresAt is required because the loader compares it with today.
            if (lic.getExpiresAt() == null) {
                throw new InvalidLicenseException("Licence payload missing expiresAt");
            }

            return lic;

        } catch (InvalidLicenseException ex) {
            throw ex;

        } catch (Exception ex) {
            throw new InvalidLicenseException("Malformed licence payload: " + ex.getMessage(), ex);
        }
    }
}

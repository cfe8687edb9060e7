package net.ralsania.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Wire wrapper around a signed licence. All actual content lives inside
 * base64-URL encoded strings.
 * <p>
 * Shape:
 * <pre>{@code
 * {
 *   "keyId": "<key-id>",
 *   "payload": "<base64url-json-of-License>",
 *   "signature": "<base64url-ed25519>"
 * }
 * }</pre>
 * The signature is computed over the ASCII bytes of {@code payload} —
 * i.e. the base64 text — so JSON re-serialization of the inner object
 * never invalidates the signature.
 */
@SuppressWarnings("MissingJavadocType")
@Value
@Jacksonized
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseEnvelope
{
  /** Identifier of the verifying public key. */
  String keyId;

  /** Base64-URL encoded JSON of the {@link License} (no padding). */
  String payload;

  /** Base64-URL encoded Ed25519 signature of {@code payload} bytes (no padding). */
  String signature;
}

package net.ralsania.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Signer: serializes a {@link License} payload to JSON, base64-URL encodes
 * it, signs the encoded bytes with Ed25519, and wraps the result in a
 * {@link LicenseEnvelope}.
 * <p>
 * Also hosts key-material helpers
 * ({@link #generateKeyPair()}, {@link #loadPrivateKey(Path)},
 * {@link #loadPublicKey(Path)}, {@link #writeKeyPair(KeyPair, Path, Path)}).
 */
public final class LicenseSigner
{
  private static final String ALGORITHM_ED25519 = "Ed25519";

  /**
   * JavaTimeModule lets Jackson write LocalDate, and disabling timestamps writes dates as ISO-8601
   * text (yyyy-MM-dd) instead of numeric arrays.
   */
  private static final ObjectMapper PAYLOAD_MAPPER = JsonMapper
    .builder()
    .addModule(new JavaTimeModule())
    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    .build();

  private LicenseSigner()
  {
    // static-only
  }

  /**
   * Sign the given payload.
   *
   * @param aPayload     the licence contents to sign.
   * @param aKeyId       the {@link LicenseEnvelope#getKeyId() keyId} this
   *                     signature corresponds to.
   * @param aPrivateKey  Ed25519 private key.
   * @return signed envelope ready for persistence.
   * @throws IOException               if JSON serialisation fails.
   * @throws GeneralSecurityException  if signing fails.
   */
  public static LicenseEnvelope sign(final License aPayload,
                                     final String aKeyId,
                                     final PrivateKey aPrivateKey)
    throws IOException, GeneralSecurityException
  {
    final byte[] payloadJson = PAYLOAD_MAPPER.writeValueAsBytes(aPayload);
    // URL-safe alphabet without padding: 10 bytes of JSON become 14 characters, where padded
    // output would be 16 with trailing "==".
    final String payloadB64 = Base64.getUrlEncoder()
                                    .withoutPadding()
                                    .encodeToString(payloadJson);

    // The signature covers the base64 text itself, not the JSON bytes. Base64 output is ASCII, so
    // UTF-8 yields the same bytes. Verification must use the stored payload string exactly as
    // written.
    final byte[] signed = payloadB64.getBytes(StandardCharsets.UTF_8);
    // Signature objects hold state and are not thread-safe, so a new one is created per call.
    final Signature signer = Signature.getInstance(ALGORITHM_ED25519);
    signer.initSign(aPrivateKey);
    signer.update(signed);
    // An Ed25519 signature is 64 bytes, which encodes to 86 characters without padding.
    final byte[] sig = signer.sign();

    return LicenseEnvelope.builder()
                          .keyId(aKeyId)
                          .payload(payloadB64)
                          .signature(Base64.getUrlEncoder()
                                           .withoutPadding()
                                           .encodeToString(sig))
                          .build();
  }

  /**
   * @param aPath Path to a PKCS#8 DER-encoded Ed25519 private key.
   * @return the parsed private key.
   * @throws IOException              if the file cannot be read.
   * @throws GeneralSecurityException if the key material is malformed or
   *                                  the {@code Ed25519} algorithm is
   *                                  unavailable.
   */
  public static PrivateKey loadPrivateKey(final Path aPath)
    throws IOException, GeneralSecurityException
  {
    final byte[] der = Files.readAllBytes(aPath);
    // The file must hold raw DER bytes; PEM text with header lines is rejected as malformed key
    // material.
    return KeyFactory.getInstance(ALGORITHM_ED25519)
                     .generatePrivate(new PKCS8EncodedKeySpec(der));
  }

  /**
   * @param aPath Path to an X.509 SubjectPublicKeyInfo DER-encoded
   *              Ed25519 public key.
   * @return the parsed public key.
   * @throws IOException              if the file cannot be read.
   * @throws GeneralSecurityException if the key material is malformed or
   *                                  the {@code Ed25519} algorithm is
   *                                  unavailable.
   */
  public static PublicKey loadPublicKey(final Path aPath)
    throws IOException, GeneralSecurityException
  {
    final byte[] der = Files.readAllBytes(aPath);
    return KeyFactory.getInstance(ALGORITHM_ED25519)
                     .generatePublic(new X509EncodedKeySpec(der));
  }

  /**
   * Generate a new Ed25519 keypair using the platform's default RNG.
   *
   * @return the freshly generated keypair.
   * @throws NoSuchAlgorithmException if {@code Ed25519} is unavailable.
   */
  public static KeyPair generateKeyPair() throws NoSuchAlgorithmException
  {
    return KeyPairGenerator.getInstance(ALGORITHM_ED25519).generateKeyPair();
  }

  /**
   * Persist a keypair to disk in the formats {@link #loadPublicKey(Path)}
   * and {@link #loadPrivateKey(Path)} expect: X.509 SPKI for the public
   * key, PKCS#8 DER for the private key.
   * <p>
   * Parent directories are created if they do not exist. Existing files
   * are overwritten without warning — the caller must guard against
   * accidental key destruction.
   *
   * @param aKp     the keypair to persist.
   * @param aSpkiOut destination for the X.509 SPKI DER-encoded public key.
   * @param aPk8Out  destination for the PKCS#8 DER-encoded private key.
   * @throws IOException if either file cannot be written.
   */
  public static void writeKeyPair(final KeyPair aKp,
                                  final Path aSpkiOut,
                                  final Path aPk8Out) throws IOException
  {
    // getParent() is null for a bare file name, which resolves against the working directory, so
    // there is nothing to create.
    final Path pubParent = aSpkiOut.getParent();
    if (pubParent != null)
      Files.createDirectories(pubParent);

    final Path privParent = aPk8Out.getParent();
    if (privParent != null)
      Files.createDirectories(privParent);

    // getEncoded() yields X.509 SPKI for the public key and PKCS#8 for the private key, matching
    // the two loaders. The public key is written first, so a failure on the second write leaves a
    // public key with no matching private key on disk.
    Files.write(aSpkiOut, aKp.getPublic().getEncoded());
    Files.write(aPk8Out, aKp.getPrivate().getEncoded());
  }
}

/*
 * Builds the fixtures the other tests share: licences with a fixed licensee and issue date, signed
 * envelopes serialized to JSON bytes, a verifier trusting only this instance's public key under
 * KEY_ID, and loaders whose property and variable lookups are stubbed. Each instance makes its own
 * key pair, so files written by one instance verify only with the verifier or loader from that
 * same instance.
 */
package net.ralsania.license;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Test helper: a fresh Ed25519 key pair made at run time, licences signed
 * with it, and a loader whose system property and env var are fixed.
 */
final class TestLicenses
{
  static final String KEY_ID = "test-key";

  /** Fixed "today" for expiry checks: 2026-06-30 (UTC). */
  static final Clock CLOCK = Clock.fixed(Instant.parse("2026-06-30T12:00:00Z"), ZoneOffset.UTC);

  /** The library's own class loader, which holds no bundled trial. */
  static final ClassLoader NO_TRIAL = LicenseLoader.class.getClassLoader();

  private static final ObjectMapper MAPPER = new ObjectMapper();

  final KeyPair keyPair;

  TestLicenses() throws GeneralSecurityException
  {
    keyPair = LicenseSigner.generateKeyPair();
  }

  /**
   * The varargs features become an immutable list, so a null feature would throw.
   */
  static License license(final String aId, final @Nullable LocalDate aExpiresAt,
                         final String... aFeatures)
  {
    return License.builder()
      .licenseId(aId)
      .licensee("Test Licensee")
      .issuedAt(LocalDate.of(2026, 1, 1))
      .expiresAt(aExpiresAt)
      .features(List.of(aFeatures))
      .build();
  }

  static byte[] toJson(final Object aValue) throws IOException
  {
    return MAPPER.writeValueAsBytes(aValue);
  }

  byte[] sign(final String aKeyId, final License aLicense)
    throws IOException, GeneralSecurityException
  {
    return toJson(LicenseSigner.sign(aLicense, aKeyId, keyPair.getPrivate()));
  }

  /**
   * Signs under KEY_ID and returns the written path, so callers can hand it straight to a loader.
   */
  Path write(final Path aFile, final License aLicense)
    throws IOException, GeneralSecurityException
  {
    return Files.write(aFile, sign(KEY_ID, aLicense));
  }

  LicenseVerifier verifier()
  {
    return new LicenseVerifier(PublicKeyRegistry.forSingleKey(KEY_ID, keyPair.getPublic().getEncoded()));
  }

  LicenseLoader loader(final @Nullable Object aSystemProperty, final @Nullable Object aEnvVar,
                       final ClassLoader aResources)
  {
    // Both overrides ignore the requested name and return the given object's toString, so tests
    // may pass a Path or a String; null means unset.
    return new LicenseLoader(verifier(), aResources)
    {
      @Override
      protected @Nullable String readSystemProperty(final String aName)
      {
        return aSystemProperty == null ? null : aSystemProperty.toString();
      }

      @Override
      protected @Nullable String readEnvVar(final String aName)
      {
        return aEnvVar == null ? null : aEnvVar.toString();
      }
    };
  }
}

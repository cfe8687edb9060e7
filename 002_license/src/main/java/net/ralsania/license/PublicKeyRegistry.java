package net.ralsania.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.System.Logger.Level;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Compiled-in public-key registry, populated from DER-encoded SPKI resources at
 * {@code META-INF/ralsania/license-keys/} on the JVM classpath.
 *
 * <p>The registry scans a fixed {@value #INDEX_PATH} resource for one
 * {@code keyId} per line (one file per key, named {@code <keyId>.spki}); each
 * referenced file is decoded into an Ed25519 {@link PublicKey}. This means multiple
 * keys can coexist in the classpath.
 *
 * <p>If the INDEX file is missing, the registry is empty.
 */
public final class PublicKeyRegistry {

  private static final System.Logger LOGGER = System.getLogger(PublicKeyRegistry.class.getName());

  /** Classpath path to the index file (one keyId per line). */
  static final String INDEX_PATH = "META-INF/ralsania/license-keys/INDEX";

  /** Prefix for individual key resources. */
  static final String KEY_DIR = "META-INF/ralsania/license-keys/";

  /**
   * This is built during class initialisation, once per loading classloader. A missing INDEX
   * leaves it empty rather than failing class loading.
   */
  private static final PublicKeyRegistry DEFAULT =
      new PublicKeyRegistry(PublicKeyRegistry.class.getClassLoader());

  private final Map<String, PublicKey> keys;

  /**
   * Loads every key listed in {@link #INDEX_PATH}.
   *
   * @param aLoader classloader used to read the INDEX and each {@link #KEY_DIR} resource.
   */
  PublicKeyRegistry(final ClassLoader aLoader) {
    keys = loadAll(aLoader);
  }

  /**
   * @return the registry loaded once from the classloader that loaded this class.
   */
  public static PublicKeyRegistry getDefault() {
    return DEFAULT;
  }

  /**
   * Builds a registry from raw SPKI bytes. Bypasses the on-disk INDEX.
   *
   * @param aKeyId the key id to register.
   * @param aSpki the X.509 SubjectPublicKeyInfo bytes.
   * @return a registry holding the key, or an empty one if the bytes are not a valid
   *     Ed25519 public key.
   */
  public static PublicKeyRegistry forSingleKey(final String aKeyId, final byte[] aSpki) {
    // The parent is null, so no other resources leak in. This works only because loadAll and
    // loadOne read resources solely through getResourceAsStream. An id that is blank or starts
    // with "#" is skipped by the INDEX parser, and one with surrounding spaces no longer matches
    // after trimming; either way the registry ends up empty.
    final ClassLoader cl =
        new ClassLoader(null) {
          @Override
          public @org.jspecify.annotations.Nullable InputStream getResourceAsStream(
              final String aName) {
            if (INDEX_PATH.equals(aName)) {
              return new ByteArrayInputStream((aKeyId + "\n").getBytes(StandardCharsets.UTF_8));
            }
            if ((KEY_DIR + aKeyId + ".spki").equals(aName)) {
              return new ByteArrayInputStream(aSpki);
            }
            return null;
          }
        };
    return new PublicKeyRegistry(cl);
  }

  /**
   * @param aKeyId key id to look up.
   * @return the public key, or {@link Optional#empty()} if unknown.
   */
  public Optional<PublicKey> lookup(final @Nullable String aKeyId) {
    // The immutable map from Map.copyOf throws on a null key, so null is answered here.
    if (aKeyId == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(keys.get(aKeyId));
  }

  /**
   * @return the number of keys loaded.
   */
  public int size() {
    return keys.size();
  }

  private static Map<String, PublicKey> loadAll(final ClassLoader aLoader) {
    final Map<String, PublicKey> result = new LinkedHashMap<>();
    try (final InputStream indexStream = aLoader.getResourceAsStream(INDEX_PATH)) {
      if (indexStream == null) {
        LOGGER.log(
            Level.WARNING, "Public-key INDEX not found on classpath: " + INDEX_PATH);
        return Map.copyOf(result);
      }
      try (final BufferedReader reader =
          new BufferedReader(new InputStreamReader(indexStream, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines are trimmed; blank lines and "#" comment lines are ignored.
          final String keyId = line.trim();
          if (keyId.isEmpty() || keyId.startsWith("#")) {
            continue;
          }
          // A key that fails to load is left out and the rest still load. For a duplicate id, the
          // later key replaces the earlier one.
          loadOne(aLoader, keyId).ifPresent(pk -> result.put(keyId, pk));
        }
      }
    } catch (IOException ex) {
      // Keys read before the error are kept.
      LOGGER.log(Level.ERROR, "Failed reading licence-key INDEX", ex);
    }
    // Map.copyOf makes the map immutable and does not keep the INDEX order.
    return Map.copyOf(result);
  }

  private static Optional<PublicKey> loadOne(final ClassLoader aLoader, final String aKeyId) {
    final String resource = KEY_DIR + aKeyId + ".spki";
    try (final InputStream in = aLoader.getResourceAsStream(resource)) {
      if (in == null) {
        LOGGER.log(Level.WARNING, "Listed licence key not found on classpath: " + resource);
        return Optional.empty();
      }
      final byte[] der = in.readAllBytes();
      final KeyFactory kf = KeyFactory.getInstance("Ed25519");
      // The bytes must be DER SubjectPublicKeyInfo for an Ed25519 key. Anything else throws
      // InvalidKeySpecException and that key is skipped.
      return Optional.of(kf.generatePublic(new X509EncodedKeySpec(der)));
    } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
      LOGGER.log(
          Level.ERROR, "Failed loading licence key '" + aKeyId + "' from " + resource, ex);
      return Optional.empty();
    }
  }
}

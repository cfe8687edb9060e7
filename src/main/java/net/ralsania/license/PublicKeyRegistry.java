package net.ralsania.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * Loads Ed25519 public keys from the classpath and exposes them by keyId.
 * <p>
 * Keys live at {@code META-INF/ralsania/license-keys/<keyId>.spki} and an index file at {@code META-INF/ralsania/license-keys/INDEX} lists one keyId per line.
 * Adding a new rotation key requires only dropping a new {@code .spki} file and adding its keyId to the INDEX; no Java change is needed.
 * <p>
 * {@link #getDefault()} returns the singleton built from the class's own classloader. {@link #forSingleKey(String, byte[])} builds a registry holding
 * one supplied key.
 *
 * <p>
 * Instances are immutable once constructed and are safe to share across threads.
 */
public final class PublicKeyRegistry {

    private static final System.Logger LOGGER = System.getLogger(PublicKeyRegistry.class.getName());

    /**
     * Classpath location of the INDEX file listing usable key IDs.
     */
    static final String INDEX_PATH = "META-INF/ralsania/license-keys/INDEX";

    /**
     * Prefix for all key resource paths.
     */
    static final String KEY_DIR = "META-INF/ralsania/license-keys/";

    /**
     * The singleton instance backed by the main application classloader.
     */
    private static final PublicKeyRegistry DEFAULT
            = new PublicKeyRegistry(PublicKeyRegistry.class.getClassLoader());

    /**
     * Immutable map from keyId to the corresponding {@link PublicKey}.
     */
    private final Map<String, PublicKey> keys;

    /**
     * Constructs a registry from the given classloader by reading the INDEX file and loading each listed key.
     *
     * @param aLoader classloader to use for resource lookups.
     */
    PublicKeyRegistry(ClassLoader aLoader) { this.keys = loadAll(aLoader); }

    /**
     * @return the singleton {@code PublicKeyRegistry} backed by the main application classloader.
     */
    public static PublicKeyRegistry getDefault() { return DEFAULT; }

    /**
     * Produces a registry backed by an in-memory classloader containing the given {@code keyId} mapped to the supplied SPKI public-key DER
     * bytes.
     *
     * @param aKeyId key identifier.
     * @param aSpki  X.509 SubjectPublicKeyInfo DER bytes.
     * @return a registry containing only the given key.
     */
    public static PublicKeyRegistry forSingleKey(String aKeyId, byte[] aSpki) {

        // An isolated classloader that serves the synthetic INDEX and one key resource.
        ClassLoader cl = new ClassLoader(null) {

            // Only this method is overridden and the parent is null, so the registry sees just
            // these two resources and nothing else on the classpath.
            @Override
            public @Nullable InputStream getResourceAsStream(String aName) {

                if (INDEX_PATH.equals(aName)) {
                    return new ByteArrayInputStream((aKeyId + "\n").getBytes(StandardCharsets.UTF_8));
                }

                // The key id must have no surrounding whitespace and must not start with "#".
                // Otherwise the INDEX line is trimmed or skipped, this path never matches, and the
                // registry ends up empty.
                if ((KEY_DIR + aKeyId + ".spki").equals(aName)) {
                    // A fresh stream is returned on each call, so a second read starts again at
                    // the first byte.
                    return new ByteArrayInputStream(aSpki);
                }

                return null;
            }
        };

        return new PublicKeyRegistry(cl);
    }

    /**
     * Looks up a public key by its {@code keyId}.
     *
     * @param aKeyId the key identifier from the wire envelope.
     * @return the matching public key, or {@link Optional#empty()} if not found.
     */
    public Optional<PublicKey> lookup(@Nullable String aKeyId) {

        // The map comes from Map.copyOf, which throws NullPointerException on get(null), so null
        // has to be caught here.
        if (aKeyId == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(keys.get(aKeyId));
    }

    /**
     * @return the number of keys currently loaded.
     */
    public int size() { return keys.size(); }

    /**
     * Builds the key map by reading every keyId from the INDEX and loading the corresponding {@code .spki} file. Keys that fail to load or parse
     * are logged and skipped.
     *
     * @param aLoader classloader to use.
     * @return immutable map of keyId to public key.
     */
    private static Map<String, PublicKey> loadAll(ClassLoader aLoader) {

        Map<String, PublicKey> result = new LinkedHashMap<>();

        // A missing INDEX gives an empty registry instead of an exception, so every lookup then
        // returns empty.
        InputStream indexStream = aLoader.getResourceAsStream(INDEX_PATH);
        if (indexStream == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Public-key INDEX not found on classpath: " + INDEX_PATH);
            return Map.copyOf(result);
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(indexStream, StandardCharsets.UTF_8))) {

            String line;
            while ((line = reader.readLine()) != null) {

                String keyId = line.trim();
                if (keyId.isEmpty() || keyId.startsWith("#")) {
                    continue; // skip blank lines and comments
                }

                // A key that fails to load is left out, and the rest of the INDEX is still read. A
                // duplicate id loads the same resource again and overwrites its entry.
                loadOne(aLoader, keyId).ifPresent(pk -> result.put(keyId, pk));
            }

        } catch (IOException ex) {
            // Keys read before the failure are kept, so the registry may be partial.
            LOGGER.log(System.Logger.Level.ERROR, "Failed reading licence-key INDEX", ex);
        }

        return Map.copyOf(result);
    }

    /**
     * Attempts to load one {@code .spki} resource and parse it as an Ed25519 {@link PublicKey}.
     *
     * @param aLoader classloader.
     * @param aKeyId  key identifier (used for the resource path).
     * @return the public key, or {@link Optional#empty()} if loading or parsing fails.
     */
    private static Optional<PublicKey> loadOne(ClassLoader aLoader, String aKeyId) {

        String resource = KEY_DIR + aKeyId + ".spki";

        // Try-with-resources accepts a null resource and skips closing it, so the null check can
        // sit inside the block.
        try (InputStream in = aLoader.getResourceAsStream(resource)) {

            if (in == null) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Listed licence key not found on classpath: " + resource);
                return Optional.empty();
            }

            byte[] der = in.readAllBytes();

            // Without an Ed25519 provider this throws for every key, and the registry is empty.
            KeyFactory kf = KeyFactory.getInstance("Ed25519");
            // The bytes must be SubjectPublicKeyInfo DER for an Ed25519 key. Anything else raises
            // InvalidKeySpecException and the key is skipped.
            return Optional.of(kf.generatePublic(new X509EncodedKeySpec(der)));

        } catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
            LOGGER.log(System.Logger.Level.ERROR,
                    "Failed loading licence key '" + aKeyId + "' from " + resource, ex);
            return Optional.empty();
        }
    }
}

/*
 * Checks that PublicKeyRegistry reads its key-id index from class-loader resources and keeps only
 * ids whose key file exists and parses as a public key.
 */
package net.ralsania.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

class PublicKeyRegistryTest {

    @Test
    void loadsOnlyTheListedKeysThatParse() throws Exception {
        PublicKey good = new TestLicenses().keyPair.getPublic();
        // The index has a comment line and a blank line, which must not count as ids. absent has
        // no key file and broken holds bytes that are not a key, so only good survives and size is
        // 1.
        Map<String, byte[]> resources = Map.of(
                PublicKeyRegistry.INDEX_PATH,
                "# vendor keys\n\ngood\nabsent\nbroken\n".getBytes(StandardCharsets.UTF_8),
                PublicKeyRegistry.KEY_DIR + "good.spki", good.getEncoded(),
                PublicKeyRegistry.KEY_DIR + "broken.spki", "not a key".getBytes(StandardCharsets.UTF_8));
        ClassLoader loader = new ClassLoader(null) {
            @Override
            public @Nullable InputStream getResourceAsStream(String aName) {
                byte[] bytes = resources.get(aName);
                return bytes == null ? null : new ByteArrayInputStream(bytes);
            }
        };

        PublicKeyRegistry registry = new PublicKeyRegistry(loader);

        assertEquals(1, registry.size());
        assertEquals(Optional.of(good), registry.lookup("good"));
        assertTrue(registry.lookup("absent").isEmpty());
        assertTrue(registry.lookup("broken").isEmpty());
        // A null id looks up as empty rather than throwing.
        assertTrue(registry.lookup(null).isEmpty());
    }
}

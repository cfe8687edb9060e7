/*
 * Round-trips the signing tools. A generated key pair is written to SPKI and PKCS#8 files and read
 * back, then used to sign a licence. The envelope, serialized to JSON, must verify to an equal
 * licence under a registry holding only the written public key.
 */
package net.ralsania.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseSignerTest
{
  @Test
  void issuedLicenceVerifiesWithTheWrittenPublicKey(@TempDir final Path aDir) throws Exception
  {
    final KeyPair kp = LicenseSigner.generateKeyPair();
    // Both files sit in subdirectories that the temp dir does not yet contain.
    final Path spki = aDir.resolve("public/vendor-1.spki");
    final Path pk8 = aDir.resolve("private/keys/vendor-1.pk8");
    LicenseSigner.writeKeyPair(kp, spki, pk8);
    assertEquals(kp.getPublic(), LicenseSigner.loadPublicKey(spki));

    final License lic = TestLicenses.license("lic-1", LocalDate.of(2027, 3, 31),
                                             LicenseFeatures.CSV, LicenseFeatures.XPT);
    final LicenseEnvelope env = LicenseSigner.sign(lic, "vendor-1", LicenseSigner.loadPrivateKey(pk8));

    final LicenseVerifier verifier =
      new LicenseVerifier(PublicKeyRegistry.forSingleKey("vendor-1", Files.readAllBytes(spki)));
    assertEquals(lic, verifier.verify(TestLicenses.toJson(env)));
  }
}

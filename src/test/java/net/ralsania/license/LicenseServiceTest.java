/*
 * Checks LicenseService caching and feature gating. status() resolves once and returns the same
 * object until setOverridePath or reload forces a new resolution, and features are reported only
 * for an ACTIVE licence.
 */
package net.ralsania.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseServiceTest
{
  @TempDir
  Path dir;

  @Test
  void statusIsMemoizedUntilOverrideOrReload() throws Exception
  {
    final TestLicenses keys = new TestLicenses();
    final Path lic = keys.write(dir.resolve("lic.json"), TestLicenses.license("lic", LocalDate.of(2026, 12, 31)));
    // The loader has no property, env var or trial, so before an override the status comes from
    // the remaining sources only; the assertSame holds whatever that status is.
    final LicenseService service =
      new LicenseService(keys.loader(null, null, TestLicenses.NO_TRIAL), TestLicenses.CLOCK);

    assertSame(service.status(), service.status());

    // Setting the override makes the next status() resolve again, now from the written file;
    // reload then returns a fresh status object.
    service.setOverridePath(lic.toString());
    final LicenseStatus resolved = service.status();
    assertEquals(lic, resolved.getSource());
    assertNotSame(resolved, service.reload());
  }

  @Test
  void featuresAreGrantedOnlyWhileActive() throws Exception
  {
    final TestLicenses keys = new TestLicenses();
    final Path active = keys.write(dir.resolve("active.json"), TestLicenses.license(
      "a", LocalDate.of(2026, 12, 31), LicenseFeatures.CSV, LicenseFeatures.XPT));
    // This expiry falls before the fixed clock's day, so the licence loads as OUTDATED and its CSV
    // feature is withheld: features() is empty rather than the licence's list.
    final Path outdated = keys.write(dir.resolve("outdated.json"), TestLicenses.license(
      "o", LocalDate.of(2026, 1, 31), LicenseFeatures.CSV));

    final LicenseService service =
      new LicenseService(keys.loader(active, null, TestLicenses.NO_TRIAL), TestLicenses.CLOCK);
    assertTrue(service.hasFeature(LicenseFeatures.CSV));
    assertFalse(service.hasFeature(LicenseFeatures.SQL));
    assertEquals(Set.of(LicenseFeatures.CSV, LicenseFeatures.XPT), service.features());

    final LicenseService expired =
      new LicenseService(keys.loader(outdated, null, TestLicenses.NO_TRIAL), TestLicenses.CLOCK);
    assertEquals(LicenseState.OUTDATED, expired.status().getState());
    assertFalse(expired.hasFeature(LicenseFeatures.CSV));
    assertEquals(Set.of(), expired.features());
  }
}

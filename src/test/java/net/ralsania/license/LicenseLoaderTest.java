/*
 * Checks how LicenseLoader picks a licence source and turns it into a status. The order is a
 * system property, then an environment variable, then the override path passed to load, then the
 * default location, with a bundled trial resource last. The loader from TestLicenses fixes the
 * property and variable values, and every load runs against the fixed test clock, so results
 * depend on the files written into the temp dir.
 */
package net.ralsania.license;

import static net.ralsania.license.TestLicenses.CLOCK;
import static net.ralsania.license.TestLicenses.NO_TRIAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseLoaderTest
{
  @TempDir
  Path dir;

  private String savedHome;

  private TestLicenses keys;

  /**
   * Points user.home at the temp dir before each test, so home-relative lookups stay inside it;
   * restoreHome puts the saved value back afterwards.
   */
  @BeforeEach
  void setUp() throws Exception
  {
    savedHome = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString());
    keys = new TestLicenses();
  }

  @AfterEach
  void restoreHome()
  {
    System.setProperty("user.home", savedHome);
  }

  private Path licence(final String aId) throws Exception
  {
    return keys.write(dir.resolve(aId + ".json"), TestLicenses.license(aId, LocalDate.of(2026, 12, 31)));
  }

  @Test
  void sourcesApplyInOrderOfPrecedence() throws Exception
  {
    final Path sys = licence("sys");
    final Path env = licence("env");
    final Path override = licence("override");
    // A valid licence also sits at the default location, so every step of the chain has a
    // candidate. Each assertion below removes the highest source still set; for example, with no
    // property the env-var file wins over the override.
    final Path def = LicenseLoader.defaultLocation();
    Files.createDirectories(def.getParent());
    keys.write(def, TestLicenses.license("default", LocalDate.of(2026, 12, 31)));

    assertSource(sys, keys.loader(sys, env, NO_TRIAL).load(override.toString(), CLOCK));
    assertSource(env, keys.loader(null, env, NO_TRIAL).load(override.toString(), CLOCK));
    assertSource(override, keys.loader(null, null, NO_TRIAL).load(override.toString(), CLOCK));
    assertSource(def, keys.loader(null, null, NO_TRIAL).load(null, CLOCK));
  }

  private static void assertSource(final Path aExpected, final LicenseStatus aStatus)
  {
    // The reason is passed as the failure message, so a non-ACTIVE result shows why.
    assertEquals(LicenseState.ACTIVE, aStatus.getState(), aStatus.getReason());
    assertEquals(aExpected, aStatus.getSource());
  }

  @Test
  void missingFileNamedBySystemPropertyIsInvalid() throws Exception
  {
    final Path missing = dir.resolve("missing.json");
    // A property naming a missing file yields INVALID with that path as its source, even though a
    // valid override is offered, so the loader does not fall through from it.
    final LicenseStatus st = keys.loader(missing, null, NO_TRIAL).load(licence("override").toString(), CLOCK);

    assertEquals(LicenseState.INVALID, st.getState());
    assertEquals(missing, st.getSource());
    assertTrue(st.getReason().startsWith("Cannot read licence file"), st.getReason());
  }

  @Test
  void unusableOrMissingPathsFallThroughToMissing()
  {
    // The NUL character makes the property unusable as a path and the override names no file, so
    // both are skipped. With no default file and no trial, the result is MISSING with no source.
    final LicenseStatus st = keys.loader("bad\0path", null, NO_TRIAL)
      .load(dir.resolve("missing.json").toString(), CLOCK);

    assertEquals(LicenseState.MISSING, st.getState());
    assertNull(st.getSource());
  }

  @Test
  void bundledTrialComesFromTheResourceLoader() throws Exception
  {
    final byte[] trial = keys.sign(TestLicenses.KEY_ID,
                                   TestLicenses.license("trial", LocalDate.of(2026, 7, 31)));
    // Serves the signed trial only under TRIAL_RESOURCE; the resulting status reports isTrial and
    // a null source.
    final ClassLoader resources = new ClassLoader(null)
    {
      @Override
      public @Nullable InputStream getResourceAsStream(final String aName)
      {
        return LicenseLoader.TRIAL_RESOURCE.equals(aName) ? new ByteArrayInputStream(trial) : null;
      }
    };

    final LicenseStatus st = keys.loader(null, null, resources).load(null, CLOCK);

    assertEquals(LicenseState.ACTIVE, st.getState());
    assertTrue(st.isTrial());
    assertNull(st.getSource());
  }

  @Test
  void expiryDateIsInclusive() throws Exception
  {
    // The licence expires on the clock's own day, so it is still ACTIVE; shifting the clock by one
    // day makes it OUTDATED.
    final LicenseLoader loader = keys.loader(null, null, NO_TRIAL);
    final String path = keys.write(dir.resolve("lic.json"), TestLicenses.license("lic", LocalDate.of(2026, 6, 30)))
      .toString();

    assertEquals(LicenseState.ACTIVE, loader.load(path, CLOCK).getState());
    assertEquals(LicenseState.OUTDATED,
                 loader.load(path, Clock.offset(CLOCK, Duration.ofDays(1))).getState());
  }
}

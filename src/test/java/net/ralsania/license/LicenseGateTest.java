/*
 * Exercises the licence gate two ways: through the process-wide LicenseService singleton, swapped
 * for one built on a signed test licence, and through evaluateForHeadless fed hand-built statuses.
 * In the second way both the returned exit code and the message printed to a UTF-8 buffer are
 * checked.
 */
package net.ralsania.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseGateTest
{
  @Test
  void activeServiceLetsTheEntryPointContinue(@TempDir final Path aDir) throws Exception
  {
    final TestLicenses keys = new TestLicenses();
    final Path lic = keys.write(aDir.resolve("lic.json"), TestLicenses.license("lic", LocalDate.of(2026, 12, 31)));
    // The loader's system property names the valid licence, so the status is ACTIVE and
    // evaluateOrExitHeadless returns instead of ending the JVM.
    LicenseService.replaceInstanceForTesting(
      new LicenseService(keys.loader(lic, null, TestLicenses.NO_TRIAL), TestLicenses.CLOCK));
    try
    {
      LicenseGate.evaluateOrExitHeadless(System.err);
      assertEquals(LicenseState.ACTIVE, LicenseService.get().status().getState());
    }
    finally
    {
      // Clears the replaced singleton even when an assertion fails, so later tests don't inherit
      // it.
      LicenseService.replaceInstanceForTesting(null);
    }
  }

  @Test
  void exitCodeAndMessageFollowTheState()
  {
    final Path source = Path.of("licence.json");
    // Mapping checked here: ACTIVE gives 0 and prints nothing, OUTDATED and MISSING give 78, and
    // INVALID gives 77. A null source prints (none), or built-in trial when the trial flag is set.
    assertEquals("", gate(0, status(LicenseState.ACTIVE, source, false)));
    assertTrue(gate(78, status(LicenseState.OUTDATED, source, false)).contains(
      "OUTDATED — reason OUTDATED.\n  Source: " + source));
    assertTrue(gate(78, status(LicenseState.MISSING, null, false)).contains("MISSING — reason MISSING.\n  Source: (none)"));
    assertTrue(gate(77, status(LicenseState.INVALID, null, true)).contains("INVALID — reason INVALID.\n  Source: built-in trial"));
  }

  private static LicenseStatus status(final LicenseState aState, final Path aSource, final boolean aTrial)
  {
    return LicenseStatus.builder().state(aState).reason("reason " + aState).source(aSource).trial(aTrial).build();
  }

  private static String gate(final int aExpectedCode, final LicenseStatus aStatus)
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(aExpectedCode,
                 LicenseGate.evaluateForHeadless(aStatus, new PrintStream(out, true, StandardCharsets.UTF_8)));
    return out.toString(StandardCharsets.UTF_8);
  }
}

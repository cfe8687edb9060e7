package net.ralsania.license;

import java.io.PrintStream;

/**
 * Headless license policy for entry points that print to a {@link PrintStream}
 * and call {@link System#exit(int)}.
 * <p>
 * Exit codes follow BSD {@code sysexits.h}:
 * <ul>
 *   <li>{@link #EXIT_NOT_LICENSED} ({@value #EXIT_NOT_LICENSED}) —
 *       EX_CONFIG, missing or expired licence.</li>
 *   <li>{@link #EXIT_INVALID} ({@value #EXIT_INVALID}) —
 *       EX_NOPERM, integrity check failed.</li>
 * </ul>
 */
public final class LicenseGate
{
  /** Exit code for missing / expired — EX_CONFIG. */
  public static final int EXIT_NOT_LICENSED = 78;

  /** Exit code for integrity failure — EX_NOPERM. */
  public static final int EXIT_INVALID = 77;

  private LicenseGate()
  {
    // static-only
  }

  /**
   * Evaluate the current licence and terminate the JVM on any non-ACTIVE state.
   * <p>
   * Exit codes follow BSD {@code sysexits.h}: {@link #EXIT_NOT_LICENSED} for
   * missing/expired, {@link #EXIT_INVALID} for integrity failures. This method
   * does not return when the licence is not active.
   *
   * @param aErr stream to print the failure message to; may be {@code null}
   *             (in which case the message is silently dropped but the exit
   *             code is still emitted).
   */
  public static void evaluateOrExitHeadless(final PrintStream aErr)
  {
    // status() is memoized, so only the first call in the process loads and verifies the licence.
    final int code = evaluateForHeadless(LicenseService.get().status(), aErr);
    // Returns normally only for ACTIVE; every other state terminates the JVM.
    if (code != 0)
      System.exit(code);
  }

  /**
   * Pure exit-code decision for an already-resolved {@link LicenseStatus}.
   *
   * @param aStatus loaded licence status; must not be {@code null}.
   * @param aErr    stream for the human-readable failure message; may be
   *                {@code null} to suppress output.
   * @return {@code 0} when {@link LicenseState#ACTIVE}; otherwise
   *         {@link #EXIT_NOT_LICENSED} for missing / expired and
   *         {@link #EXIT_INVALID} for integrity failures.
   */
  static int evaluateForHeadless(final LicenseStatus aStatus, final PrintStream aErr)
  {
    switch (aStatus.getState())
    {
      case ACTIVE:
        return 0;
      // Missing and expired both mean the setup is incomplete rather than tampered with, so both
      // map to 78.
      case OUTDATED, MISSING:
        printFailure(aErr, aStatus);
        return EXIT_NOT_LICENSED;
      case INVALID:
      // Any state not listed above, including one added later, exits with 77.
      default:
        printFailure(aErr, aStatus);
        return EXIT_INVALID;
    }
  }

  private static void printFailure(final PrintStream aErr, final LicenseStatus aStatus)
  {
    // A null stream only suppresses the text; the caller still returns the exit code.
    if (aErr == null)
      return;
    aErr.println("Ralsania licence check failed: " + aStatus.getState() + " — "
                 + aStatus.getReason() + ".");
    // With no file source, a trial status is labelled as the built-in trial; otherwise "(none)" is
    // printed.
    final String source = aStatus.getSource() != null
      ? aStatus.getSource().toString()
      : aStatus.isTrial() ? "built-in trial" : "(none)";
    aErr.println("  Source: " + source);
    aErr.println("  Place a valid licence at ~/.ralsaniaDataBrowser/license.json, or set");
    aErr.println("  " + LicenseLoader.ENV_VAR + " / -D" + LicenseLoader.SYSTEM_PROPERTY + "=<path>.");
  }
}

package net.ralsania.license;

import java.io.PrintStream;

/**
 * Headless boot-time licence gate.
 * <p>
 * Reads the licence status from {@link LicenseService} and hard-exits when the
 * licence is not acceptable for a headless run.
 * <p>
 * The gate inspects only the *loaded* status.
 * <p>
 * Exit codes (BSD-style sysexits.h):
 * <ul>
 *   <li>{@value #EXIT_NOT_LICENSED} ({@code EX_CONFIG}) — the licence is
 *       outdated or missing.</li>
 *   <li>{@value #EXIT_INVALID} ({@code EX_NOPERM}) — a licence was supplied
 *       but is invalid.</li>
 * </ul>
 * Both print a failure message before exiting; there is no
 * "run as a disabled install" mode.
 */
public final class LicenseGate {

  /** Exit code: licence outdated or missing (sysexits {@code EX_CONFIG}). */
  public static final int EXIT_NOT_LICENSED = 78;

  /** Exit code: licence present but invalid (sysexits {@code EX_NOPERM}). */
  public static final int EXIT_INVALID = 77;

  private LicenseGate() {}

  /**
   * Evaluates the loaded licence and terminates the JVM when it is not
   * acceptable for a headless run. Returns normally for {@link LicenseState#ACTIVE}.
   *
   * @param aErr a sink for a human-readable failure message (normally
   *        {@link System#err}); may be {@code null} to suppress the message.
   */
  public static void evaluateOrExitHeadless(final PrintStream aErr) {
    // The decision is kept in evaluateForHeadless, so the JVM is exited only here, and only for a
    // non-zero code.
    final int code = evaluateForHeadless(LicenseService.get().status(), aErr);
    if (code != 0) {
      System.exit(code);
    }
  }

  /**
   * Pure decision core (no JVM exit) so the matrix is unit-testable.
   *
   * @return the exit code, or {@code 0} when the licence is acceptable.
   */
  static int evaluateForHeadless(final LicenseStatus aStatus, final PrintStream aErr) {
    // This switch expression has no default, so it must cover every LicenseState; a new constant
    // will not compile until it is mapped. A null state throws NullPointerException.
    return switch (aStatus.getState()) {
      case ACTIVE -> 0;
      case INVALID -> {
        printFailure(aErr, aStatus);
        yield EXIT_INVALID;
      }
      // Expired and absent licences share exit code 78; only a supplied but rejected licence gets
      // 77.
      case OUTDATED, MISSING -> {
        printFailure(aErr, aStatus);
        yield EXIT_NOT_LICENSED;
      }
    };
  }

  private static void printFailure(final PrintStream aErr, final LicenseStatus aStatus) {
    // A null sink only silences the message; the exit code is unchanged.
    if (aErr == null) {
      return;
    }
    aErr.println("Ralsania licence check failed: " + aStatus.getState() + " — " + aStatus.getReason() + ".");
    // The source is the file path if there is one, otherwise "built-in trial" for trial statuses,
    // otherwise "(none)", as for a MISSING status.
    final String source =
        aStatus.getSource() != null
            ? aStatus.getSource().toString()
            : (aStatus.isTrial() ? "built-in trial" : "(none)");
    aErr.println("  Source: " + source);
    aErr.println("  Place a valid licence at ~/.ralsaniaDataBrowser/license.json, or set");
    aErr.println("  RALSANIA_LICENSE / -Dnet.ralsania.license=<path>.");
  }
}

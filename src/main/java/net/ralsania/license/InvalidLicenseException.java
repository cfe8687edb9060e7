package net.ralsania.license;

/**
 * Thrown by {@link LicenseVerifier} when a licence cannot be accepted.
 * <p>
 * A checked {@link Exception}, so callers can tell "couldn't even read
 * the file" ({@link java.io.IOException}) apart from "read fine but
 * rejected".
 */
public class InvalidLicenseException extends Exception
{
  /**
   * Exception is Serializable, so a fixed id keeps the serialized form stable across rebuilds.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param aMessage human-readable reason (surfaced via
   *                 {@link LicenseLoader} logging and status).
   */
  public InvalidLicenseException(final String aMessage)
  {
    super(aMessage);
  }

  /**
   * @param aMessage human-readable reason.
   * @param aCause   the underlying failure.
   */
  public InvalidLicenseException(final String aMessage, final Throwable aCause)
  {
    // Keeps the underlying failure attached so its stack trace is reported alongside the
    // rejection.
    super(aMessage, aCause);
  }
}

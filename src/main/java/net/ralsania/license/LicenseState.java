package net.ralsania.license;

/**
 * Lifecycle state of an installed licence as reported by the resolver.
 * <p>
 * An accepted licence with an expired {@code expiresAt} evaluates to
 * {@link #OUTDATED}, not {@link #INVALID}. {@link #INVALID} is used when
 * a licence is rejected or cannot be read.
 */
public enum LicenseState
{
  /** Licence accepted and today is on or before {@code expiresAt}. */
  ACTIVE,

  /** Licence accepted but today is past {@code expiresAt}. */
  OUTDATED,

  /** Licence rejected or unreadable. */
  INVALID,

  /** No licence file found and no bundled trial available. */
  MISSING
}

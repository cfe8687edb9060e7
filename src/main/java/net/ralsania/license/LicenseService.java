package net.ralsania.license;

import java.time.Clock;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Process-wide accessor for the active licence. Thread-safe holder that
 * defers parsing and signature verification until a caller actually asks
 * for the status.
 * <p>
 * The first {@link #status()} call loads and verifies; subsequent calls
 * hit the memoized result until {@link #reload()} or
 * {@link #setOverridePath(String)} is invoked.
 */
public final class LicenseService
{
  /**
   * Volatile is required for the double-checked locking in get(); without it another thread could
   * see a partly constructed instance.
   */
  private static volatile @Nullable LicenseService instance;

  private final LicenseLoader loader;
  private final Clock clock;
  private volatile @Nullable LicenseStatus cached;
  private volatile @Nullable String overridePath;
  private final Object lock = new Object();

  /**
   * Package-private for tests; production code should use {@link #get()}.
   */
  LicenseService(final LicenseLoader aLoader, final Clock aClock)
  {
    loader = aLoader;
    clock = aClock;
  }

  /** Lazy, thread-safe singleton accessor. */
  public static LicenseService get()
  {
    LicenseService local = instance;
    if (local == null)
    {
      synchronized (LicenseService.class)
      {
        // Re-read under the lock so two threads racing past the first check do not each build an
        // instance.
        local = instance;
        if (local == null)
        {
          // The loader always receives a UTC clock here; tests pass their own through the
          // constructor.
          local = new LicenseService(new LicenseLoader(), Clock.systemUTC());
          instance = local;
        }
      }
    }
    return local;
  }

  /**
   * Test-only hook to swap the instance (e.g. inject a stub loader). Not
   * part of the public API — same-package visibility.
   */
  static void replaceInstanceForTesting(final LicenseService aReplacement)
  {
    instance = aReplacement;
  }

  /**
   * Pass a config-supplied override path so
   * {@link LicenseLoader#load(String)} picks it up on the next resolve.
   * <p>
   * Invalidates the memoized status so the next {@link #status()} call
   * re-resolves — otherwise an already-populated cache would mask the
   * new path.
   */
  public void setOverridePath(final @Nullable String aPath)
  {
    synchronized (lock)
    {
      overridePath = aPath;
      // Clearing the cache in the same lock hold as the path change means no caller can get a
      // status resolved from the old path afterwards.
      cached = null;
    }
  }

  /**
   * @return the current licence status. Loads and verifies on first call,
   *         memoized thereafter.
   */
  public LicenseStatus status()
  {
    synchronized (lock)
    {
      LicenseStatus local = cached;
      if (local == null)
      {
        // Loading runs while holding the lock, so concurrent callers wait for one load instead of
        // each verifying the file.
        local = loader.load(overridePath, clock);
        cached = local;
      }
      return local;
    }
  }

  /**
   * Force a re-resolve, e.g. after a new licence file was placed on disk.
   *
   * @return the newly computed status.
   */
  public LicenseStatus reload()
  {
    synchronized (lock)
    {
      // The lock is re-entrant, so the nested status() call is allowed; no other thread can
      // observe the cleared cache in between.
      cached = null;
      return status();
    }
  }

  /**
   * @param aFeature feature ID from {@link LicenseFeatures}.
   * @return {@code true} iff the active licence is {@link LicenseState#ACTIVE}
   *         and grants the given feature.
   */
  public boolean hasFeature(final String aFeature)
  {
    final LicenseStatus st = status();
    // A payload without a features field leaves the list null; that is treated as granting
    // nothing.
    return (st.getState() == LicenseState.ACTIVE)
           && (st.getLicense() != null)
           && (st.getLicense().getFeatures() != null)
           && st.getLicense().getFeatures().contains(aFeature);
  }

  /**
   * @return set of features granted by the active licence (empty when not
   *         ACTIVE). Never {@code null}.
   */
  public Set<String> features()
  {
    final LicenseStatus st = status();
    if ((st.getState() != LicenseState.ACTIVE)
        || (st.getLicense() == null)
        || (st.getLicense().getFeatures() == null))
      return Set.of();
    // Returns an unmodifiable copy; duplicate IDs in the payload collapse to one.
    return Set.copyOf(st.getLicense().getFeatures());
  }
}

package net.ralsania.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Resolves and verifies a licence according to this precedence:
 * system property &gt; env var &gt; config override &gt; default user
 * file &gt; bundled trial &gt; missing.
 * <p>
 * Returns a {@link LicenseStatus} for every path; no {@code null}. The
 * "not found anywhere" case falls back to the bundled trial.
 */
@SuppressWarnings("MissingJavadocMethod")
public class LicenseLoader
{
  private static final System.Logger LOGGER = System.getLogger(LicenseLoader.class.getName());

  /** JVM system property checked first. */
  static final String SYSTEM_PROPERTY = "net.ralsania.license";

  /** Env var checked second. */
  static final String ENV_VAR = "RALSANIA_LICENSE";

  /** Default user-home-relative file name. */
  static final String DEFAULT_FILE_NAME = "license.json";

  /** Subdirectory under {@code $USER_HOME} that holds user-local state. */
  static final String DEFAULT_DIR_NAME = ".ralsaniaDataBrowser";

  /** Classpath location of the bundled trial licence. */
  static final String TRIAL_RESOURCE = "META-INF/ralsania/license-trial.json";

  /** licence id stamped into the trial payload (all-zero UUID). */
  static final String TRIAL_LICENSE_ID = "00000000-0000-0000-0000-000000000000";

  private final LicenseVerifier verifier;
  private final ClassLoader resourceLoader;

  /**
   * @param aVerifier       signature verifier
   * @param aResourceLoader class loader used to read the bundled trial resource
   */
  public LicenseLoader(final LicenseVerifier aVerifier, final ClassLoader aResourceLoader)
  {
    verifier = aVerifier;
    resourceLoader = aResourceLoader;
  }

  /** Convenience constructor using the loader's own class loader. */
  public LicenseLoader()
  {
    this(new LicenseVerifier(), LicenseLoader.class.getClassLoader());
  }

  /**
   * Resolve and evaluate the active licence.
   *
   * @param aOverridePath optional config-supplied licence path;
   *                      may be {@code null}.
   * @param aClock        injected clock for expiry comparison.
   * @return never null.
   */
  public LicenseStatus load(@Nullable final String aOverridePath, final Clock aClock)
  {
    // 1. system property
    final Optional<Path> sysProp = resolvePath(readSystemProperty(SYSTEM_PROPERTY));
    // An explicit system property is final. There is no existence check, so a missing file gives
    // INVALID rather than falling through to later sources.
    if (sysProp.isPresent())
      return evaluateFile(sysProp.get(), aClock, sourceLabel("-D" + SYSTEM_PROPERTY));

    // 2. env var
    final Optional<Path> env = resolvePath(readEnvVar(ENV_VAR));
    // Same rule as the system property: a set env var is used even if its file is absent or
    // unreadable.
    if (env.isPresent())
      return evaluateFile(env.get(), aClock, sourceLabel("$" + ENV_VAR));

    // 3. override (config-supplied path) — only if it points at a file
    final Optional<Path> override = resolvePath(aOverridePath);
    // The override is used only when it names a regular file. A missing file falls through to the
    // default location.
    if (override.isPresent() && Files.isRegularFile(override.get()))
      return evaluateFile(override.get(), aClock, sourceLabel("config override"));

    // 4. default user location
    final Path def = defaultLocation();
    // The default file only counts when it exists, so a fresh install reaches the trial.
    if (Files.isRegularFile(def))
      return evaluateFile(def, aClock, sourceLabel("default location"));

    // 5. bundled trial (MISSING if the resource itself is absent)
    return loadTrial(aClock);
  }

  /**
   * Convenience overload using the system UTC clock.
   */
  public LicenseStatus load(@Nullable final String aOverridePath)
  {
    return load(aOverridePath, Clock.systemUTC());
  }

  /** @return user-home-relative default path to {@code license.json}. */
  public static Path defaultLocation()
  {
    // "." is used when user.home is unset.
    final String home = System.getProperty("user.home", ".");
    Path homeDir;
    try
    {
      homeDir = Paths.get(home);
    }
    catch (final InvalidPathException ex)
    {
      LOGGER.log(System.Logger.Level.WARNING,
                 "Ignoring unusable user.home \"" + home + "\": " + ex.getMessage()
                 + " Falling back to the working directory.");
      // Keeps defaultLocation total: a bad user.home never throws, it resolves under the working
      // directory instead.
      homeDir = Paths.get(".");
    }
    return homeDir
      .resolve(DEFAULT_DIR_NAME)
      .resolve(DEFAULT_FILE_NAME);
  }

  /**
   * Overridable hook for the system property lookup, kept
   * {@code protected} so it doesn't bloat the public surface.
   */
  protected @Nullable String readSystemProperty(final String aName)
  {
    // Tests override this and readEnvVar to fix sources without touching real JVM properties or
    // the process environment.
    return System.getProperty(aName);
  }

  /**
   * Hook mirror of {@link #readSystemProperty(String)} for env vars.
   */
  protected @Nullable String readEnvVar(final String aName)
  {
    return System.getenv(aName);
  }

  // ----------------------------------------------------------------------
  // Internals
  // ----------------------------------------------------------------------

  private LicenseStatus evaluateFile(final Path aPath, final Clock aClock,
                                     final Supplier<String> aSourceLabel)
  {
    final byte[] bytes;
    try
    {
      // Any IOException, including a missing file, becomes INVALID with the path kept as source.
      // Nothing falls through from here.
      bytes = Files.readAllBytes(aPath);
    }
    catch (final IOException ex)
    {
      LOGGER.log(System.Logger.Level.WARNING,
                 "Failed reading licence file " + aPath + ": " + ex.getMessage());
      return LicenseStatus.builder()
        .state(LicenseState.INVALID)
        .reason("Cannot read licence file (" + aSourceLabel.get() + "): " + ex.getMessage())
        .source(aPath)
        .trial(false)
        .build();
    }
    return decode(bytes, aPath, false, aClock, aSourceLabel);
  }

  /**
   * Last resort. An absent resource gives MISSING, an unreadable one INVALID, and either way the
   * source stays null.
   */
  private LicenseStatus loadTrial(final Clock aClock)
  {
    // A null stream is allowed in try-with-resources; close is skipped.
    try (var in = resourceLoader.getResourceAsStream(TRIAL_RESOURCE))
    {
      if (in == null)
      {
        return LicenseStatus.builder()
          .state(LicenseState.MISSING)
          .reason("No licence file found and no bundled trial available")
          .trial(false)
          .build();
      }
      final byte[] bytes = in.readAllBytes();
      // A trial loaded from the classpath has no file path, so its source is null.
      return decode(bytes, null, true, aClock, () -> "built-in trial");
    }
    catch (final IOException ex)
    {
      LOGGER.log(System.Logger.Level.ERROR, "Failed reading bundled trial licence", ex);
      // Marked as trial even though nothing decoded, so callers can tell the failure came from the
      // bundled resource.
      return LicenseStatus.builder()
        .state(LicenseState.INVALID)
        .reason("Bundled trial licence is unreadable: " + ex.getMessage())
        .trial(true)
        .build();
    }
  }

  /**
   * Turns verified bytes into a status. Only signature or format failures give INVALID; expiry
   * decides between ACTIVE and OUTDATED.
   */
  private LicenseStatus decode(final byte[] aBytes, @Nullable final Path aSource,
                               final boolean aTrial, final Clock aClock,
                               final Supplier<String> aSourceLabel)
  {
    try
    {
      final License lic = verifier.verify(aBytes);
      // "Today" is taken in the clock's zone, so the zone can shift the boundary day.
      final LocalDate today = LocalDate.now(aClock);
      // Expiry is inclusive: with expiresAt 2026-06-30, a clock on 2026-06-30 gives ACTIVE and
      // 2026-07-01 gives OUTDATED.
      final boolean active = !lic.getExpiresAt().isBefore(today);
      final LicenseState state = active ? LicenseState.ACTIVE : LicenseState.OUTDATED;
      final String reason = active
        ? "Licence active until " + lic.getExpiresAt()
        : "Licence expired on " + lic.getExpiresAt();
      return LicenseStatus.builder()
        .state(state)
        .license(lic)
        .reason(reason)
        .source(aSource)
        .trial(aTrial || isTrialPayload(lic))
        .build();
    }
    catch (final InvalidLicenseException ex)
    {
      // The exception message may be null; this keeps reason non-null.
      final String reason = Objects.requireNonNullElse(ex.getMessage(), "Invalid licence");
      LOGGER.log(System.Logger.Level.WARNING,
                 "Licence (" + aSourceLabel.get() + ") rejected: " + reason);
      return LicenseStatus.builder()
        .state(LicenseState.INVALID)
        .reason(reason)
        .source(aSource)
        .trial(aTrial)
        .build();
    }
  }

  /**
   * Null and blank both mean "not set", so an empty env var or property is skipped.
   */
  private static Optional<Path> resolvePath(@Nullable final String aPath)
  {
    if ((aPath == null) || aPath.isBlank())
      return Optional.empty();
    try
    {
      // Paths.get throws InvalidPathException on input such as an embedded NUL. The source is then
      // skipped with a warning.
      return Optional.of(Paths.get(aPath));
    }
    catch (final InvalidPathException ex)
    {
      LOGGER.log(System.Logger.Level.WARNING,
                 "Ignoring unusable licence path \"" + aPath + "\": " + ex.getMessage()
                 + " Falling through to the next source.");
      return Optional.empty();
    }
  }

  private static boolean isTrialPayload(final License aLic)
  {
    return TRIAL_LICENSE_ID.equals(aLic.getLicenseId());
  }

  /**
   * Labels are suppliers, so message text is only produced when a warning or reason needs it.
   */
  private static Supplier<String> sourceLabel(final String aLabel)
  {
    return () -> aLabel;
  }
}

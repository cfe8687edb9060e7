package net.ralsania.license;

import java.io.IOException;
import java.io.InputStream;
import java.lang.System.Logger.Level;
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
 * Resolves a {@link License} from a search list of file paths.
 * <p>
 * When the system property or environment variable names a path, that file is
 * evaluated and a failure yields an {@link LicenseState#INVALID} status; the
 * loader does <em>not</em> silently fall through to the next source.
 *
 * <p>Search order:
 * <ol>
 *   <li>{@code -Dnet.ralsania.license=<path>} system property.</li>
 *   <li>{@code RALSANIA_LICENSE} env var.</li>
 *   <li>Override path (caller-provided), if it is a regular file.</li>
 *   <li>{@code ~/.ralsaniaDataBrowser/license.json} default location.</li>
 *   <li>Bundled trial licence at {@code META-INF/ralsania/license-trial.json}.</li>
 * </ol>
 */
public class LicenseLoader {

  private static final System.Logger LOGGER = System.getLogger(LicenseLoader.class.getName());

  /** System property {@value} pins the licence path for the whole JVM. */
  static final String SYSTEM_PROPERTY = "net.ralsania.license";

  /** Environment variable, equivalent of the system property (checked after it). */
  static final String ENV_VAR = "RALSANIA_LICENSE";

  /** File name of the default-location licence. */
  static final String DEFAULT_FILE_NAME = "license.json";

  /** Directory under {@code user.home} holding the default-location licence. */
  static final String DEFAULT_DIR_NAME = ".ralsaniaDataBrowser";

  /** Classpath resource for the bundled trial licence. */
  static final String TRIAL_RESOURCE = "META-INF/ralsania/license-trial.json";

  /** Sentinel licence id used inside the bundled trial. */
  static final String TRIAL_LICENSE_ID = "00000000-0000-0000-0000-000000000000";

  private final LicenseVerifier verifier;
  private final ClassLoader resourceLoader;

  /**
   * Constructs a loader with the given verifier and resource classloader.
   *
   * @param aVerifier verifier to use (injectable for tests).
   * @param aResourceLoader classloader to use when locating the bundled trial licence.
   */
  public LicenseLoader(final LicenseVerifier aVerifier, final ClassLoader aResourceLoader) {
    verifier = aVerifier;
    resourceLoader = aResourceLoader;
  }

  /**
   * Constructs a loader with the production verifier and the classloader that loaded this class.
   */
  public LicenseLoader() {
    this(new LicenseVerifier(), LicenseLoader.class.getClassLoader());
  }

  /**
   * Runs the search-list resolution: system property → env var → override path → default
   * location → bundled trial.
   *
   * @param aOverridePath the caller-provided licence path, or {@code null}.
   * @param aClock clock to use for the {@code now ≤ expiresAt} comparison.
   * @return the decoded status. Never {@code null}.
   */
  public LicenseStatus load(final @Nullable String aOverridePath, final Clock aClock) {
    // A non-blank property pins the source: its result is returned even when the file cannot be
    // read (INVALID), and the file's existence is not checked first.
    final Optional<Path> sysProp = resolvePath(readSystemProperty(SYSTEM_PROPERTY));
    if (sysProp.isPresent()) {
      return evaluateFile(sysProp.get(), aClock, sourceLabel("-D" + SYSTEM_PROPERTY));
    }

    // The environment variable is consulted only when the property is unset or blank, and it pins
    // the source the same way.
    final Optional<Path> env = resolvePath(readEnvVar(ENV_VAR));
    if (env.isPresent()) {
      return evaluateFile(env.get(), aClock, sourceLabel("$" + ENV_VAR));
    }

    final Optional<Path> override = resolvePath(aOverridePath);
    // Unlike the two pinned sources, an override that is missing or not a regular file falls
    // through silently to the default location.
    if (override.isPresent() && Files.isRegularFile(override.get())) {
      return evaluateFile(override.get(), aClock, sourceLabel("config override"));
    }

    final Path def = defaultLocation();
    if (Files.isRegularFile(def)) {
      return evaluateFile(def, aClock, sourceLabel("default location"));
    }

    // The bundled trial is reached only when no earlier source applies, so any real licence file
    // takes precedence over it.
    return loadTrial(aClock);
  }

  /**
   * Convenience overload that uses the system clock.
   *
   * @param aOverridePath the caller-provided licence path, or {@code null}.
   * @return the decoded status. Never {@code null}.
   */
  public LicenseStatus load(final @Nullable String aOverridePath) {
    // The expiry date is compared against today's UTC date, so a licence turns outdated at UTC
    // midnight rather than at local midnight.
    return load(aOverridePath, Clock.systemUTC());
  }

  /**
   * Returns the path of the default-location licence file
   * ({@code ~/.ralsaniaDataBrowser/license.json}).
   *
   * <p>If {@code user.home} is set but unusable as a path (e.g. contains characters
   * the platform's path parser rejects), the failure is logged at WARNING and the
   * relative path {@code .ralsaniaDataBrowser/license.json} is returned instead — so the
   * caller still gets a Path back, and the subsequent file-existence check will fall
   * through cleanly rather than throwing.
   */
  public static Path defaultLocation() {
    // If user.home is unset, the default file is looked up under the working directory.
    final String home = System.getProperty("user.home", ".");
    Path homeDir;
    try {
      homeDir = Paths.get(home);
    } catch (InvalidPathException ex) {
      LOGGER.log(
          Level.WARNING,
          "Ignoring unusable user.home \""
              + home
              + "\": "
              + ex.getMessage()
              + " Falling back to the working directory.");
      homeDir = Paths.get(".");
    }
    // For a home of /home/u this gives /home/u/.ralsaniaDataBrowser/license.json.
    return homeDir.resolve(DEFAULT_DIR_NAME).resolve(DEFAULT_FILE_NAME);
  }

  /**
   * Reads a system property. Extracted so tests can stub the JVM-global property access
   * without leaking state between test classes.
   */
  protected @Nullable String readSystemProperty(final String aName) {
    return System.getProperty(aName);
  }

  /**
   * Reads an environment variable. Extracted so tests can stub the JVM-global env access
   * without leaking state between test classes.
   */
  protected @Nullable String readEnvVar(final String aName) {
    return System.getenv(aName);
  }

  private LicenseStatus evaluateFile(
      final Path aPath, final Clock aClock, final Supplier<String> aSourceLabel) {
    final byte[] bytes;
    try {
      // Any read failure, including a pinned path that does not exist, yields INVALID rather than
      // falling through, with the path recorded as the source.
      bytes = Files.readAllBytes(aPath);
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, "Failed reading licence file " + aPath + ": " + ex.getMessage());
      return LicenseStatus.builder()
          .state(LicenseState.INVALID)
          .reason("Cannot read licence file (" + aSourceLabel.get() + "): " + ex.getMessage())
          .source(aPath)
          .trial(false)
          .build();
    }
    return decode(bytes, aPath, false, aClock, aSourceLabel);
  }

  private LicenseStatus loadTrial(final Clock aClock) {
    // A null resource is allowed in try-with-resources and is simply not closed, so the null check
    // inside still runs.
    try (final InputStream in = resourceLoader.getResourceAsStream(TRIAL_RESOURCE)) {
      // This is the only branch that produces MISSING.
      if (in == null) {
        return LicenseStatus.builder()
            .state(LicenseState.MISSING)
            .reason("No licence file found and no bundled trial available")
            .trial(false)
            .build();
      }
      final byte[] bytes = in.readAllBytes();
      // A trial status has no source path, so LicenseGate prints "built-in trial" for it.
      return decode(bytes, null, true, aClock, () -> "built-in trial");
    } catch (IOException ex) {
      LOGGER.log(Level.ERROR, "Failed reading bundled trial licence", ex);
      // An unreadable trial is reported as INVALID but still flagged as trial.
      return LicenseStatus.builder()
          .state(LicenseState.INVALID)
          .reason("Bundled trial licence is unreadable: " + ex.getMessage())
          .trial(true)
          .build();
    }
  }

  private LicenseStatus decode(
      final byte[] aBytes,
      final @Nullable Path aSource,
      final boolean aTrial,
      final Clock aClock,
      final Supplier<String> aSourceLabel) {
    try {
      final License lic = verifier.verify(aBytes);
      // Today is taken in the clock's zone, which sets the day on which the licence counts as
      // expired.
      final LocalDate today = LocalDate.now(aClock);
      // Inclusive end-date: a licence is valid through its expiresAt date;
      // it is outdated starting the day after.
      final boolean active = !lic.getExpiresAt().isBefore(today);
      final LicenseState state = active ? LicenseState.ACTIVE : LicenseState.OUTDATED;
      final String reason =
          active
              ? "Licence active until " + lic.getExpiresAt()
              : "Licence expired on " + lic.getExpiresAt();
      return LicenseStatus.builder()
          .state(state)
          .license(lic)
          .reason(reason)
          .source(aSource)
          .trial(aTrial || isTrialPayload(lic))
          .build();
    } catch (InvalidLicenseException ex) {
      // The exception message may be null, in which case a generic reason is used.
      final String reason = Objects.requireNonNullElse(ex.getMessage(), "Invalid licence");
      LOGGER.log(Level.WARNING, "Licence (" + aSourceLabel.get() + ") rejected: " + reason);
      return LicenseStatus.builder()
          .state(LicenseState.INVALID)
          .reason(reason)
          .source(aSource)
          .trial(aTrial)
          .build();
    }
  }

  private static Optional<Path> resolvePath(final @Nullable String aPath) {
    // An empty or blank property or variable counts as unset, so it does not pin the source.
    if (aPath == null || aPath.isBlank()) {
      return Optional.empty();
    }
    try {
      return Optional.of(Paths.get(aPath));
    } catch (InvalidPathException ex) {
      LOGGER.log(
          Level.WARNING,
          "Ignoring unusable licence path \""
              + aPath
              + "\": "
              + ex.getMessage()
              + " Falling through to the next source.");
      return Optional.empty();
    }
  }

  /**
   * Detects whether the decoded payload is the trial sentinel. Surfaced via
   * {@link LicenseStatus#isTrial()}.
   */
  private static boolean isTrialPayload(final License aLic) {
    return TRIAL_LICENSE_ID.equals(aLic.getLicenseId());
  }

  /**
   * The label is only read on failure paths, for log lines and reasons.
   */
  private static Supplier<String> sourceLabel(final String aLabel) {
    return () -> aLabel;
  }
}

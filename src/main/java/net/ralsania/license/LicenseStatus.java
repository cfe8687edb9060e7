package net.ralsania.license;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A resolved licence state, together with the verified {@link License} and the source it was loaded from, when available.
 */
@Value
@Builder
public class LicenseStatus {
    /**
     * The resolved state.
     */
    LicenseState state;

    /**
     * The verified licence, or {@code null} when there is none.
     */
    @Nullable
    License license;

    /**
     * Human-readable explanation of why this state was reached.
     */
    String reason;

    /**
     * Where the licence was discovered, or {@code null} when none was found.
     */
    @Nullable
    Path source;

    /**
     * Whether the active licence is a trial.
     */
    boolean trial;
}

package net.ralsania.license;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDate;
import java.util.List;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The licence payload. Parsed out of the base64-URL encoded body of a
 * {@link LicenseEnvelope}.
 */
@SuppressWarnings("MissingJavadocType")
@Value
@Jacksonized
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class License
{
  /** Identifier assigned at issuance. */
  String licenseId;

  /** Name of the licensee. */
  String licensee;

  /** Local date the licence was issued. */
  LocalDate issuedAt;

  /** Local date the licence expires (inclusive). */
  LocalDate expiresAt;

  /** IDs from {@link LicenseFeatures} enabled by this licence. */
  List<String> features;
}

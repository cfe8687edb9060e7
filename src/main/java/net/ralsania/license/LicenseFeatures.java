package net.ralsania.license;

import java.util.List;

/**
 * Canonical string constants for licensable features. Persisted in the JSON
 * licence payload — changing existing values makes old licences stop
 * matching.
 */
@SuppressWarnings("java:S1192") // constants intentional
public final class LicenseFeatures
{

  public static final String SAS7BDAT = "sas7bdat";

  public static final String XPT = "xpt";

  public static final String PARQUET = "parquet";

  public static final String DATASET_JSON = "dataset-json";

  public static final String RDATA = "rdata";

  public static final String XLSX = "xlsx";

  public static final String CSV = "csv";

  public static final String CORE = "core";

  public static final String P21 = "p21";

  public static final String DEFINE = "define";

  public static final String CDISC_LIBRARY = "cdisc-library";

  public static final String OSB = "osb";

  public static final String AI = "ai";

  public static final String SQL = "sql";

  public static final String REMOTE_MANAGER = "remote-manager";

  public static final String EXPORT = "export";

  private LicenseFeatures()
  {
    // constants only
  }

  /** @return immutable list of all known feature IDs (for validation/listing). */
  public static List<String> all()
  {
    // Every constant above must also be added here; one left out can still be granted by a licence
    // but will be missing from this list. List.of returns an unmodifiable list, so callers cannot
    // add or remove IDs.
    return List.of(SAS7BDAT, XPT, PARQUET, DATASET_JSON, RDATA, XLSX, CSV,
                   CORE, P21, DEFINE, CDISC_LIBRARY, OSB, AI, SQL,
                   REMOTE_MANAGER, EXPORT);
  }
}

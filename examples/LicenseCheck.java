import net.ralsania.license.LicenseGate;
import net.ralsania.license.LicenseService;

/**
 * Headless entry point guarded by the licence gate. An optional argument is
 * passed on as the config override path.
 */
public class LicenseCheck
{
  public static void main(final String[] aArgs)
  {
    // Only the first argument is read. It is set before the gate runs so that it takes part in
    // resolving the licence.
    if (aArgs.length > 0)
      LicenseService.get().setOverridePath(aArgs[0]);
    LicenseGate.evaluateOrExitHeadless(System.err);
    System.out.println(LicenseService.get().status().getReason());
    System.out.println("Features: " + LicenseService.get().features());
  }
}

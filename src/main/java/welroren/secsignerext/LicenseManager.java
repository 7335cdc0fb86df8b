package welroren.secsignerext;

import welroren.secsignersigg.RequestContext;

/**
 * Checks the installed licence (the {@link RequestContext}'s) before a licensed step is approved.
 */
public final class LicenseManager {
    /**
     * The instance is created eagerly and has no fields, so the one instance can be shared.
     */
    private static final LicenseManager INSTANCE = new LicenseManager();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Passes only if the installed licence covers FIDO log-ins.
     *
     * @throws LicenseException if no licence covering them is installed
     */
    public void checkLicense() throws LicenseException {
        // The licence is looked up through the current request's context on every call and is not
        // kept here.
        if (!RequestContext.current().getLicence().isFidoLicensed())
            throw new LicenseException("The installed licence does not cover FIDO log-ins.");
    }
}

package welroren.secsignerext;

/**
 * Inherits everything, so the portal stays disabled and the subject drives parameters.
 */
public class ExtendedMailTemplate extends PortfolioMailTemplate {
	// No custom fields; uses inherited properties (e.g., subject)
}

package welroren.secsignerext;

/**
 * Inherits everything: subject-based parameters and portal disabled.
 */
public class PlainMailTemplate extends PortfolioMailTemplate {
	// No custom fields; uses inherited properties (e.g., subject)
}

package welroren.secsignerext;

/**
 * The kinds of pages reached through a QR code.
 */
public enum ViewType {
	/** The page of a portfolio: its status, signatories and download. */
	PORTFOLIO_VIEW
}

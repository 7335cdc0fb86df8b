package welroren.secsignersigg;

/**
 * <p>Gives the resources of the email groups' themes.
 */
public interface EmailThemeProvider
{
	/**
	 * Gives the theme resources of the email group with this ID.
	 */
	EmailThemeResources getResources(Long groupId);
}

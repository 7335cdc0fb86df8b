/*
 * Failure of a download stream, carrying only a message up to PortalException.
 */
package welroren.secsignersigg;

public class DownloadStreamException extends PortalException
{
	private static final long serialVersionUID = 8979323332606269481L;

	public DownloadStreamException(String message)
	{
		super(message);		
	}

}

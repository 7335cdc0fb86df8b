/*
 * Request with no payload of its own; only its type name sets it apart.
 */
package welroren.secsignersigg;

public class GetQuotaRequest extends AsnMessage
{
	public GetQuotaRequest(int defaultBufferSize, int ver)
	{
		super(defaultBufferSize, ver);
	}

	@Override
	public String getTypeName()
	{
		return "GetQuotaMsg";
	}

}

/*
 * Adds to the twelve counts of SignatureCounts one nullable Boolean per count, named with the
 * prefix ul, that marks that count as unlimited. The class is abstract and declares no attribute
 * list, so which names are listed is left to the defAttributes of a concrete subclass.
 */
package welroren.user.bo;

/**
 * Signature counts with a flag per count that makes it unlimited.
 */
public abstract class ContingentLimits extends SignatureCounts
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each flag pairs with the count of the same name in SignatureCounts, e.g. ulSms with sms; the
	 * class keeps no relation between the two, so ulSms TRUE next to sms 5 can be set, and a
	 * reader must decide which to honour.
	 */
	private Boolean ulSimpleSig;
	private Boolean ulAdvancedSig;
	private Boolean ulAdvancedSeal;
	private Boolean ulQualifiedSealId;
	private Boolean ulQualifiedSig;
	private Boolean ulQualifiedSeal;
	private Boolean ulSimpleRmtSig;
	private Boolean ulAdvancedRmtSig;
	private Boolean ulQualifiedRmtSig;
	private Boolean ulQualifiedRmtSeal;
	private Boolean ulIdentification;
	/**
	 * Flags are Boolean, so null, FALSE and TRUE are distinct; a test like
	 * Boolean.TRUE.equals(getUlSms()) treats null as not unlimited, while unboxing a null flag
	 * into boolean throws NullPointerException.
	 */
	private Boolean ulSms;

	public Boolean getUlSimpleSig()
	{
		return ulSimpleSig;
	}

	public void setUlSimpleSig(Boolean ulSimpleSig)
	{
		this.ulSimpleSig = ulSimpleSig;
	}

	public Boolean getUlAdvancedSig()
	{
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(Boolean ulAdvancedSig)
	{
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public Boolean getUlAdvancedSeal()
	{
		return ulAdvancedSeal;
	}

	public void setUlAdvancedSeal(Boolean ulAdvancedSeal)
	{
		this.ulAdvancedSeal = ulAdvancedSeal;
	}

	public Boolean getUlQualifiedSealId()
	{
		return ulQualifiedSealId;
	}

	public void setUlQualifiedSealId(Boolean ulQualifiedSealId)
	{
		this.ulQualifiedSealId = ulQualifiedSealId;
	}

	public Boolean getUlQualifiedSig()
	{
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig)
	{
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public Boolean getUlQualifiedSeal()
	{
		return ulQualifiedSeal;
	}

	public void setUlQualifiedSeal(Boolean ulQualifiedSeal)
	{
		this.ulQualifiedSeal = ulQualifiedSeal;
	}

	public Boolean getUlSimpleRmtSig()
	{
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig)
	{
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public Boolean getUlAdvancedRmtSig()
	{
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig)
	{
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public Boolean getUlQualifiedRmtSig()
	{
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig)
	{
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public Boolean getUlQualifiedRmtSeal()
	{
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal)
	{
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Boolean getUlIdentification()
	{
		return ulIdentification;
	}

	public void setUlIdentification(Boolean ulIdentification)
	{
		this.ulIdentification = ulIdentification;
	}

	public Boolean getUlSms()
	{
		return ulSms;
	}

	public void setUlSms(Boolean ulSms)
	{
		this.ulSms = ulSms;
	}
}

/*
 * Holds twelve nullable Long counts for simple, advanced and qualified signatures and seals, their
 * remote variants, identifications and SMS, shared by subclasses such as ContingentLimits. The
 * class is abstract and lists no attributes, so the defAttributes of a concrete subclass decides
 * which of these names it exposes; the accessors only store and return.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The numbers of signatures, seals, identifications and SMS of a contingent, a package or a payment item.
 */
public abstract class SignatureCounts extends BaseConfig
{
	private static final long serialVersionUID = 1L;

	/**
	 * Long, not long: null means no value was set and differs from 0; unboxing a null count in
	 * arithmetic throws NullPointerException, and == between two Long values compares references
	 * outside the small cached range.
	 */
	private Long simpleSig;
	private Long advancedSig;
	private Long advancedSeal;
	private Long qualifiedSealId;
	/**
	 * Each count here has a Boolean of the same name with the prefix ul in ContingentLimits;
	 * setting a count does not touch that flag.
	 */
	private Long qualifiedSig;
	private Long qualifiedSeal;
	private Long simpleRmtSig;
	private Long advancedRmtSig;
	private Long qualifiedRmtSig;
	private Long qualifiedRmtSeal;
	private Long identification;
	private Long sms;

	public Long getSimpleSig()
	{
		return simpleSig;
	}

	public void setSimpleSig(Long simpleSig)
	{
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig()
	{
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig)
	{
		this.advancedSig = advancedSig;
	}

	public Long getAdvancedSeal()
	{
		return advancedSeal;
	}

	public void setAdvancedSeal(Long advancedSeal)
	{
		this.advancedSeal = advancedSeal;
	}

	public Long getQualifiedSealId()
	{
		return qualifiedSealId;
	}

	public void setQualifiedSealId(Long qualifiedSealId)
	{
		this.qualifiedSealId = qualifiedSealId;
	}

	public Long getQualifiedSig()
	{
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig)
	{
		this.qualifiedSig = qualifiedSig;
	}

	public Long getQualifiedSeal()
	{
		return qualifiedSeal;
	}

	public void setQualifiedSeal(Long qualifiedSeal)
	{
		this.qualifiedSeal = qualifiedSeal;
	}

	public Long getSimpleRmtSig()
	{
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig)
	{
		this.simpleRmtSig = simpleRmtSig;
	}

	public Long getAdvancedRmtSig()
	{
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig)
	{
		this.advancedRmtSig = advancedRmtSig;
	}

	public Long getQualifiedRmtSig()
	{
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig)
	{
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Long getQualifiedRmtSeal()
	{
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal)
	{
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public Long getIdentification()
	{
		return identification;
	}

	public void setIdentification(Long identification)
	{
		this.identification = identification;
	}

	public Long getSms()
	{
		return sms;
	}

	public void setSms(Long sms)
	{
		this.sms = sms;
	}
}

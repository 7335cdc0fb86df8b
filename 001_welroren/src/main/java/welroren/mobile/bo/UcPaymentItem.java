package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A user contingent package on sale: its price and the signatures it grants.
 */
public class UcPaymentItem extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"orgId", "name", "price", "currency", "titleEnglish", "titleGerman", "orderNr", "simpleSig", "advancedSig",
		"advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig",
		"qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms"
	};

	private Long orgId;
	private Long price;
	private String currency;
	private String titleEnglish;
	private String titleGerman;
	private Long orderNr;
	private Long simpleSig;
	private Long advancedSig;
	private Long advancedSeal;
	private Long qualifiedSealId;
	private Long qualifiedSig;
	private Long qualifiedSeal;
	private Long simpleRmtSig;
	private Long advancedRmtSig;
	private Long qualifiedRmtSig;
	private Long qualifiedRmtSeal;
	private Long identification;
	private Long sms;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getPrice()
	{
		return price;
	}

	public void setPrice(Long price)
	{
		this.price = price;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public String getTitleEnglish()
	{
		return titleEnglish;
	}

	public void setTitleEnglish(String titleEnglish)
	{
		this.titleEnglish = titleEnglish;
	}

	public String getTitleGerman()
	{
		return titleGerman;
	}

	public void setTitleGerman(String titleGerman)
	{
		this.titleGerman = titleGerman;
	}

	public Long getOrderNr()
	{
		return orderNr;
	}

	public void setOrderNr(Long orderNr)
	{
		this.orderNr = orderNr;
	}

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

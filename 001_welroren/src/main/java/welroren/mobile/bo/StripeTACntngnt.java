package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The payment item bought in a Stripe transaction, as it was when bought.
 */
public class StripeTACntngnt extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"stripeTaId", "paymentItemId", "name", "price", "currency", "titleDe", "titleEn", "status", "simpleSig",
		"advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig",
		"advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms"
	};

	private Long stripeTaId;
	private Long paymentItemId;
	private Long price;
	private String currency;
	private String titleDe;
	private String titleEn;
	private String status;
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

	public Long getStripeTaId()
	{
		return stripeTaId;
	}

	public void setStripeTaId(Long stripeTaId)
	{
		this.stripeTaId = stripeTaId;
	}

	public Long getPaymentItemId()
	{
		return paymentItemId;
	}

	public void setPaymentItemId(Long paymentItemId)
	{
		this.paymentItemId = paymentItemId;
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

	public String getTitleDe()
	{
		return titleDe;
	}

	public void setTitleDe(String titleDe)
	{
		this.titleDe = titleDe;
	}

	public String getTitleEn()
	{
		return titleEn;
	}

	public void setTitleEn(String titleEn)
	{
		this.titleEn = titleEn;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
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

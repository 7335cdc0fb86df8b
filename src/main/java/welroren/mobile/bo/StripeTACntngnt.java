/*
 * Holds a snapshot of one purchased payment item for a Stripe transaction as plain fields with
 * getters and setters. defAttributes returns a fixed list of twenty attribute names. Only seven of
 * those names have fields declared in this class; the rest, name and the signature counters from
 * simpleSig to sms, are not declared here.
 */
package welroren.mobile.bo;

import welroren.user.bo.SignatureCounts;

/**
 * The payment item bought in a Stripe transaction, as it was when bought.
 */
public class StripeTACntngnt extends SignatureCounts
{
	private static final long serialVersionUID = 1L;
	/**
	 * The same array is shared by every instance and handed out as is, not copied, so a caller
	 * that writes into the array returned by defAttributes changes it for all instances.
	 */
	private static final String[] attributeNames = {
		"stripeTaId", "paymentItemId", "name", "price", "currency", "titleDe", "titleEn", "status", "simpleSig",
		"advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig",
		"advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms"
	};

	/**
	 * Id of the Stripe transaction this snapshot belongs to. paymentItemId next to it refers to
	 * the item on sale.
	 */
	private Long stripeTaId;
	private Long paymentItemId;
	/**
	 * The price is a Long, so it holds whole numbers only and is read together with currency,
	 * which is a separate free String.
	 */
	private Long price;
	private String currency;
	private String titleDe;
	private String titleEn;
	/**
	 * status is a free String here, and nothing in this class restricts its values.
	 */
	private String status;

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
}

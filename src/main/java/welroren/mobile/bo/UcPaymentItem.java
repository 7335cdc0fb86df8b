/*
 * Describes a package on sale per organisation: orgId, a Long price with its currency, English and
 * German titles and an order number. Its attribute list also names name and the signature counters
 * from simpleSig to sms, none of which is declared here. defAttributes returns that shared list
 * unchanged.
 */
package welroren.mobile.bo;

import welroren.user.bo.SignatureCounts;

/**
 * A user contingent package on sale: its price and the signatures it grants.
 */
public class UcPaymentItem extends SignatureCounts
{
	private static final long serialVersionUID = 1L;
	/**
	 * The titles are named titleEnglish and titleGerman here, while StripeTACntngnt uses titleEn
	 * and titleDe. Because the names differ, a copy by attribute name would not carry the titles
	 * from one class to the other.
	 */
	private static final String[] attributeNames = {
		"orgId", "name", "price", "currency", "titleEnglish", "titleGerman", "orderNr", "simpleSig", "advancedSig",
		"advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig",
		"qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms"
	};

	private Long orgId;
	/**
	 * Like the purchased snapshot, the price is a Long, so only whole numbers are kept.
	 */
	private Long price;
	private String currency;
	private String titleEnglish;
	private String titleGerman;
	private Long orderNr;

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
}

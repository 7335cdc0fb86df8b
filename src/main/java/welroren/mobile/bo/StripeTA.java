/*
 * Records one Stripe checkout for an organisation and user: the session and payment intent ids
 * with the status strings Stripe reports for them, the payment method type, the customer's contact
 * and address details, and flags for environment, deletion and fulfilment. Each value is a
 * nullable field with plain accessors; defAttributes lists the fields in declaration order, ending
 * with dateCreated.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A Stripe checkout transaction.
 */
public class StripeTA extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"orgId", "userIdId", "userName", "type", "liveEnv", "deleted", "fulfilled", "checkoutSessionId",
		"checkoutSessionStatus", "paymentStatus", "paymentIntentId", "paymentIntentStatus", "paymentMethodType",
		"customerEmail", "customerName", "customerPhone", "country", "city", "addressLine1", "addressLine2",
		"postalCode", "stateProvince", "updatedDate", "dateCreated"
	};

	private Long orgId;
	private Long userIdId;
	private String userName;
	/**
	 * A numeric kind of transaction that this class does not interpret.
	 */
	private Long type;
	/**
	 * Kept on each transaction apart from StripeConfig.liveEnv, so it stays as set for this row
	 * whatever the organisation's setting becomes later.
	 */
	private Boolean liveEnv;
	/**
	 * The row keeps all its other values when this is true; nothing here clears them.
	 */
	private Boolean deleted;
	/**
	 * Kept apart from the payment status strings, so a paid checkout can still be unfulfilled;
	 * since Stripe may deliver the same webhook event more than once, a flag like this can let a
	 * handler skip work already done.
	 */
	private Boolean fulfilled;
	private String checkoutSessionId;
	/**
	 * A Stripe Checkout session status: "open", "complete" or "expired".
	 */
	private String checkoutSessionStatus;
	/**
	 * Stripe reports a Checkout session's payment status as "paid", "unpaid" or
	 * "no_payment_required"; the text is stored as received.
	 */
	private String paymentStatus;
	private String paymentIntentId;
	/**
	 * Stripe's PaymentIntent statuses include "requires_payment_method", "processing", "succeeded"
	 * and "canceled".
	 */
	private String paymentIntentStatus;
	private String paymentMethodType;
	/**
	 * The customer and address details are free text with no checks, and any of them may be null.
	 */
	private String customerEmail;
	private String customerName;
	private String customerPhone;
	private String country;
	private String city;
	private String addressLine1;
	private String addressLine2;
	private String postalCode;
	private String stateProvince;
	/**
	 * Dates are mutable and shared: the setter keeps the caller's Date and the getter returns that
	 * same object.
	 */
	private Date updatedDate;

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

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public Long getType()
	{
		return type;
	}

	public void setType(Long type)
	{
		this.type = type;
	}

	public Boolean getLiveEnv()
	{
		return liveEnv;
	}

	public void setLiveEnv(Boolean liveEnv)
	{
		this.liveEnv = liveEnv;
	}

	public Boolean getDeleted()
	{
		return deleted;
	}

	public void setDeleted(Boolean deleted)
	{
		this.deleted = deleted;
	}

	public Boolean getFulfilled()
	{
		return fulfilled;
	}

	public void setFulfilled(Boolean fulfilled)
	{
		this.fulfilled = fulfilled;
	}

	public String getCheckoutSessionId()
	{
		return checkoutSessionId;
	}

	public void setCheckoutSessionId(String checkoutSessionId)
	{
		this.checkoutSessionId = checkoutSessionId;
	}

	public String getCheckoutSessionStatus()
	{
		return checkoutSessionStatus;
	}

	public void setCheckoutSessionStatus(String checkoutSessionStatus)
	{
		this.checkoutSessionStatus = checkoutSessionStatus;
	}

	public String getPaymentStatus()
	{
		return paymentStatus;
	}

	public void setPaymentStatus(String paymentStatus)
	{
		this.paymentStatus = paymentStatus;
	}

	public String getPaymentIntentId()
	{
		return paymentIntentId;
	}

	public void setPaymentIntentId(String paymentIntentId)
	{
		this.paymentIntentId = paymentIntentId;
	}

	public String getPaymentIntentStatus()
	{
		return paymentIntentStatus;
	}

	public void setPaymentIntentStatus(String paymentIntentStatus)
	{
		this.paymentIntentStatus = paymentIntentStatus;
	}

	public String getPaymentMethodType()
	{
		return paymentMethodType;
	}

	public void setPaymentMethodType(String paymentMethodType)
	{
		this.paymentMethodType = paymentMethodType;
	}

	public String getCustomerEmail()
	{
		return customerEmail;
	}

	public void setCustomerEmail(String customerEmail)
	{
		this.customerEmail = customerEmail;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getCustomerPhone()
	{
		return customerPhone;
	}

	public void setCustomerPhone(String customerPhone)
	{
		this.customerPhone = customerPhone;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getAddressLine1()
	{
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1)
	{
		this.addressLine1 = addressLine1;
	}

	public String getAddressLine2()
	{
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2)
	{
		this.addressLine2 = addressLine2;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getStateProvince()
	{
		return stateProvince;
	}

	public void setStateProvince(String stateProvince)
	{
		this.stateProvince = stateProvince;
	}

	public Date getUpdatedDate()
	{
		return updatedDate;
	}

	public void setUpdatedDate(Date updatedDate)
	{
		this.updatedDate = updatedDate;
	}
}

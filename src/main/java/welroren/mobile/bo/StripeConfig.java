/*
 * Holds one organisation's Stripe settings: API and webhook keys for the live and test
 * environments, the environment switch and two feature flags, with getKeyFields naming orgId as
 * the key.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The Stripe settings of an organisation; liveEnv null means Stripe is off, false the test environment.
 */
public class StripeConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"orgId", "apiKeyLive", "apiKeyTest", "webHookKeyLive", "webHookKeyTest", "liveEnv", "invoiceEnabled",
		"userContingentEnabled"
	};

	private Long orgId;
	/**
	 * Keys come in live and test pairs and liveEnv picks the pair: with liveEnv true the live keys
	 * apply, with false the test keys, and with null neither.
	 */
	private String apiKeyLive;
	private String apiKeyTest;
	private String webHookKeyLive;
	private String webHookKeyTest;
	/**
	 * Null, false and true each mean something different here, so a plain Boolean.TRUE.equals test
	 * cannot tell Stripe being off from test mode.
	 */
	private Boolean liveEnv;
	private Boolean invoiceEnabled;
	private Boolean userContingentEnabled;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** One row per org. */
	@Override
	public String getKeyFields()
	{
		return "orgId";
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getApiKeyLive()
	{
		return apiKeyLive;
	}

	public void setApiKeyLive(String apiKeyLive)
	{
		this.apiKeyLive = apiKeyLive;
	}

	public String getApiKeyTest()
	{
		return apiKeyTest;
	}

	public void setApiKeyTest(String apiKeyTest)
	{
		this.apiKeyTest = apiKeyTest;
	}

	public String getWebHookKeyLive()
	{
		return webHookKeyLive;
	}

	public void setWebHookKeyLive(String webHookKeyLive)
	{
		this.webHookKeyLive = webHookKeyLive;
	}

	public String getWebHookKeyTest()
	{
		return webHookKeyTest;
	}

	public void setWebHookKeyTest(String webHookKeyTest)
	{
		this.webHookKeyTest = webHookKeyTest;
	}

	public Boolean getLiveEnv()
	{
		return liveEnv;
	}

	public void setLiveEnv(Boolean liveEnv)
	{
		this.liveEnv = liveEnv;
	}

	public Boolean getInvoiceEnabled()
	{
		return invoiceEnabled;
	}

	public void setInvoiceEnabled(Boolean invoiceEnabled)
	{
		this.invoiceEnabled = invoiceEnabled;
	}

	public Boolean getUserContingentEnabled()
	{
		return userContingentEnabled;
	}

	public void setUserContingentEnabled(Boolean userContingentEnabled)
	{
		this.userContingentEnabled = userContingentEnabled;
	}
}

package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;

/**
 * <p>The session of an external signer: someone who is no user of the portal and opens a workflow
 * step through the link of an invitation mail. The link holds the signer's secret: "V4_" and the
 * access token of the step signer (see {@link #createSignerToken}), or "V2_"/"V3_", the portfolio id,
 * the step id and the access token, separated by '_'. The session knows its portfolio, step and
 * signer; the signer acts under the id {@link #getUserId()}, derived from the e-mail address.
 *
 * <p>A session opened once for a secret is kept, so that the secret opens it again (restored) while
 * the server runs.
 */
public class SecSignerSession extends ApplicationSession
{
	/** The session type of an external signer of one portfolio step. */
	public static final int STEP_SIGNER = 6;

	/** The session type of an external user who may open several portfolios. */
	public static final int EXTERNAL_USER = 10;

	/**
	 * One generator is shared by all threads, for both tokens and signer names.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The sessions opened so far, by their secret. */
	private static final Map<String, SecSignerSession> SESSIONS = new ConcurrentHashMap<>();

	private final String secret;
	private final int type;
	private final String emailAddress;
	private final Set<Long> portfolioIds = new LinkedHashSet<>();
	private boolean restored;
	private Long portfolioId;
	private Long stepId;
	private WflPfStepSigner signer;
	private ExternalUser externalUser;

	/**
	 * @param sessionId    the session's id
	 * @param orgId        the org of the portfolio
	 * @param secret       the secret of the signer's link
	 * @param type         {@link #STEP_SIGNER} or {@link #EXTERNAL_USER}
	 * @param emailAddress the signer's e-mail address
	 */
	public SecSignerSession(String sessionId, Long orgId, String secret, int type, String emailAddress)
	{
		this(sessionId, orgId, null, secret, type, emailAddress);
	}

	/**
	 * A signer session that is also the session of the portal user with the UserId id.
	 */
	protected SecSignerSession(String sessionId, Long orgId, Long userIdId, String secret, int type, String emailAddress)
	{
		super(sessionId, orgId, userIdId);
		this.secret = secret;
		this.type = type;
		this.emailAddress = emailAddress;
	}

	/**
	 * Whether the text is a signer secret that names its signer alone: "V4_" or "V5_" and a token.
	 */
	public static boolean isExternSecret(String text)
	{
		// The whole text must match. Tokens from createAccessToken fit, since URL-safe Base64 uses
		// only letters, digits, '-' and '_'.
		return text != null && text.matches("V[45]_[A-Za-z0-9_-]+");
	}

	/**
	 * The ids a "V2_"/"V3_" secret holds: "portfolioId" and "workflowStepId" (Long), and its
	 * "accessToken"; empty if the text is no such secret.
	 */
	public static Map<String, Object> parseSecret(String text)
	{
		Map<String, Object> ids = new HashMap<>();
		// Each id has at most 18 digits, so Long.valueOf cannot overflow, because
		// 999999999999999999 is less than Long.MAX_VALUE.
		if (text == null || !text.matches("V[23]_[0-9]{1,18}_[0-9]{1,18}(_[A-Za-z0-9_-]+)?"))
		{
			return ids;
		}
		// The limit of 4 keeps underscores inside the token, e.g. "V3_12_34_ab_cd" gives the token
		// "ab_cd".
		String[] parts = text.split("_", 4);
		ids.put("portfolioId", Long.valueOf(parts[1]));
		ids.put("workflowStepId", Long.valueOf(parts[2]));
		if (parts.length == 4)
		{
			ids.put("accessToken", parts[3]);
		}
		return ids;
	}

	/**
	 * A new random access token (32 characters, URL safe).
	 */
	public static String createAccessToken()
	{
		// 24 bytes encode to exactly 32 Base64 characters (24 / 3 × 4) with no padding, which is
		// 192 random bits.
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * A new name for a signer who has none yet, e.g. "signer-3f9a0c1d".
	 */
	public static String newSignerName()
	{
		// %08x prints a negative int as its 8 hex digits of two's complement, so the suffix is
		// always exactly 8 characters.
		return "signer-" + String.format("%08x", RANDOM.nextInt());
	}

	/**
	 * The secret of the link for the step signer: "V4_" and the signer's access token, which is
	 * created and stored with the signer if it has none.
	 */
	public static String createSignerToken(WflPfStepSigner signer, RequestContext context, Connection connection) throws SQLException
	{
		// An existing token is kept, so links already sent stay valid. A new token is stored
		// before it is returned.
		if (signer.getAccessToken() == null || signer.getAccessToken().isEmpty())
		{
			signer.setAccessToken(createAccessToken());
			new StepSignerLoader(context, DbContext.current()).update(signer, connection);
		}
		return "V4_" + signer.getAccessToken();
	}

	/**
	 * The signer session of the current request, or null if its session is none.
	 */
	public static SecSignerSession current()
	{
		ApplicationSession session = ServiceLocator.getInstance().findRegistered(ApplicationSession.class);
		return session instanceof SecSignerSession ? (SecSignerSession) session : null;
	}

	public static boolean isSecSignerSession(ApplicationSession session)
	{
		return session instanceof SecSignerSession;
	}

	/**
	 * The session opened before for the secret, marked restored; null if there is none.
	 */
	public static SecSignerSession restore(String secret)
	{
		SecSignerSession session = SESSIONS.get(secret);
		if (session != null)
		{
			// The flag is set on the shared object, so every holder sees it, and it is never
			// reset.
			session.restored = true;
		}
		return session;
	}

	/**
	 * Keeps the session, so that its secret opens it again.
	 */
	public void register()
	{
		// This replaces any session registered under the same secret. Entries are never removed
		// here, so they stay while the server runs.
		SESSIONS.put(secret, this);
	}

	/**
	 * A value that names the session to the pages without giving its secret away: the SHA-256 hash
	 * of the secret, hex.
	 */
	public String getHash()
	{
		try
		{
			// A null secret throws a NullPointerException here.
			return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is not available: " + e.getMessage(), e);
		}
	}

	public String getSecret()
	{
		return secret;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Whether the session was opened before and found again by its secret.
	 */
	public boolean isRestored()
	{
		return restored;
	}

	/**
	 * Reads the session's step and signer again (they may have changed since it was opened).
	 */
	public void reload(RequestContext context, Connection connection) throws SQLException
	{
		if (stepId != null)
		{
			WorkflPfStep step = new PortfolioStepBo(context, DbContext.current()).findById(stepId, connection);
			// If the step is not found, the previous step and portfolio are kept.
			if (step != null)
			{
				setStep(step);
			}
		}
		if (signer != null && signer.getId() != null)
		{
			// Only the id is taken from the old signer, and the object read from the database
			// replaces it.
			signer = new StepSignerLoader(context, DbContext.current()).findById(signer.getId(), connection);
		}
	}

	/**
	 * Sets the step the signer works on, and with it the portfolio.
	 */
	public void setStep(WorkflPfStep step)
	{
		this.stepId = step.getId();
		// The portfolio is added to the set, so earlier portfolios of the session still pass
		// hasPortfolio.
		setPortfolioId(step.getPortfolioId());
	}

	public Long getStepId()
	{
		return stepId;
	}

	public Long getPortfolioId()
	{
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId)
	{
		this.portfolioId = portfolioId;
		// Setting null clears the current portfolio but leaves the set of allowed portfolios
		// unchanged.
		if (portfolioId != null)
		{
			portfolioIds.add(portfolioId);
		}
	}

	/**
	 * Whether the session was opened for the portfolio.
	 */
	public boolean hasPortfolio(Long id)
	{
		return id != null && portfolioIds.contains(id);
	}

	public WflPfStepSigner getSigner()
	{
		return signer;
	}

	public void setSigner(WflPfStepSigner signer)
	{
		this.signer = signer;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public ExternalUser getExternalUser()
	{
		return externalUser;
	}

	public void setExternalUser(ExternalUser externalUser)
	{
		this.externalUser = externalUser;
	}

	/**
	 * The id the signer acts under (locks, changes, history): a number derived from the SHA-256
	 * hash of the lower-case e-mail address, so that the same signer has the same id in each
	 * session.
	 */
	public Long getUserId()
	{
		if (emailAddress == null)
		{
			return null;
		}
		try
		{
			// Locale.ROOT keeps the lower-casing the same on every server locale, so an address
			// gives the same id in any letter case.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(emailAddress.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			long id = 0;
			for (int i = 0; i < 8; i++)
			{
				// This takes the first 8 hash bytes big-endian. A hash starting 80 00 00 00 00 00
				// 00 05 gives 0x8000000000000005.
				id = (id << 8) | (hash[i] & 0xff);
			}
			// Clearing the sign bit keeps the id between 0 and Long.MAX_VALUE. The example above
			// becomes 5.
			return id & Long.MAX_VALUE;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("SHA-256 is not available: " + e.getMessage(), e);
		}
	}

	/**
	 * The subject of a certificate issued for the signer: the signer's name and e-mail address.
	 */
	public String getCertSubject()
	{
		StringBuilder subject = new StringBuilder("CN=");
		// A signer with no first or last name gives an empty name, and the e-mail address is used
		// instead.
		String name = signer == null ? null : ((signer.getFirstName() == null ? "" : signer.getFirstName() + " ")
				+ (signer.getLastName() == null ? "" : signer.getLastName())).trim();
		subject.append(name == null || name.isEmpty() ? emailAddress : name);
		if (emailAddress != null)
		{
			subject.append(",E=").append(emailAddress);
		}
		return subject.toString();
	}

	/**
	 * The session's type: {@link #STEP_SIGNER} or {@link #EXTERNAL_USER}.
	 */
	@Override
	public int getLoginType()
	{
		// The login type is the session type, 6 or 10.
		return getType();
	}

	/**
	 * The external signer's name in the portal: his e-mail address.
	 */
	public String getSecSignerId()
	{
		return getEmailAddress();
	}

	@Override
	public boolean isAnonymous()
	{
		return false;
	}

	/**
	 * The signer as a mail recipient: address, names and title of the step signer.
	 */
	public SignerIdentity getSignerIdentity()
	{
		SignerIdentity identity = SignerIdentity.ofEmail(emailAddress);
		if (signer != null)
		{
			identity.setTitle(signer.getTitle());
			identity.setFirstName(signer.getFirstName());
			identity.setLastName(signer.getLastName());
		}
		return identity;
	}

	@Override
	public boolean isExternSignerSession()
	{
		return true;
	}
}

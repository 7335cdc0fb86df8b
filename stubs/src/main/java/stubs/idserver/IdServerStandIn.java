/*
 * Stand-in for the ID server (the SecSign ID server, another program that is not rebuilt here): a
 * small HTTP server on localhost serving the SecPKI API calls of welroren.secpki.api.SecPKIApiIntern
 * (POST <url>/<operation>, the request and the answer as JSON; a refusal as an error status with
 * {"code": status, "body": message}). It keeps, in memory:
 *   - the SecSign IDs it knows (given at start, by addSecSignId, or stored by setUser), each with a
 *     user id, a profile, its certificates by type and the groups it is a member of;
 *   - auth sessions: started pending (1) for a SecSign ID it knows, accepted (3) or denied (4) by
 *     the user's phone, cancelled (6) by the portal, expired (2) when not answered in time;
 *   - soft sign units and requested e-mail confirmations.
 * The user's phone is the stand-in's own call accept(id) / deny(id), also served as
 * POST <base>/phone/<auth session id>/accept (or /deny) for a run with curl.
 * Its refusals: 4200 unknown SecSign ID, 4204 unknown auth session, 4205 unknown soft sign unit,
 * 4210 a request it cannot serve (unknown operation, unreadable request). Creating soft keys and
 * signing for the portal (a user's card at the real server) are not served (4210).
 * Run alone: IdServerStandIn <port> [<SecSign ID> ...] (API at http://localhost:<port>/secpki).
 */
package stubs.idserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secsignersigg.AddSoftSignUnitRequest;
import welroren.secsignersigg.AddSoftSignUnitResponse;
import welroren.secsignersigg.AuthSessionRequest;
import welroren.secsignersigg.AuthSessionResponse;
import welroren.secsignersigg.AuthSessionState;
import welroren.secsignersigg.AuthSessionStateRequest;
import welroren.secsignersigg.CancelAuthRequest;
import welroren.secsignersigg.CertificateOfUserRequest;
import welroren.secsignersigg.CertificateOfUserResponse;
import welroren.secsignersigg.EmailConfirmRequest;
import welroren.secsignersigg.GetUserIdRequest;
import welroren.secsignersigg.GetUserIdResponse;
import welroren.secsignersigg.GetUserResponse;
import welroren.secsignersigg.RemoveSoftSignUnitRequest;
import welroren.secsignersigg.RemoveSoftSignUnitResponse;
import welroren.secsignersigg.SecSignUser;
import welroren.secsignersigg.SetUserResponse;
import welroren.secsignersigg.SoftSignUnitsResponse;
import welroren.secsignersigg.UserGroupMembersResponse;
import welroren.secsignersigg.UserGroupRequest;
import welroren.secsignersigg.UserProfile;
import welroren.secsignersigg.UserRequest;
import welroren.secsignersigg.UserSearchRequest;
import welroren.secsignersigg.UserSearchResponse;
import welroren.secsignersigg.ValidateIdRequest;
import welroren.secsignersigg.ValidateIdResponse;
import welroren.user.bo.PersUsrIdSecSignId;

public class IdServerStandIn
{
	/** The seconds an auth session waits for the phone. */
	static final int TIMEOUT_SECONDS = 120;

	private static final Gson GSON = new Gson();

	/** A SecSign ID the stand-in knows. */
	private static final class User
	{
		final long userId;
		volatile SecSignUser profile = new SecSignUser();
		final Map<Integer, byte[]> certificates = new ConcurrentHashMap<>();
		final Set<String> groups = ConcurrentHashMap.newKeySet();

		User(long userId, String secSignId)
		{
			this.userId = userId;
			profile.setUserName(secSignId);
		}
	}

	/** An auth session. */
	private static final class Session
	{
		final String secSignId;
		final long started = System.currentTimeMillis();
		volatile int state = 1;

		Session(String secSignId)
		{
			this.secSignId = secSignId;
		}
	}

	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
	private final Map<Long, SoftSignUnit> units = new ConcurrentHashMap<>();
	private final List<String> confirmations = new ArrayList<>();
	private final AtomicLong ids = new AtomicLong(1000);
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	/**
	 * @param secSignIds the SecSign IDs it knows from the start
	 */
	public IdServerStandIn(String... secSignIds)
	{
		for (String id : secSignIds)
		{
			addSecSignId(id);
		}
	}

	public static void main(String[] args) throws IOException
	{
		IdServerStandIn standIn = new IdServerStandIn(java.util.Arrays.copyOfRange(args, 1, args.length));
		System.out.println("ID server stand-in: " + standIn.start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on the port of localhost (0: a free one); returns the URL of its API to give
	 * the client (setting secsignidportal.idserver.url).
	 */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/secpki/", this::serveApi);
		server.createContext("/phone/", this::servePhone);
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/secpki";
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The stand-in knows the SecSign ID from now on. */
	public void addSecSignId(String secSignId)
	{
		users.computeIfAbsent(secSignId.toLowerCase(Locale.ROOT), k -> new User(ids.incrementAndGet(), secSignId));
	}

	/** The SecSign ID is a member of the ID server's user group from now on. */
	public void addGroupMember(String groupName, String secSignId)
	{
		users.get(secSignId.toLowerCase(Locale.ROOT)).groups.add(groupName);
	}

	/** The user's phone accepts the pending auth session. */
	public void accept(long authSessionId)
	{
		answer(authSessionId, 3);
	}

	/** The user's phone denies the pending auth session. */
	public void deny(long authSessionId)
	{
		answer(authSessionId, 4);
	}

	/** The SecSign IDs whose e-mail confirmation was asked for, in order. */
	public synchronized List<String> getConfirmations()
	{
		return new ArrayList<>(confirmations);
	}

	private void answer(long authSessionId, int state)
	{
		Session session = sessions.get(authSessionId);
		if (session == null || state(session) != 1)
		{
			throw new IllegalStateException("No pending auth session " + authSessionId);
		}
		session.state = state;
	}

	/** The session's state; a pending one expires after the timeout. */
	private static int state(Session session)
	{
		if (session.state == 1 && System.currentTimeMillis() - session.started > TIMEOUT_SECONDS * 1000L)
		{
			session.state = 2;
		}
		return session.state;
	}

	private void servePhone(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		try
		{
			if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4 || !path[3].matches("accept|deny"))
			{
				reply(exchange, 404, new SecPKIResponse(4210, "POST /phone/<auth session id>/accept or /deny"));
				return;
			}
			long id = Long.parseLong(path[2]);
			if (path[3].equals("accept"))
			{
				accept(id);
			}
			else
			{
				deny(id);
			}
			reply(exchange, 200, new AuthSessionState(sessions.get(id).state, sessions.get(id).secSignId));
		}
		catch (NumberFormatException | IllegalStateException e)
		{
			reply(exchange, 404, new SecPKIResponse(4204, e.getMessage()));
		}
	}

	private void serveApi(HttpExchange exchange) throws IOException
	{
		String operation = exchange.getRequestURI().getPath().substring("/secpki/".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try
		{
			reply(exchange, 200, serve(operation, body));
		}
		catch (Refusal e)
		{
			reply(exchange, e.code == 4210 ? 400 : 404, new SecPKIResponse(e.code, e.getMessage()));
		}
		catch (JsonParseException e)
		{
			reply(exchange, 400, new SecPKIResponse(4210, "Unreadable request: " + e.getMessage()));
		}
	}

	private Object serve(String operation, String body) throws Refusal
	{
		switch (operation)
		{
			case "requestAuthSession":
			{
				AuthSessionRequest request = GSON.fromJson(body, AuthSessionRequest.class);
				User user = user(request.getSecSignId());
				long id = ids.incrementAndGet();
				sessions.put(id, new Session(user.profile.getUserName()));
				AuthSessionResponse response = new AuthSessionResponse();
				response.setSessionId(id);
				response.setTimeoutSeconds(TIMEOUT_SECONDS);
				byte[] key = new byte[16];
				random.nextBytes(key);
				response.setSessionKey(key);
				return response;
			}
			case "getAuthSessionState":
			{
				Session session = session(GSON.fromJson(body, AuthSessionStateRequest.class).getSessionId());
				return new AuthSessionState(state(session), session.secSignId);
			}
			case "cancelAuthSession":
			{
				Session session = session(GSON.fromJson(body, CancelAuthRequest.class).getSessionId());
				session.state = 6;
				return new SecPKIResponse();
			}
			case "validateSecSignID":
			{
				String id = GSON.fromJson(body, ValidateIdRequest.class).getSecSignId();
				ValidateIdResponse response = new ValidateIdResponse();
				response.setExists(id != null && users.containsKey(id.toLowerCase(Locale.ROOT)));
				return response;
			}
			case "getUser":
			{
				String[] names = GSON.fromJson(body, UserRequest.class).getSecSignIds();
				SecSignUser[] found = new SecSignUser[names == null ? 0 : names.length];
				for (int i = 0; i < found.length; i++)
				{
					User user = names[i] == null ? null : users.get(names[i].toLowerCase(Locale.ROOT));
					found[i] = user == null ? null : user.profile;
				}
				GetUserResponse response = new GetUserResponse();
				response.setUsers(found);
				return response;
			}
			case "getUserIdForSecSignId":
			{
				GetUserIdResponse response = new GetUserIdResponse();
				response.setUserId(user(GSON.fromJson(body, GetUserIdRequest.class).getSecSignId()).userId);
				return response;
			}
			case "setUser":
			{
				UserProfile request = GSON.fromJson(body, UserProfile.class);
				addSecSignId(request.getUserId());
				User user = user(request.getUserId());
				if (request.getProfile() != null)
				{
					request.getProfile().setUserName(user.profile.getUserName());
					user.profile = request.getProfile();
				}
				for (int type : request.getCertTypes() == null ? new int[0] : request.getCertTypes())
				{
					if (request.getCertificate() == null)
					{
						user.certificates.remove(type);
					}
					else
					{
						user.certificates.put(type, request.getCertificate());
					}
				}
				return new SetUserResponse();
			}
			case "searchUser":
				return search(GSON.fromJson(body, UserSearchRequest.class));
			case "getUserGroupMembers":
			{
				String group = GSON.fromJson(body, UserGroupRequest.class).getGroupName();
				List<PersUsrIdSecSignId> members = new ArrayList<>();
				for (User user : users.values())
				{
					if (user.groups.contains(group))
					{
						PersUsrIdSecSignId member = new PersUsrIdSecSignId();
						member.setSecSignId(user.profile.getUserName());
						members.add(member);
					}
				}
				UserGroupMembersResponse response = new UserGroupMembersResponse();
				response.setMembers(members.toArray(new PersUsrIdSecSignId[0]));
				return response;
			}
			case "sendEmailAddressConfirmation":
			{
				User user = user(GSON.fromJson(body, EmailConfirmRequest.class).getUserId());
				synchronized (this)
				{
					confirmations.add(user.profile.getUserName());
				}
				return new SecPKIResponse();
			}
			case "getCertificateOfUser":
				return certificates(GSON.fromJson(body, CertificateOfUserRequest.class));
			case "getSoftSignUnits":
			{
				SoftSignUnitsResponse response = new SoftSignUnitsResponse();
				response.setUnits(units.values().toArray(new SoftSignUnit[0]));
				return response;
			}
			case "addSoftSignUnit":
			{
				SoftSignUnit unit = GSON.fromJson(body, AddSoftSignUnitRequest.class).getSoftSignUnit();
				unit.setId(ids.incrementAndGet());
				units.put(unit.getId(), unit);
				AddSoftSignUnitResponse response = new AddSoftSignUnitResponse();
				response.setSoftSignUnitId(unit.getId());
				return response;
			}
			case "removeSoftSignUnit":
			{
				Long id = GSON.fromJson(body, RemoveSoftSignUnitRequest.class).getSoftSignUnitId();
				if (id == null || units.remove(id) == null)
				{
					throw new Refusal(4205, "No soft sign unit " + id);
				}
				return new RemoveSoftSignUnitResponse();
			}
			default:
				throw new Refusal(4210, "The ID server stand-in does not serve " + operation);
		}
	}

	/** The SecSign IDs whose name or profile values contain each keyword, from the offset on. */
	private UserSearchResponse search(UserSearchRequest request)
	{
		TreeMap<String, SecSignUser> found = new TreeMap<>();
		for (User user : users.values())
		{
			SecSignUser p = user.profile;
			String text = String.join("\n", String.valueOf(p.getUserName()), String.valueOf(p.getEmail()), String.valueOf(p.getFirstName()),
					String.valueOf(p.getLastName())).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String keyword : request.getKeywords() == null ? new String[0] : request.getKeywords())
			{
				all &= text.contains(keyword.toLowerCase(Locale.ROOT));
			}
			if (all)
			{
				SecSignUser name = new SecSignUser();
				name.setUserName(p.getUserName());
				found.put(p.getUserName(), Boolean.TRUE.equals(request.getIncludeProfile()) ? p : name);
			}
		}
		List<SecSignUser> page = new ArrayList<>(found.values());
		UserSearchResponse response = new UserSearchResponse();
		response.setUsers(page.subList((int) Math.min(Math.max(0, request.getOffset()), page.size()), page.size()).toArray(new SecSignUser[0]));
		return response;
	}

	/** The user's certificate of the type, with what it names. */
	private CertificateOfUserResponse certificates(CertificateOfUserRequest request) throws Refusal
	{
		byte[] encoded = user(request.getUserId()).certificates.get(request.getCertType());
		CertificateOfUserResponse response = new CertificateOfUserResponse();
		int count = encoded == null ? 0 : 1;
		response.setCount(count);
		response.setCertificates(new byte[count][]);
		response.setHashCertificates(new Long[count]);
		response.setCertificateTypeIds(new Long[count]);
		response.setIssuerCommonNames(new String[count]);
		response.setSerialNumbers(new String[count]);
		response.setSubjectCommonNames(new String[count]);
		response.setValidNotBefores(new Date[count]);
		response.setValidNotAfters(new Date[count]);
		if (count == 1)
		{
			try
			{
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(encoded);
				long hashValue = 0;
				for (int i = 0; i < 8; i++)
				{
					hashValue = hashValue << 8 | (hash[i] & 0xff);
				}
				response.getCertificates()[0] = encoded;
				response.getHashCertificates()[0] = hashValue;
				response.getCertificateTypeIds()[0] = (long) request.getCertType();
				response.getIssuerCommonNames()[0] = commonName(cert.getIssuerX500Principal().getName());
				response.getSerialNumbers()[0] = cert.getSerialNumber().toString();
				response.getSubjectCommonNames()[0] = commonName(cert.getSubjectX500Principal().getName());
				response.getValidNotBefores()[0] = cert.getNotBefore();
				response.getValidNotAfters()[0] = cert.getNotAfter();
			}
			catch (CertificateException | NoSuchAlgorithmException e)
			{
				throw new Refusal(4210, "The stored certificate cannot be read: " + e.getMessage());
			}
		}
		return response;
	}

	private static String commonName(String dn)
	{
		for (String part : dn.split(","))
		{
			if (part.trim().startsWith("CN="))
			{
				return part.trim().substring(3);
			}
		}
		return dn;
	}

	private User user(String secSignId) throws Refusal
	{
		User user = secSignId == null ? null : users.get(secSignId.toLowerCase(Locale.ROOT));
		if (user == null)
		{
			throw new Refusal(4200, "SecSign ID '" + secSignId + "' does not exist");
		}
		return user;
	}

	private Session session(long id) throws Refusal
	{
		Session session = sessions.get(id);
		if (session == null)
		{
			throw new Refusal(4204, "Auth session " + id + " does not exist");
		}
		return session;
	}

	private static void reply(HttpExchange exchange, int status, Object answer) throws IOException
	{
		byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** A refusal of a call, with the ID server's status. */
	private static final class Refusal extends Exception
	{
		private static final long serialVersionUID = 1L;

		final int code;

		Refusal(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}
}

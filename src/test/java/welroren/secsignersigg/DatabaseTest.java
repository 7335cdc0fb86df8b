package welroren.secsignersigg;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server on a new in-memory database and opens a request on the test's thread; a test
 * adds its rows and, where it calls the REST listener, starts it.
 */
abstract class DatabaseTest
{
	/**
	 * JUnit gives each test its own empty directory.
	 */
	@TempDir
	Path dataDirectory;

	RequestContext context;
	Connection connection;
	RestServer rest;

	@BeforeEach
	void startServer() throws Exception
	{
		connection = BeanTestServer.start(dataDirectory, settings());
		// Read after start, which opened the request on this thread.
		context = RequestContext.current();
	}

	/**
	 * @return the server's settings besides its data directory and database: none here
	 */
	Properties settings() throws Exception
	{
		return new Properties();
	}

	@AfterEach
	void closeRequest() throws Exception
	{
		// rest is null unless the test called startRest.
		if (rest != null)
		{
			rest.stop();
		}
		connection.close();
	}

	<T> T service(Class<T> c) throws Exception
	{
		return ServiceLocator.getInstance().getResolver().getService(c);
	}

	/**
	 * Runs the statements (the test's rows) and commits them.
	 */
	void rows(String... statements) throws Exception
	{
		try (Statement s = connection.createStatement())
		{
			for (String statement : statements)
			{
				s.execute(statement);
			}
		}
		// Commits so the rows can be seen outside this connection.
		connection.commit();
	}

	/**
	 * Runs the statement with the values for its parameters and commits it.
	 */
	void row(String statement, Object... values) throws Exception
	{
		try (PreparedStatement s = connection.prepareStatement(statement))
		{
			for (int i = 0; i < values.length; i++)
			{
				// JDBC parameters count from 1.
				s.setObject(i + 1, values[i]);
			}
			s.execute();
		}
		connection.commit();
	}

	/**
	 * Starts the REST listener on a free port with a session "s&lt;user&gt;" for each user of the org.
	 */
	void startRest(long orgId, long... users) throws Exception
	{
		// Port 0 lets the system pick a free port, which getPort reports.
		rest = RestServer.start(context, 0);
		for (long user : users)
		{
			// The session id "s" plus the user id is the cookie value that call and the tests
			// send.
			RestServer.addSession(new ApplicationSession("s" + user, orgId, user));
		}
	}

	/**
	 * Calls the REST listener in the session, with the JSON body (none for null).
	 */
	HttpResponse<String> call(String method, String path, String session, String json) throws Exception
	{
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + rest.getPort() + path))
			.header("Cookie", RestServer.SESSION_COOKIE + "=" + session)
			.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)).build(),
			HttpResponse.BodyHandlers.ofString());
	}
}

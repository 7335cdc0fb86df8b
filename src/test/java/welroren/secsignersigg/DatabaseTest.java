package welroren.secsignersigg;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server on a new in-memory database and opens a request on the test's thread.
 */
abstract class DatabaseTest
{
	@TempDir
	Path dataDirectory;

	RequestContext context;
	Connection connection;

	@BeforeEach
	void startServer() throws Exception
	{
		connection = BeanTestServer.start(dataDirectory);
		context = RequestContext.current();
	}

	@AfterEach
	void closeRequest() throws Exception
	{
		connection.close();
	}

	<T> T service(Class<T> c) throws Exception
	{
		return ServiceLocator.getInstance().getResolver().getService(c);
	}
}

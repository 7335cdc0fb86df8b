/*
 * Routes all server logging through one java.util.logging logger named "welroren", which has its
 * own console handler and a one-line format. The static initializer attaches the handler and sets
 * the level when the class loads. Every public method ends in write, which drops records below the
 * logger's level and passes the rest on with their throwable. The many error, warning, info and
 * detail names are aliases that map onto SEVERE, WARNING, INFO, FINE, FINER or FINEST.
 */
package welroren.secsignersigg;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * <p>The server's log: one static facade over java.util.logging (logger "welroren").
 *
 * <p>The level is read from the system property "welroren.log.level" (a java.util.logging
 * level name such as FINE or WARNING); INFO unless set.
 */
public final class Log
{
	private static final Logger LOGGER = Logger.getLogger("welroren");

	static
	{
		// Parent handlers are turned off so that a record is not printed a second time by the root
		// logger's default console handler.
		LOGGER.setUseParentHandlers(false);
		ConsoleHandler handler = new ConsoleHandler();
		// The handler lets every level through, so the logger level set by setLevel alone decides
		// what is printed.
		handler.setLevel(Level.ALL);
		handler.setFormatter(new Formatter()
		{
			@Override
			public String format(LogRecord r)
			{
				// Each record becomes one line: the time to milliseconds, the level name, the
				// thread name in brackets, then the message. A new SimpleDateFormat is made per
				// record, so no instance of that non-thread-safe class is shared.
				StringBuilder sb = new StringBuilder()
					.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(r.getMillis())))
					.append(' ').append(r.getLevel().getName())
					.append(" [").append(Thread.currentThread().getName()).append("] ")
					.append(r.getMessage()).append(System.lineSeparator());
				// A throwable's full stack trace follows the line.
				if (r.getThrown() != null)
				{
					StringWriter sw = new StringWriter();
					r.getThrown().printStackTrace(new PrintWriter(sw));
					sb.append(sw);
				}
				return sb.toString();
			}
		});
		LOGGER.addHandler(handler);
		// This runs after the handler is attached. An unparsable property value makes Level.parse
		// throw, and the class then fails to initialize.
		setLevel(System.getProperty("welroren.log.level", "INFO"));
	}

	private Log()
	{
	}

	/**
	 * Sets the level from a java.util.logging level name.
	 */
	public static void setLevel(String levelName)
	{
		// The name is trimmed and upper-cased first, so " fine " parses as FINE. Level.parse also
		// accepts numeric level values, and a null name throws here.
		LOGGER.setLevel(Level.parse(levelName.trim().toUpperCase()));
	}

	public static boolean isDebugEnabled()
	{
		// True when FINE passes the logger level, so debug and detail would print; verbose, fine
		// and trace need FINER or FINEST.
		return LOGGER.isLoggable(Level.FINE);
	}

	private static void write(Level level, String message, Throwable t)
	{
		if (!LOGGER.isLoggable(level))
		{
			return;
		}
		// Without a message, the throwable's toString is logged instead, for example
		// "java.io.IOException: reason" for error(t). With neither a message nor a throwable, the
		// text is the literal "null".
		String text = message != null ? message : (t != null ? String.valueOf(t) : "null");
		LOGGER.log(level, text, t);
	}

	// errors

	public static void error(String message)
	{
		write(Level.SEVERE, message, null);
	}

	public static void error(Throwable t)
	{
		write(Level.SEVERE, null, t);
	}

	public static void error(Throwable t, String message)
	{
		write(Level.SEVERE, message, t);
	}

	/**
	 * This and the following error-style names only forward to error, so all of them log at
	 * SEVERE.
	 */
	public static void logError(String message)
	{
		error(message);
	}

	public static void logError(Throwable t)
	{
		error(t);
	}

	public static void logError(Throwable t, String message)
	{
		error(t, message);
	}

	public static void exception(Throwable t)
	{
		error(t);
	}

	public static void exception(Throwable t, String message)
	{
		error(t, message);
	}

	public static void logException(Throwable t)
	{
		error(t);
	}

	public static void logException(Throwable t, String message)
	{
		error(t, message);
	}

	public static void failure(Throwable t, String message)
	{
		error(t, message);
	}

	public static void reportError(Throwable t, String message)
	{
		error(t, message);
	}

	public static void errorWithException(Throwable t, String message)
	{
		error(t, message);
	}

	// warnings

	public static void warn(String message)
	{
		write(Level.WARNING, message, null);
	}

	public static void warn(Throwable t, String message)
	{
		write(Level.WARNING, message, t);
	}

	public static void warning(String message)
	{
		warn(message);
	}

	public static void logWarning(String message)
	{
		warn(message);
	}

	// information

	public static void info(String message)
	{
		write(Level.INFO, message, null);
	}

	public static void logInfo(String message)
	{
		info(message);
	}

	public static void notice(String message)
	{
		info(message);
	}

	public static void log(String message)
	{
		info(message);
	}

	// details

	public static void debug(String message)
	{
		write(Level.FINE, message, null);
	}

	public static void detail(String message)
	{
		write(Level.FINE, message, null);
	}

	public static void verbose(String message)
	{
		write(Level.FINER, message, null);
	}

	/**
	 * Despite its name, fine logs at FINER, like verbose, so it is not printed at level FINE.
	 */
	public static void fine(String message)
	{
		write(Level.FINER, message, null);
	}

	public static void trace(String message)
	{
		// Printed only when the level is FINEST or ALL.
		write(Level.FINEST, message, null);
	}
}

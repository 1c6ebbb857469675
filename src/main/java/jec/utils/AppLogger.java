/*
 * Sets up log4j once, on first use, and hands out a shared logger to the rest of the program. The
 * first getLogger call builds the single instance. Its constructor leaves log4j alone if any
 * logger already has an appender. Otherwise it tries log4j.properties from the system class path,
 * and if that fails it falls back to an ERROR-level console setup on this class's logger. The
 * static configured flag records whether that fallback ran, and it decides which of the two static
 * loggers is returned.
 */
package jec.utils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;

public class AppLogger
{
	static Logger myLogger = Logger.getLogger(AppLogger.class.getName());

	final static Category _log = Category.getInstance(AppLogger.class);

	Appender myAppender;

	SimpleLayout myLayout;

	private static boolean initialized = false;

	private static boolean configured = false;

	private static AppLogger instance;

	private AppLogger()
	{
		// Short-circuit order matters: the properties file is read only when no appenders exist,
		// and the defaults are applied only when that read fails.
		if (!hasExistingAppenders() && !configureFromProperties())
			{
				configureDefaults();
			}
	}

	/**
	 * Returns true if the root logger or any logger known to LogManager has at least one appender;
	 * after a hit the loop keeps going, but the result can no longer change.
	 */
	private boolean hasExistingAppenders()
	{
		boolean ret = false;

		Enumeration rootAppenderEnumeration = Logger.getRoot().getAllAppenders();
		if (rootAppenderEnumeration.hasMoreElements())
			{
				ret = true;
			}

		Enumeration currentLoggers = LogManager.getCurrentLoggers();
		Logger logger;
		Enumeration appenders;
		while (currentLoggers.hasMoreElements())
			{
				logger = (Logger) currentLoggers.nextElement();
				appenders = logger.getAllAppenders();
				// dont need to iterate, just check if at least one exists
				if (appenders.hasMoreElements())
					{
						ret = true;
					}
			}
		return ret;

	}

	private static AppLogger getInstance()
	{
		if (!initialized)
			{
				instance = new AppLogger();
				initialized = true;

			}
		return instance;
	}

	/**
	 * The configured flag is read before getInstance runs. So the call that triggers the fallback
	 * setup still returns _log, and only later calls return myLogger.
	 */
	public static Category getLogger()
	{
		if (configured)
			{
				AppLogger.getInstance();
				return myLogger;
			}
		else
			{
				AppLogger.getInstance();
				return _log;
			}
	}

	private void configureDefaults()
	{
		System.out.println("********** AppLogger init Start log4j Programmatically conf not found *********");

		System.out.println("Log Level: ERROR");
		// The level is set on myLogger only, so debug and info calls through it are dropped under
		// this setup.
		myLogger.setLevel(Level.ERROR);

		System.out.println("Layout: Simple");
		myLayout = new SimpleLayout();

		System.out.println("Creating ConsoleAppender");
		myAppender = new ConsoleAppender(myLayout);

		myLogger.addAppender(myAppender);

		configured = true;
		System.out.println("********** AppLogger init Finish *********");
	}

	/**
	 * @return true on success
	 */
	private boolean configureFromProperties()
	{

		boolean suc = true; // ok if not exception thrown

		Properties p = new Properties();

		try
		{
			// If the resource is missing the stream is null, Properties.load throws
			// NullPointerException, and the catch below turns that into false so the defaults are
			// used.
			try (InputStream in = ClassLoader.getSystemResourceAsStream("log4j.properties"))
			{
				p.load(in);
			}

			PropertyConfigurator.configure(p);

			_log.info("Logging initialized.");

		}
		catch (Exception e1)
		{
			suc = false;
		}
		return suc;

	}

	/**
	 * Sends one debug and one info message through the facade; which of them appear depends on the
	 * setup chosen on the first call.
	 */
	public static void main(String[] args)
	{

		AppLogger.getLogger().debug("this is debug test, we should not see this!!!");
		AppLogger.getLogger().info("this is info test, we should see this!!!");

	}

}

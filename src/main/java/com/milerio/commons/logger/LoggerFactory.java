package com.milerio.commons.logger;

import app.log.Logger2;

import com.milerio.android.logger.AndroidLoggerFactory;

/**
 * Factory for {@link Logger2} instances, which picks a provider for the current platform.
 */
public class LoggerFactory {

	/**
	 * A provider that knows how to return some kind of {@link Logger2} on different platforms
	 */
	public interface LoggerProvider {

		/**
		 * Return a logger with the given target name
		 * 
		 * @param name
		 *            the target name of the logger
		 * @return a {@link Logger2} instance
		 */
		public Logger2 getLogger(String name);
	}

	/**
	 * Created when the class is initialised, so provider selection runs only once per class
	 * loader.
	 */
	public static final LoggerFactory instance = new LoggerFactory();

	public LoggerProvider provider;



	/**
	 * Constructor, selects the provider for the current platform
	 */
	public LoggerFactory() {

		// Firstly try to check if the android.util.Log is given, then we're running on Android, so
		// the logger for Android is needed
		final String providerClass = loadClassOrNull("android.util.Log") != null ? "com.milerio.android.logger.AndroidLoggerFactory"
				: "com.milerio.jse.logger.JSELoggerFactory";

		provider = createProvider(providerClass);

		// Ensure we have a provider
		if (provider == null) {
			// After this the provider is never null, so the static getLogger can always call it.
			provider = new SimpleLogger();
		}
	}



	/**
	 * Return a {@link Logger2} instance from the given name
	 * 
	 * @param name
	 *            the name of the Logger to obtain
	 * @return a logger
	 */
	public static Logger2 getLogger(String name) {
		// Every call goes to the provider chosen in the constructor.
		return instance.provider.getLogger(name);
	}



	/**
	 * Create the provider by loading and instantiating the factory class with the given name.
	 * 
	 * @param name
	 *            the full qualifying name of the factory
	 * @return a {@link LoggerProvider} instance or <code>null</code> if this factory can't be loaded
	 */
	public final LoggerProvider createProvider(String name) {
		try {
			// A missing class fails here with an exception or Error, which the
			// Throwable catch below absorbs.
			final Class<?> klass = Class.forName(name);
			// This needs an accessible no-argument constructor. A class that is not a
			// LoggerProvider throws ClassCastException, which is also caught.
			return (LoggerProvider) klass.newInstance();
		} catch (Throwable t) {
			// The factory cannot be loaded!
			t.printStackTrace();
		}
		return null;
	}



	/**
	 * Helper method to load a Class by name and return <code>null</code> if an exception occurred while loading the
	 * class
	 * 
	 * @param logName
	 *            the fully qualified name of class
	 * @return the Class, <code>null</code> if Exception occurred
	 */
	public final Class<?> loadClassOrNull(String logName) {
		try {
			// Catching Throwable also covers NoClassDefFoundError and initialiser failures, not
			// just ClassNotFoundException.
			return Class.forName(logName);
		} catch (Throwable t) {
			return null;
		}
	}

}

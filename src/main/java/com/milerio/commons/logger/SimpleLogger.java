/*
 * Writes log lines to standard output as a fallback provider: LoggerFactory installs it when no
 * platform provider can be created, and getLogger hands back this same instance for any name. Each
 * level method routes to printMessage, which prefixes a short level label, formats the text and
 * appends any stack trace.
 */
package com.milerio.commons.logger;

import app.log.Logger2;

import java.io.PrintStream;

/**
 * The simple always available Logger, which is only used if there is no real logger available.
 */
public class SimpleLogger implements Logger2, LoggerFactory.LoggerProvider {

	/**
	 * Captured when the instance is built, so a later System.setOut does not redirect this logger.
	 */
	public final PrintStream out = System.out;



	@Override
	public boolean isEnabled() {
		return true;
	}



	@Override
	public boolean isDebugEnabled() {
		return true;
	}



	@Override
	public void setLevel(short level) {
	}



	@Override
	public void logThrowable(String message, Throwable t, Object... params) {
		printMessage(message, t, "WRN", params);
	}



	public void logInfo(String message, Throwable t, Object... params) {
		printMessage(message, t, "INF", params);
	}



	@Override
	public void warnThrowable(String message, Throwable t, Object... params) {
		printMessage(message, t, "ERR", params);
	}



	@Override
	public void errorThrowable(String message, Throwable t, Object... params) {
		printMessage(message, t, "FAT", params);
	}



	@Override
	public void fatalThrowable(String message, Throwable t, Object... params) {
		printMessage(message, t, "DBG", params);
	}



	/**
	 * String.format runs only when params is non-empty, so a message containing a percent sign and
	 * no params prints unchanged. Example: ("%d items", null, "INF", 3) prints "INF> 3 items".
	 */
	public final void printMessage(String message, Throwable t, String level, Object... params) {
		String text = message;

		if (params != null && params.length != 0) {
			text = String.format(message, params);
		}

		out.println(level + "> " + text);

		if (t != null) {
			t.printStackTrace(out);
		}
	}



	@Override
	public void verbose(String template, Object... params) {
		errorThrowable(template, null, params);
	}



	@Override
	public void debug(String template, Object... params) {
	}



	@Override
	public void warning(String template, Object... params) {
		logThrowable(template, null, params);
	}



	@Override
	public void error(String template, Object... params) {
		warnThrowable(template, null, params);
	}



	@Override
	public void info(String template, Object... params) {
	}



	@Override
	public void trace(String template, Object... params) {
		logInfo(template, null, params);
	}



	@Override
	public Logger2 getLogger(String name) {
		return this;
	}

}

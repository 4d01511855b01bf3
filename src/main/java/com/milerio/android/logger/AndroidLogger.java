/*
 * Sends Logger2 calls to android.util.Log under a fixed tag. Each call is gated by the level
 * stored in the shared factory, and a lower level lets more calls through. For example, at level 3
 * debug and trace are dropped, while warning, error and errorThrowable are written.
 */
package com.milerio.android.logger;

import android.util.Log;

import app.log.Logger2;

public class AndroidLogger implements Logger2
{
	public final AndroidLoggerFactory factory;

	public final String tag;

	public AndroidLogger(AndroidLoggerFactory loggerFactory, String tag)
	{
		this.tag = tag;
		this.factory = loggerFactory;
	}

	@Override
	public boolean isEnabled()
	{
		// isEnabled uses the same limit as debug (1), so it gives true at levels 0 and 1.
		return factory.level <= 1;
	}

	@Override
	public boolean isDebugEnabled()
	{
		return factory.level <= 2;
	}

	@Override
	public void logThrowable(String format, Throwable t, Object... args)
	{
		if (factory.level <= 3)
		{
			// The message is formatted only when there are arguments, so a message with a literal
			// percent sign and no arguments is logged unchanged.
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.w(tag, format, t);
		}
	}

	@Override
	public void setLevel(short level)
	{
		// The level lives in the factory, so this changes the level for every logger that factory
		// created.
		factory.level = level;
	}

	@Override
	public void debug(String format, Object... args)
	{
		if (factory.level <= 1)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.d(tag, format);
		}
	}

	@Override
	public void warnThrowable(String format, Throwable t, Object... args)
	{
		// Despite its name, this is written at error priority and passes up to level 4.
		if (factory.level <= 4)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.e(tag, format, t);
		}
	}

	@Override
	public void errorThrowable(String format, Throwable t, Object... args)
	{
		if (factory.level <= 5)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.e(tag, format, t);
		}
	}

	@Override
	public void info(String format, Object... args)
	{
		// The most restricted call: it is written only at level 0, and at verbose priority.
		if (factory.level <= 0)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.v(tag, format);
		}
	}

	@Override
	public void warning(String format, Object... args)
	{
		if (factory.level <= 3)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.w(tag, format);
		}
	}

	@Override
	public void verbose(String format, Object... args)
	{
		// Passes up to level 5 and is written at error priority.
		if (factory.level <= 5)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.e(tag, format);
		}
	}

	@Override
	public void fatalThrowable(String format, Throwable t, Object... args)
	{
		// Passes only at levels 0 and 1 and is written at debug priority.
		if (factory.level <= 1)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.d(tag, format, t);
		}
	}

	@Override
	public void trace(String format, Object... args)
	{
		if (factory.level <= 2)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.i(tag, format);
		}
	}

	@Override
	public void error(String format, Object... args)
	{
		if (factory.level <= 4)
		{
			if (args.length != 0)
			{
				format = String.format(format, args);
			}
			Log.e(tag, format);
		}
	}
}

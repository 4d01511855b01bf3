/*
 * Creates AndroidLoggers that all read this factory's level; level 0 lets every call through.
 */
package com.milerio.android.logger;

import com.milerio.commons.logger.LoggerFactory;

import app.log.Logger2;

public class AndroidLoggerFactory implements LoggerFactory.LoggerProvider
{
	public short level = 0;

	@Override
	public Logger2 getLogger(String name)
	{
		return new AndroidLogger(this, name);
	}
}

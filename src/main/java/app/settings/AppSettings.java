package app.settings;

import com.milerio.android.TApplication;

/**
 * The application's identity as the dialogs and the licence requests name it, read once at start.
 */
public class AppSettings
{
	/** Timeout of the licence server requests, in milliseconds */
	public static final int TIMEOUT = 30000;

	public static AppSettings instance;

	public final String name;
	public final String url;

	public AppSettings(TApplication application)
	{
		name = application.getDefaultAppName();
		url = application.getCustomSettingsUrl();
	}

	public static AppSettings create(TApplication application)
	{
		instance = new AppSettings(application);
		return instance;
	}

	public static AppSettings getInstance()
	{
		return instance;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public int getTimeout()
	{
		return TIMEOUT;
	}
}

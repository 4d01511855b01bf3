package platform;

import android.content.Context;

/**
 * What the runtime is started with: the application context.
 */
public class AppRuntimeConfig
{
	public final Context context;

	public AppRuntimeConfig(Context context)
	{
		this.context = context.getApplicationContext();
	}
}

package net;

/**
 * The request that an HTTP data source sends, made by its builder.
 */
public class SocketConfig
{
	public static class SocketConfigBuilder
	{
		public SocketConfig build()
		{
			return new SocketConfig();
		}
	}
}

/*
 * Groups an SSL on/off flag with keystore details and turns them into a KeyStoreConfig. Setters
 * turn null strings into empty ones, so every string field is non-null after construction. Only
 * the secure flag is stored and read back, plus the keystore flag and file when useKeystore is
 * set. Type, password and alias keep the values set in code, yet matches compares all six fields.
 */
package app.datasource;

import static app.compat2.Strings.equalsNullSafe;

import app.compat2.SslContexts.KeyStoreConfig;
import core.SettingsStore;

public class SslSettings
{
	public boolean secure;
	public boolean keystoreEnabled;
	public String keystoreType;
	public String keystoreFile;
	public String keystorePassword;
	public String keyAlias;

	public SslSettings()
	{
		setSecure(defaultSecure());
		setKeystoreEnabled(defaultKeystoreEnabled());
		setKeystoreType(defaultKeystoreType());
		setKeystoreFile(defaultKeystoreFile());
		setKeystorePassword(defaultKeystorePassword());
		setKeyAlias(defaultKeyAlias());
	}

	/**
	 * Copies each field through the setters; a null other throws a NullPointerException.
	 */
	public SslSettings(final SslSettings other)
	{
		setSecure(other.secure);
		setKeystoreEnabled(other.keystoreEnabled);
		setKeystoreType(other.keystoreType);
		setKeystoreFile(other.keystoreFile);
		setKeystorePassword(other.keystorePassword);
		setKeyAlias(other.keyAlias);
	}

	public void readFrom(SettingsStore settings, boolean useKeystore, SslSettings defaults)
	{
		// Missing keys fall back to this class's own default methods.
		secure = settings.getBoolean("SSL_ENABLED", defaultSecure());
		// With useKeystore false, keystoreEnabled and keystoreFile keep their current values.
		if (useKeystore)
		{
			keystoreEnabled = settings.getBoolean("SSL_KEYSTORE_ENABLED", defaultKeystoreEnabled());
			keystoreFile = settings.getString("SSL_KEYSTORE_FILE", defaultKeystoreFile());
		}
	}

	public void writeTo(SettingsStore settings, boolean useKeystore)
	{
		settings.putBoolean("SSL_ENABLED", secure);
		if (useKeystore)
		{
			settings.putBoolean("SSL_KEYSTORE_ENABLED", keystoreEnabled);
			settings.putString("SSL_KEYSTORE_FILE", keystoreFile);
		}
	}

	/**
	 * These defaults are final, so a subclass cannot change the values the constructor starts
	 * from.
	 */
	public final boolean defaultKeystoreEnabled()
	{
		return false;
	}

	public final String defaultKeystoreType()
	{
		return "BKS";
	}

	public final String defaultKeyAlias()
	{
		return "";
	}

	public final String defaultKeystorePassword()
	{
		return "mysecret";
	}

	public final String defaultKeystoreFile()
	{
		return "/sdcard/download/keystore.bks";
	}

	public final boolean defaultSecure()
	{
		return false;
	}

	public boolean isSecure()
	{
		return secure;
	}

	public void setSecure(boolean enabled)
	{
		this.secure = enabled;
	}

	public boolean isKeystoreEnabled()
	{
		return keystoreEnabled;
	}

	public void setKeystoreEnabled(boolean keystoreEnabled)
	{
		this.keystoreEnabled = keystoreEnabled;
	}

	public String getKeystoreType()
	{
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType)
	{
		this.keystoreType = (keystoreType == null) ? "" : keystoreType;
	}

	public String getKeystoreFile()
	{
		return keystoreFile;
	}

	public void setKeystoreFile(String keystoreFile)
	{
		this.keystoreFile = (keystoreFile == null) ? "" : keystoreFile;
	}

	public String getKeystorePassword()
	{
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword)
	{
		this.keystorePassword = (keystorePassword == null) ? "" : keystorePassword;
	}

	public String getKeyAlias()
	{
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias)
	{
		this.keyAlias = (keyAlias == null) ? "" : keyAlias;
	}

	/**
	 * o must be non-null; the string fields are compared null-safely.
	 */
	public boolean matches(SslSettings o)
	{
		return secure == o.secure
		       && keystoreEnabled == o.keystoreEnabled
		       && equalsNullSafe(keystoreType, o.keystoreType)
		       && equalsNullSafe(keystoreFile, o.keystoreFile)
		       && equalsNullSafe(keystorePassword, o.keystorePassword)
		       && equalsNullSafe(keyAlias, o.keyAlias);
	}

	public KeyStoreConfig toConfig()
	{
		// The argument order is type, file, password, alias.
		return new KeyStoreConfig(getKeystoreType(), getKeystoreFile(), getKeystorePassword(), getKeyAlias());
	}
}

package validator;

/**
 * The licence of a package without a licence source, such as the demo package: it has no value
 * and no expiration, so it stays missing.
 */
public class SimpleValidator implements Validator<String>
{
	public final int type;
	public long expiration = -1L;

	public SimpleValidator(int type)
	{
		this.type = type;
	}

	@Override
	public String get()
	{
		return null;
	}

	@Override
	public void set(String value)
	{
	}

	@Override
	public int getType()
	{
		return type;
	}

	@Override
	public long getExpiration()
	{
		return expiration;
	}

	@Override
	public boolean validate(Callback callback)
	{
		expiration = -2L;
		callback.onResult(this, "No license for this package", null);
		return true;
	}

	@Override
	public void release()
	{
	}
}

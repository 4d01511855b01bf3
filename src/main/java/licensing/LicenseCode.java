package licensing;

/**
 * A licence type code with the expiration that a licence of that type starts from.
 */
public class LicenseCode
{
	public final int type;
	public final long expiration;

	public LicenseCode(int type, long expiration)
	{
		this.type = type;
		this.expiration = expiration;
	}
}

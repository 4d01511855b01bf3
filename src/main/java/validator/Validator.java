package validator;

/**
 * A licence value of one licence type: its raw value, its expiration (negative while missing or
 * not validated) and its validation, which reports to a callback once it ends.
 */
public interface Validator<T>
{
	T get();

	void set(T value);

	/** @return the licence type code, for example 66 for a purchase or 68 for the demo */
	int getType();

	/** @return the expiration in milliseconds; -1 when not validated yet, other negatives when missing */
	long getExpiration();

	/**
	 * Starts the validation.
	 *
	 * @return true if the callback has been or will be notified
	 */
	boolean validate(Callback callback);

	void release();

	/** Notified with the validated licence, a message and the cause of a failure */
	interface Callback
	{
		void onResult(Validator<?> source, String message, Throwable cause);
	}
}

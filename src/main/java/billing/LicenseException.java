package billing;

public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
	
	/**
	 * Builds a message for the Exception.
	 * <p>
	 * If this Exception was generated from another Exception, its message will
	 * be displayed as a new line of the result message.
	 * 
	 * @return	A <code>String</code> with the Exception Message and the
	 * 			Exception cause message.
	 */ 
	@Override
	public String getMessage() {
		Throwable t = this.getCause();
		String message = super.getMessage();
		if (t != null) {
			// The cause's message follows a blank line. A null message on either side shows up as
			// the text "null".
			message += "\n\n" + t.getMessage();
		}
		return message;
	}

}

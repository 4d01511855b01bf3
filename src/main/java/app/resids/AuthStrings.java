/*
 * Three fixed integer ids, kept as compile-time constants for direct use.
 */
package app.resids;

public final class AuthStrings
  {
    public static final int OAUTH_MESSAGE = 2131820601;
    public static final int OAUTH_TITLE = 2131820602;
    public static final int UNKNOWN_ERROR = 2131820603;
  }

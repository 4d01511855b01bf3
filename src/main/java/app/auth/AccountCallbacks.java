package app.auth;

/** Anything using account features must implement these. */
public interface AccountCallbacks {

    /**
     * Scope for the given activity.
     *
     * @return scope.
     */
    String getScope();

    /**
     * Shows info to user.
     *
     * @param message
     *           Message to show user.
     */
    void showMessage(final String message);

    /**
     * Shows error to user.
     *
     * @param message
     *           Message to show user.
     */
    void showError(final String message);

    /**
     * Retrieves the account identified by parent.
     *
     * @return current account name.
     */
    String getAccountName();

    /**
     * Changes the account identified by parent.
     *
     * @param name
     *            New account name.
     */
    void setAccountName(final String name);
}

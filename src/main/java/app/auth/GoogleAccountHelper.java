package app.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Patterns;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import app.resids.AuthStrings;

/** Helper for Google accounts/tokens. */
public class GoogleAccountHelper {

    /**
     * Reports an error.
     * 
     * @param activity
     *            Activity reporting error.
     * @param e
     *            {@code Exception} to report.
     */
    public static void reportError(final Activity activity, final Exception e) {
        showErrorOnUiThread(activity, e);
    }

    /**
     * Shows a message to the user.
     * 
     * @param activity
     *            Activity to show the message.
     * @param text
     *            Text to show.
     */
    public static void showMessage(final Activity activity, final String text) {
        showMessageOnUiThread(activity, text);
    }

    /**
     * Choose a Google account from a list.
     * 
     * @param activity
     *            Activity to launch account selector.
     */
    public static void chooseAccount(final Activity activity) {
        // Both this method and startTokenTask call prepare first, so any setup added there runs
        // before the picker or the token task starts.
        GoogleAccountHelper.prepare(activity);

        // The activity must implement AccountCallbacks, or this cast throws ClassCastException.
        // Every callback in this class relies on the same cast.
        final AccountCallbacks callbacks = (AccountCallbacks) activity;
        // The current name preselects that account in the picker, and only accounts of type
        // "com.google" are offered. The picker result comes back through onActivityResult with
        // request code 1000. With no current name nothing is preselected.
        final String currentName = callbacks.getAccountName();
        final Account current = currentName == null || currentName.isEmpty() ? null : new Account(currentName, "com.google");

        // CHECKSTYLE IGNORE check FOR NEXT 1 LINE
        final Intent intent = AccountPicker.newChooseAccountIntent(current, null, new String[] {"com.google"}, true, null, null, null, null);

        // request code 1000: account picker
        activity.startActivityForResult(intent, 1000);
    }

    /**
     * Reads the first email address from accounts list.
     *
     * @param context
     *            Context to access accounts.
     * @return first email address in accounts list, or {@code null} if no matching account exists.
     */
    public static String findGoogleAccountName(final Context context) {
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        String accountName = null;

        final AccountManager manager = AccountManager.get(context);
        final Account[] accounts = manager.getAccountsByType("com.google");

        // Only the first account whose name matches the email pattern is kept; later matches are
        // ignored. Returns null when there are no Google accounts or none of them matches.
        for (final Account account : accounts) {
            if (accountName == null) {
                if (emailPattern.matcher(account.name).matches()) {
                    accountName = account.name;
                }
            }
        }
        return accountName;
    }

    /**
     * Processes result from other Google activities.
     * 
     * @param activity
     *            Activity that opened Google activity to return result.
     * @param requestCode
     *            Request code passed when the Google activity started.
     * @param resultCode
     *            Result code from Google activity.
     * @param data
     *            Data stored in {@code Intent} from Google activity.
     */
    public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // Request code 1000 is the account picker. 1002 is the code showErrorOnUiThread uses for
        // both the Play services dialog and the recoverable-auth activity.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                final AccountCallbacks callbacks = (AccountCallbacks) activity;

                final String currentName = callbacks.getAccountName();
                // The picked name is read from the KEY_ACCOUNT_NAME extra of the returned Intent.
                final String newName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                // setAccountName is called only when the picked name differs from the current one,
                // so picking the same account again triggers nothing.
                if (currentName == null || currentName.compareTo(newName) != 0) {
                    callbacks.setAccountName(newName);
                }
            }
        } else if (requestCode == 1001 || requestCode == 1002) {
            // A recovery screen that returns no Intent is reported as an unknown error, whatever
            // its result code.
            if (data == null) {
                ((AccountCallbacks) activity).showError(activity.getString(AuthStrings.UNKNOWN_ERROR, "Unknown error."));
            } else {
                if (resultCode == Activity.RESULT_OK) {
                    // After the user fixes the problem, the token fetch restarts from scratch. If
                    // it fails again in a recoverable way, the flow loops back through request
                    // code 1002. RESULT_CANCELED is ignored without any message.
                    startTokenTask(activity);
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    ((AccountCallbacks) activity).showError(activity.getString(AuthStrings.UNKNOWN_ERROR, "Unknown error."));
                }
            }
        }
    }

    /**
     * Starts an asynchronous task to get an authentication token for an account.
     * Result will be shown with "showMessage()" on success (token).
     *
     * @param activity
     *            Activity using this task. It will be passed to {@code AsyncTask} and
     *            will implement callback to show messages and errors.
     * @return task to get an authentication token for the current account.
     */
    public static AsyncTask<?, ?, ?> startTokenTask(final Activity activity) {
        GoogleAccountHelper.prepare(activity);
        // TokenTask is an inner class, so each call creates a new enclosing helper instance to own
        // the task.
        return new GoogleAccountHelper().executeTokenTask(activity);
    }

    /**
     * Passes an exception to activity to be shown as error, on main (UI) thread.
     *
     * @param activity
     *            Activity using this task. It will be passed to {@code AsyncTask} and
     *            will implement callback to show messages and errors.
     * @param exception
     *            Exception to pass to activity.
     */
    public static void showErrorOnUiThread(final Activity activity, final Exception exception) {
        // Errors are reported from doInBackground on a worker thread. Showing a dialog or starting
        // an activity has to happen on the UI thread, hence the hop.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only the two recoverable exception types lead the user to a fix. Everything else
                // is shown with its message passed as the format argument of the unknown-error
                // string.
                if (exception instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    final GooglePlayServicesAvailabilityException e = (GooglePlayServicesAvailabilityException) exception;
                    final int statusCode = e.getConnectionStatusCode();

                    // Whatever the user does in this dialog comes back to onActivityResult with
                    // request code 1002.
                    final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, 1002);
                    dialog.show();
                } else if (exception instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    final Intent intent = ((UserRecoverableAuthException) exception).getIntent();
                    activity.startActivityForResult(intent, 1002);
                } else {
                    ((AccountCallbacks) activity).showError(activity.getString(AuthStrings.UNKNOWN_ERROR, exception.getMessage()));
                }
            }
        });
    }

    /**
     * Shows a message to activity, on main (UI) thread.
     *
     * @param activity
     *            Activity using this task. It will be passed to {@code AsyncTask} and
     *            will implement callback to show messages and errors.
     * @param message
     *            Message to show.
     */
    public static void showMessageOnUiThread(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((AccountCallbacks) activity).showMessage(message);
            }
        });
    }

    /**
     * Hook to prepare before starting the {@code AsyncTask} on the given activity.
     *
     * @param activity
     *            Activity using the {@code AsyncTask}.
     */
    public static void prepare(final Activity activity) {
    }

    /**
     * Executes the {@code AsyncTask} for given activity.
     *
     * @param activity
     *            Activity using the {@code AsyncTask}. It will be passed to {@code AsyncTask} and
     *            will implement callback to show messages and errors.
     * @return opened {@code AsyncTask}.
     */
    public final AsyncTask<?, ?, ?> executeTokenTask(final Activity activity) {
        // Each TokenTask instance can be executed only once, so every token request builds a new
        // one.
        return new TokenTask(activity).execute();
    }

    /**
     * Retrieve authentication token for a Google account, in the background.
     */
    public class TokenTask extends AsyncTask<String, String, String> {

        /**
         * {@code ProgressDialog} to show task execution.
         */
        public ProgressDialog progressDialog;

        /**
         * Activity using the {@code AsyncTask}.
         * It provides "this" context, parameters and allows user feedback.
         */
        public Activity activity;

        /**
         * Creates a new instance of {@code TokenTask}.
         * 
         * @param activity
         *            Activity using this task.
         */
        public TokenTask(final Activity activity) {
            this.activity = activity;
        }

        @Override
        public String doInBackground(final String... params) {
            String token = null;

            // A task cancelled before it starts returns a null token without reading the callbacks
            // or contacting the account service.
            if (!isCancelled()) {
                final AccountCallbacks callbacks = (AccountCallbacks) activity;
                final String accountName = callbacks.getAccountName();
                final String scope = callbacks.getScope();

                try {
                    final Account account = new Account(accountName, "com.google");
                    // getToken blocks on network and account-service work, which is why it runs
                    // only inside doInBackground.
                    token = GoogleAuthUtil.getToken(activity.getApplicationContext(), account, scope);
                } catch (final UserRecoverableAuthException e) {
                    if (!isCancelled()) {
                        // Errors are reported only while the task is still live, so a cancelled
                        // task shows no dialogs. The token stays null in every catch branch.
                        reportError(activity, e);
                    }
                } catch (final GoogleAuthException e) {
                    // GoogleAuthException - Some other type of unrecoverable error occurred.
                    if (!isCancelled()) {
                        reportError(activity, e);
                    }
                } catch (final IOException e) {
                    // IOException - The call failed due to an I/O problem
                    // (for example, a network or storage problem).
                    if (!isCancelled()) {
                        reportError(activity, e);
                    }
                }
            }
            return token;
        }

        @Override
        public void onPostExecute(final String token) {
            super.onPostExecute(token);
            // progressDialog is set in onPreExecute, which AsyncTask runs on the UI thread before
            // doInBackground, so it is not null here.
            progressDialog.dismiss();

            // A null or empty token means failure, which was already reported from the background.
            // The token is shown only on success.
            if (token != null && !token.isEmpty()) {
                if (!isCancelled()) {
                    showMessage(activity, token);
                }
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog appears before any background work begins and stays up until
            // onPostExecute or onCancelled.
            progressDialog = ProgressDialog.show(activity, activity.getString(AuthStrings.OAUTH_TITLE), activity.getString(AuthStrings.OAUTH_MESSAGE));
        }
    }
}

/*
 * Shows generic alert dialogs, each picked by a request code. Each static method creates an
 * instance, sets message or messageId if needed, and passes the code to showFromFragment or
 * showFromActivity. createDialog later builds the AlertDialog for that code. onClick maps the
 * pressed button to a result code and value, which it hands to dispatchResult. message and
 * messageId are written to the bundle in onSaveInstanceState and read back at the top of
 * createDialog, so both survive recreation of the fragment.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.fragment.BaseDialogFragment;

import app.ids.StringIds;

/** Easy dialogs for generic messages. */
public class MessageDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    /** Message for dialog. */
    public String message;

    /** Id passed back with the dialog result. */
    public Long messageId;

    /**
     * Shows an accept/cancel dialog with a status message.
     * 
     * @param fragment
     *            Fragment to show dialog.
     * @param items
     *            Item count to format status message.
     */
    public static void showCountDialog(final Fragment fragment, final int items) {
        final Activity current = fragment.getActivity();
        // The resource id depends on whether the application has loaded and how large it is, so
        // the same count can give different wording.
        final int stringId = getStatusMessageRes(current);

        final MessageDialogFragment dialog = new MessageDialogFragment();
        // The item count is passed as the format argument of the chosen string resource;
        // confirming with OK sends result 50 with no value.
        dialog.message = current.getString(stringId, items);
        dialog.showFromFragment(fragment, 30);
    }

    /**
     * Shows a deletion confirmation dialog for the given id.
     * 
     * @param fragment
     *            Fragment to show dialog.
     * @param messageId
     *            Id passed back on confirmation.
     */
    public static void showDeleteDialog(final Fragment fragment, final long messageId) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // Boxed into the Long field; a positive click on dialog 70 sends it back with result 71.
        dialog.messageId = messageId;
        dialog.showFromFragment(fragment, 70);
    }

    /**
     * Shows a confirmation dialog for the given id.
     * 
     * @param activity
     *            Activity to show dialog.
     * @param messageId
     *            Id passed back on confirmation.
     */
    public static void showDialogForId(final FragmentActivity activity, final long messageId) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // Dialog 20 sends this id back with result 16 only when the confirm button is pressed.
        dialog.messageId = messageId;
        dialog.showFromActivity(activity, 20);
    }

    /**
     * Shows a simple accept/cancel dialog.
     * 
     * @param fragment
     *            Fragment to show dialog.
     */
    public static void showSimpleDialog(final Fragment fragment) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // No message is set because dialog 60 takes its text from a fixed string resource;
        // confirming sends result 18.
        dialog.showFromFragment(fragment, 60);
    }

    /**
     * Shows a dialog with yes/no/cancel options for the given message.
     * 
     * @param activity
     *            Activity to show dialog.
     * @param message
     *            Message to show.
     */
    public static void showMessageDialog(final FragmentActivity activity, final String message) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // Yes and No send result 54 with true or false. Cancel has no listener, so it only closes
        // the dialog.
        dialog.message = message;
        dialog.showFromActivity(activity, 40);
    }

    /**
     * Shows a confirmation dialog with yes/no/cancel options.
     * 
     * @param activity
     *            Activity to show dialog.
     */
    public static void showPromptDialog(final FragmentActivity activity) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // Dialog 90 sends result 52 with true for Yes and false for No.
        dialog.showFromActivity(activity, 90);
    }

    /**
     * Shows a confirmation dialog with two options (alternate prompt).
     *
     * @param activity
     *            Activity to show dialog.
     */
    public static void showAlternateDialog(final FragmentActivity activity) {
        final MessageDialogFragment dialog = new MessageDialogFragment();
        // Both buttons of dialog 100 send result 53, with true only for the positive one.
        dialog.showFromActivity(activity, 100);
    }

    /**
     * Shows a warning dialog, if the application uses the default flavor.
     * 
     * @param activity
     *            Activity to show dialog.
     * @param checkSize
     *            Flag to skip the warning when the default size has items.
     * @return {@code true} if shown dialog, {@code false} otherwise.
     */
    public static boolean showWarningDialog(final FragmentActivity activity, final boolean checkSize) {
        // The cast requires the application object to be an ApplicationInventory, or a
        // ClassCastException is thrown.
        final ApplicationInventory application = (ApplicationInventory) activity.getApplication();
        final boolean defaultTemplate = application.isDefaultFlavor();

        /* Non-default flavor: no warning. */
        if (!defaultTemplate) {
            return false;
        }

        /* No need to warn when not empty. */
        if (checkSize && application.getDefaultSize().hasItems()) {
            return false;
        }

        /* Shows warning dialog. */
        final MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.message = activity.getString(StringIds.warningMessage);
        // Both buttons of dialog 35 have listeners, so OK sends result 55 with true and Cancel
        // sends it with false.
        dialog.showFromActivity(activity, 35);
        return true;
    }

    /**
     * Returns string id for status message, based on application state.
     * 
     * @param context
     *            Activity to access the application.
     * @return Message resource id depending on application state.
     */
    public static int getStatusMessageRes(final Activity context) {
        int id;

        final ApplicationInventory application = (ApplicationInventory) context.getApplication();
        boolean loaded = application.isLoaded();
        // An application that has not loaded always gets the default text, whatever its size.
        if (!loaded) {
            id = StringIds.countMessageDefault;
        } else {
            long size = application.getSize();
            // For example, size 0 gives countMessageEmpty and size 12 gives countMessageNonEmpty;
            // any size of 0 or below counts as empty.
            id = (size > 0) ? StringIds.countMessageNonEmpty : StringIds.countMessageEmpty;
        }
        return id;
    }

    @Override
    public Dialog createDialog(final int id, final Bundle savedInstanceState) {
        // Recreated dialogs read their fields back here, before the switch needs them. An id that
        // was null when saved was never written, so it comes back as 0L rather than null.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("DlgMessageBox.message");
            messageId = savedInstanceState.getLong("DlgMessageBox.id", 0L);
        }

        // The title of every dialog is the application's default name, so this cast is needed for
        // each case.
        final TApplication application = (TApplication) getActivity().getApplication();

        // id is the request code passed to showFromFragment or showFromActivity, and it must match
        // a case in onClick as well.
        switch (id) {
            case 20:
                final Dialog dialogForId = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringIds.confirmIdMessage)
                        .setPositiveButton(StringIds.buttonConfirm, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                return dialogForId;

            case 30:
                final Dialog dialogCount = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                return dialogCount;

            case 35:
                final Dialog dialogWarning = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, this)
                        .setNegativeButton(android.R.string.cancel, this)
                        .create();
                return dialogWarning;

            case 40:
                final Dialog dialogMessage = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(StringIds.buttonYes, this)
                        .setNeutralButton(StringIds.buttonCancel, null)
                        .setNegativeButton(StringIds.buttonNo, this)
                        .create();
                return dialogMessage;

            case 50:
                // Dialog 50 answers with result 51 when Proceed is pressed.
                final Dialog dialogProceed = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(StringIds.buttonProceed, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                return dialogProceed;

            case 60:
                final Dialog dialogSimple = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringIds.confirmMessage)
                        .setPositiveButton(StringIds.buttonConfirm, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                return dialogSimple;

            case 70:
                final Dialog dialogDeletion = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringIds.deleteMessage)
                        .setPositiveButton(StringIds.buttonConfirm, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                return dialogDeletion;

            case 90:
                final Dialog dialogPrompt = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringIds.promptMessage)
                        .setPositiveButton(StringIds.buttonYes, this)
                        .setNeutralButton(StringIds.buttonCancel, null)
                        .setNegativeButton(StringIds.buttonNo, this)
                        .create();
                return dialogPrompt;

            case 100:
                // Positive and negative buttons use their own string resources here instead of
                // yes/no.
                final Dialog dialogAlternate = new AlertDialog.Builder(getActivity())
                        .setTitle(application.getDefaultAppName())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(StringIds.alternatePromptMessage)
                        .setPositiveButton(StringIds.alternatePositive, this)
                        .setNegativeButton(StringIds.alternateNegative, this)
                        .create();
                return dialogAlternate;

            // An unknown code yields no dialog, and a click from such a dialog would reach the
            // logging branch in onClick.
            default:
                // No default dialog for this ID
                return null;
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The request code tells which dialog was clicked, because one listener serves all of
        // them.
        final int id = getRequestCode();
        switch (id) {
            case 20:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Only the positive button reaches dispatchResult, and it carries the id given
                    // when the dialog was shown.
                    dispatchResult(16, this.messageId);
                }
                break;

            case 30:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dispatchResult(50, null);
                }
                break;

            case 35:
                // Sends true for OK and false for Cancel.
                dispatchResult(55, (which == DialogInterface.BUTTON_POSITIVE));
                break;

            case 40:
                /* Neutral button only dismisses the dialog. */
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    // This branch sends true for Yes and false for No; Cancel is left out so it
                    // only closes the dialog.
                    dispatchResult(54, (which == DialogInterface.BUTTON_POSITIVE));
                }
                break;

            case 50:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dispatchResult(51, null);
                }
                break;

            case 60:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dispatchResult(18, null);
                }
                break;

            case 70:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dispatchResult(71, this.messageId);
                }
                break;

            case 90:
                // Dialog 90 has a null neutral listener, so only Yes (true) and No (false) arrive
                // here.
                dispatchResult(52, (which == DialogInterface.BUTTON_POSITIVE));
                break;

            case 100:
                dispatchResult(53, (which == DialogInterface.BUTTON_POSITIVE));
                break;

            default:
                // Reached for request codes that have no case above, including ones createDialog
                // returns null for.
                TApplication.logWarning("Dialog box #" + getRequestCode() + " without button listener!");
                break;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null fields are written, so createDialog gets null for a missing message and 0L
        // for a missing id.
        if (message != null) {
            outState.putString("DlgMessageBox.message", message);
        }
        if (messageId != null) {
            outState.putLong("DlgMessageBox.id", messageId);
        }
    }
}

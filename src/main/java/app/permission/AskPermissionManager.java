/*
 * Decides when to show a permission request screen and routes follow-up actions through one shared
 * main-thread handler. A single static manager instance holds the application context, an
 * OpenCounter and an optional activity class, and create or getInstanceForActivity registers it
 * with the static CallbackHandler. checkPermissionsFiltered asks PermissionRegistry for missing
 * permission types and either starts AskPermissionsDialog or only bumps the counter, so the dialog
 * is not reopened on every check. Other screens post ids through sendCallback or
 * sendFinishedCallback, and the handler turns them into activity starts on the registered manager.
 * The finished message resets the counter, may start a successor activity and then unregisters the
 * manager, so later messages are dropped until attachHandler runs again.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import app.log.Logger2;
import com.milerio.android.permission.AskPermissionsActivity;
import com.milerio.android.permission.AskPermissionsDialog;
import com.milerio.android.permission.PermissionType;

import java.util.EnumSet;

public class AskPermissionManager {

    /**
     * Message ids that CallbackHandler.handleMessage switches on; any other id is only logged as
     * an error.
     */
    private static final int BROADCAST_OPEN_PERMISSIONS_ACTIVITY = 1001;

    private static final int BROADCAST_OPEN_APP_SETTINGS = 1002;

    public static final int BROADCAST_FINISHED = 1000;

    /**
     * Shared singleton; create overwrites it each time it is called, while getInstanceForActivity
     * only fills it when it is still null.
     */
    public static AskPermissionManager instance = null;

    /**
     * Built once at class load on the main looper, so every callback runs on the UI thread
     * whichever thread sent it.
     */
    public static final CallbackHandler handler = new AskPermissionManager.CallbackHandler();

    public static Logger2 log = PermissionRegistry.log;

    /**
     * Throttles how often checkPermissionsFiltered opens the dialog; see OpenCounter for the
     * counting rule.
     */
    public final OpenCounter counter;
    public final Class<? extends Activity> activityClass;
    public final Context context;

    public AskPermissionManager(final Context context, final int maxCount, final Class<? extends Activity> activityClass) {
        super();
        // Keeps the application context so the manager does not hold on to a short-lived activity;
        // a null context stays null.
        this.context = (context == null) ? null : context.getApplicationContext();
        this.counter = new OpenCounter(maxCount);
        this.activityClass = activityClass;
    }

    /**
     * Replaces any existing instance and registers the new one with the handler, so the old
     * manager stops receiving callbacks.
     */
    public static AskPermissionManager create(final Context context, final int maxCount, final Class<? extends Activity> activityClass) {
        log.trace("-- AskPermissionManager:create");
        instance = new AskPermissionManager(context, maxCount, activityClass);
        instance.attachHandler();
        return instance;
    }

    /**
     * Same as getInstanceForActivity with no successor activity.
     */
    public static AskPermissionManager getInstance(final Context context, final int maxCount) {
        return getInstanceForActivity(context, maxCount, null);
    }

    /**
     * When an instance already exists, all three arguments are ignored and the existing manager is
     * returned unchanged.
     */
    public static AskPermissionManager getInstanceForActivity(final Context context, final int maxCount, final Class<? extends Activity> activityClass) {
        if (instance == null) {
            instance = create(context, maxCount, activityClass);
        }
        // Attach callback handler
        log.trace("-- AskPermissionManager:getInstance");
        // Re-registers the instance after a finished callback has detached it; right after create
        // this is already set and the step is skipped.
        if (!handler.hasManager()) {
            instance.attachHandler();
        }
        return instance;
    }

    /**
     * Posts an empty message with this id; it is handled later on the main thread, not during this
     * call.
     */
    public static void sendCallback(final int id) {

        log.debug("-- Send Callback: " + id);
        handler.sendEmptyMessage(id);
    }

    /**
     * The finished message carries the successor activity class in obj when one is given; with
     * null, the handler only resets the counter and detaches.
     */
    @SuppressWarnings("null")
    public static void sendFinishedCallback(final Class<? extends Activity> activityClass) {

        log.debug("-- Send Callback: " + "FINISHED");
        Message msg = null;
        if (activityClass != null) {
            msg = handler.obtainMessage(BROADCAST_FINISHED, activityClass);
            log.debug("-- BROADCAST_FINISHED:Activity to start: " + activityClass.getName());
        } else {
            msg = handler.obtainMessage(BROADCAST_FINISHED);
        }
        handler.sendMessage(msg);
    }

    /**
     * Check permissions.
     */
    public boolean checkPermissions() {
        // If permissions are missing and the open counter is exhausted -> open permission dialog
        return checkPermissionsFiltered(true, false, null, false, false);
    }

    /**
     * Returns true only when the dialog was started. With forceShow false and maxCount 3, a check
     * that finds something missing opens the dialog and resets the count to 0; the next three such
     * checks only raise it to 1, 2 and 3; the fourth opens the dialog again. An empty missing set
     * never touches the counter.
     */
    public final boolean checkPermissionsFiltered(final boolean required, final boolean optional, final EnumSet<PermissionType> filter, final boolean ignoreListInRequired, final boolean forceShow) {

        final EnumSet<PermissionType> missingPermissions = PermissionRegistry.findMissingPermissionsFiltered(context, required, optional, filter, ignoreListInRequired);
        log.trace("-- checkPermissions - missingPermissions=%s ", missingPermissions);

        if (!missingPermissions.isEmpty()) {
            log.trace("-- checkPermissions - current=%d max=%d ", counter.getCount(), counter.getMax());

            if (forceShow || counter.isExhausted()) {
                openPermissionsDialog(context, missingPermissions);
                return true;
            } else {
                counter.increment();
            }
        }
        return false;
    }

    /**
     * Passes forceShow, so any missing permission opens the dialog regardless of the counter.
     */
    public boolean checkRequiredPermissions(final EnumSet<PermissionType> filter) {

        // If permissions are missing -> always open permission dialog
        return checkPermissionsFiltered(true, true, filter, false, true);
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    /**
     * Uses the passed context rather than the stored one, so the caller must supply a non-null
     * context.
     */
    public void openAppSettings(final Context context) {

        log.trace("-- openAppSystemSettings");
        // Open the app's details screen in the system settings
        final Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Needed because the context may be an application context, which cannot start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);

        context.startActivity(intent);
    }

    /**
     * Opens the permissions activity with the START_PREFERENCES flag set to true in its extras.
     */
    public void openPreferences() {
        Bundle extras = new Bundle();
        extras.putBoolean("START_PREFERENCES", true);
        openPermissionsActivity(context, extras);
    }

    /**
     * CLEAR_TOP brings an existing AskPermissionsActivity to the front instead of stacking another
     * copy; a null bundle starts it without extras.
     */
    public void openPermissionsActivity(final Context context, final Bundle extras) {

        log.trace("-- openPermissionsActivity - Extras: %s", extras);
        final Intent intent = new Intent(context, AskPermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Start the permissions activity
        context.startActivity(intent);
    }

    public void openPermissionsDialog(final Context context, final EnumSet<PermissionType> missingPermissions) {

        log.trace("-- openPermissionsDialog");
        // Resetting first means the counter restarts its count from 0 each time the dialog is
        // actually shown.
        this.resetOpenCounter();
        final Intent permissionsIntent = new Intent(context, AskPermissionsDialog.class);
        permissionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The EnumSet of missing types travels to the dialog as a serializable extra.
        permissionsIntent.putExtra(AskPermissionsDialog.EXTRA_MISSING_PERMISSIONS, missingPermissions);
        context.startActivity(permissionsIntent);
    }

    /**
     * Does nothing when activityClass is null.
     */
    public void openSuccessorActivity(final Context context, final Class<? extends Activity> activityClass) {

        if (activityClass != null) {
            log.trace("-- openSuccessorActivity");
            final Intent i = new Intent(context, activityClass);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        }
    }

    public void attachHandler() {
        handler.setManager(this);
    }

    public void resetOpenCounter() {
        counter.reset();
        log.debug("-- resetOpenCounter - count = %d", counter.getCount());
    }

    public void detachHandler() {
        handler.clearManager();
    }

    /**
     * Holds at most one manager at a time; setManager replaces the previous one and clearManager
     * leaves the handler with none.
     */
    public static class CallbackHandler extends Handler {

        public AskPermissionManager manager = null;

        public CallbackHandler() {
            super(Looper.getMainLooper());
        }

        public boolean hasManager() {
            return manager != null;
        }

        public void setManager(final AskPermissionManager manager) {
            this.manager = manager;
        }

        public void clearManager() {
            manager = null;
        }

        @Override
        public void handleMessage(Message msg) {
            log.trace("-- handleMessage: m_manager=%s", manager);
            // Messages that arrive while no manager is attached are dropped, not queued for later.
            if (manager == null) {
                return;
            }
            log.trace("-- HANDLER: ID=%d (arg1=%d, arg2=%d, obj=%s)", msg.what, msg.arg1, msg.arg2, msg.obj);
            switch (msg.what) {
                case BROADCAST_OPEN_PERMISSIONS_ACTIVITY:
                    manager.openPermissionsActivity(manager.context, null);
                    break;

                case BROADCAST_OPEN_APP_SETTINGS:
                    manager.openAppSettings(manager.context);
                    break;

                case BROADCAST_FINISHED:
                    manager.resetOpenCounter();
                    // Only a Class in obj starts a successor; a message without obj skips straight
                    // to detaching.
                    Object obj = msg.obj;
                    if (obj instanceof Class) {
                        Class<? extends Activity> activityToStart = (Class<? extends Activity>) obj;
                        manager.openSuccessorActivity(manager.context, activityToStart);
                    }
                    // Detach callback handler
                    manager.detachHandler();
                    // After this the handler has no manager, so any queued message for the same
                    // cycle is ignored.
                    break;

                default:
                    log.error("-- Internal Error: Unhandled broadcast action ID: %d", msg.what);
            }
        }
    }

    /**
     * Starts with count equal to max, so the very first check counts as exhausted and shows the
     * dialog at once; reset sets count to 0 and increment raises it until it reaches max again.
     */
    public static class OpenCounter {

        public int count;

        public final int maxCount;

        public OpenCounter(final int max) {
            super();
            this.maxCount = max;
            this.count = max;
        }

        public final int getCount() {
            return count;
        }

        public final int getMax() {
            return maxCount;
        }

        public final void increment() {
            this.count++;
        }

        public final boolean isExhausted() {
            return (count >= maxCount);
        }

        public final void reset() {
            this.count = 0;
        }
    }
}

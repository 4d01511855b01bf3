/*
 * Runs an import or export between the local inventory and a spreadsheet document, an XML file or
 * a CSV file, once the synchronization wizard this activity extends has finished. startTask saves
 * the chosen options as a profile, builds the connector and task, and hands the task to a static
 * TaskRunner that runs it on a background thread. The runner survives activity recreation:
 * onResume attaches the current instance and onPause detaches it, so progress dialogs are shown
 * again and a result that arrives while no activity is attached is delivered later. Every dialog
 * reads its text from the shared dialogInfo, which is saved and restored with the instance state.
 */
package com.milerio.inventory.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;

import csv.CsvConnector;

import app.inventory.xml.XmlInventoryFileProvider;
import app.items.StoreOpener;
import app.items.TransferItem;
import app.sync.SynchronizeInfo;
import app.sync.SynchronizeInfoParcel;
import app.transfer.ExportTask;
import app.transfer.ExportTask2;
import app.transfer.FastImportTask;
import app.transfer.ImportTask;
import app.transfer.SyncTask;
import app.transfer.SyncTaskListener;
import app.ui.UpgradeClickListener;
import app.ui2.MessageDialogFragment;

import inventory.template.SyncItemController;
import inventory.template.TemplateHolder;

import java.io.File;

import res.Strings;

import sheets.DataSourceProvider;

import ui.DialogInfo;

/**
 * Dialog ids used throughout: 6 is the cancelable progress dialog, 9 the non-cancelable
 * "cancelling" progress dialog, 7 the success alert, 8 the error alert and 10 the alert offering
 * an upgrade.
 */
@SuppressLint("NewApi")
public class ItemsSynchronizeActivity extends SynchronizeWizard {

    /**
     * Runs a synchronization task in a background thread and keeps its dialogs
     * and result across activity restarts.
     */
    public static class TaskRunner implements SyncTaskListener, Runnable {

        /**
         * Written under the runner's lock by attach and detach, and read by the worker thread
         * inside its synchronized block, so the worker never posts to an activity that has already
         * been detached.
         */
        public ItemsSynchronizeActivity activity = null;
        public SyncTask task = null;
        /**
         * Holds a finished result while no activity is attached; attach shows it and clears it.
         */
        public SyncTask.SyncResult pendingResult = null;
        /**
         * Id of the dialog currently on screen for the task, or -1 when none; run resets it when
         * the task ends.
         */
        public int dialogId = -1;

        /**
         * Pass dismiss=false when the visible dialog has already closed itself, as the progress
         * dialog's Cancel button does. The message is set before showDialog(9) because the dialog
         * builds and refreshes its text from dialogInfo.
         */
        public void cancel(boolean dismiss) {
            if (this.task != null) {
                if (dismiss) {
                    this.activity.dismissDialog(this.dialogId);
                }
                ItemsSynchronizeActivity.getDialogInfo(this.activity).setMessage(this.activity.getString(Strings.sync_cancelling));
                this.activity.showDialog(this.dialogId = 9);
                this.task.cancel();
            }
        }

        /**
         * The caller must set dialogInfo's message first, because dialog 6 shows it; the task
         * field is set before the thread starts so run and isRunning see it.
         */
        public synchronized void start(SyncTask task) {
            this.task = task;
            ItemsSynchronizeActivity.notifyTaskStarted(this.activity);
            this.activity.showDialog(this.dialogId = 6);
            new Thread(this, "Task thread").start();
        }

        public boolean isRunning() {
            return this.task != null;
        }

        /**
         * Called from onResume. A pending result takes priority over reopening a dialog, since a
         * result means the task has already ended.
         */
        public synchronized void attach(ItemsSynchronizeActivity itemsSynchronizeActivity) {
            if (this.pendingResult != null) {
                ItemsSynchronizeActivity.notifyResult(itemsSynchronizeActivity, this.pendingResult);
                this.pendingResult = null;
            } else if (this.dialogId > 0) {
                itemsSynchronizeActivity.showDialog(this.dialogId);
            }
            this.activity = itemsSynchronizeActivity;
        }

        /**
         * Called from onPause. The dialog is dismissed but dialogId is kept, so the next attach
         * can show the same dialog again.
         */
        public synchronized void detach(ItemsSynchronizeActivity itemsSynchronizeActivity) {
            if (this.task != null && this.dialogId > 0) {
                itemsSynchronizeActivity.dismissDialog(this.dialogId);
            }
            this.activity = null;
        }

        @Override
        public void run() {
            long currentTimeMillis = System.currentTimeMillis();
            // Blocks this worker thread until the task finishes and passes the runner in as the
            // task's listener.
            SyncTask.SyncResult result = this.task.createResult(this);
            TApplication.logVerbose("Work finished in " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
            // Shares the lock with attach and detach, so the choice between posting the result and
            // storing it as pending sees a consistent activity reference.
            synchronized (this) {
            if (this.activity != null) {
                this.activity.dismissDialog(this.dialogId);
                // Id 9 means the user cancelled, so the result is dropped and is neither shown nor
                // kept as pending.
                if (this.dialogId != 9) {
                    if (result.getCode() == 4) {
                        // authentication failed: drop the cached token
                        try {
                            // Code 4 is treated as an authentication failure: the value in
                            // spreadsheetId is handed to clearToken and then discarded.
                            GoogleAuthUtil.clearToken(this.activity.getApplicationContext(), this.activity.spreadsheetId);
                            this.activity.spreadsheetId = null;
                        }
                        catch (Exception e) {
                            TApplication.logError(e.getMessage());
                        }
                    }
                    // The result goes through the handler as message 1, so showResult runs on the
                    // thread the handler was created on rather than on this worker thread.
                    this.activity.handler.obtainMessage(1, result).sendToTarget();
                    this.pendingResult = null;
                }
            } else if (this.dialogId != 9) {
                // no activity attached: keep the result until one attaches
                this.pendingResult = result;
            }
            }
            ((SyncItemController) this.task.getSource()).closeConnection();
            // Resetting task and dialogId ends the run, so isRunning returns false and a new task
            // may start.
            this.task = null;
            this.dialogId = -1;
        }
    }

    /**
     * Ends the wizard with RESULT_OK; used by the success dialog and by the Close button of the
     * upgrade dialog.
     */
    public class FinishClickListener
    implements DialogInterface.OnClickListener {

        public FinishClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            ItemsSynchronizeActivity.this.setResult(RESULT_OK);
            ItemsSynchronizeActivity.this.finish();
        }
    }

    /**
     * Indeterminate progress dialog whose text comes from dialogInfo. The back key never closes
     * it; only the optional Cancel button stops the task.
     */
    public class TaskProgressDialog
    extends ProgressDialog
    implements DialogInterface.OnClickListener {

        public TaskProgressDialog(Context context, boolean cancelable) {
            super(context);
            super.setIndeterminate(true);
            super.setCancelable(false);
            super.setTitle(ItemsSynchronizeActivity.this.getString(Strings.sync_title));
            super.setMessage(ItemsSynchronizeActivity.getDialogInfo(ItemsSynchronizeActivity.this).getMessage());
            if (cancelable) {
                super.setButton(-2, ItemsSynchronizeActivity.this.getString(Strings.button_cancel), this);
            }
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // The button click closes the dialog by itself, so the runner is told not to dismiss
            // it again.
            ItemsSynchronizeActivity.getTaskRunner().cancel(false);
        }
    }

    /**
     * Static so one runner and its running task outlive each activity instance created for a
     * configuration change.
     */
    public static TaskRunner taskRunner;
    public final Handler handler;
    public DialogInfo dialogInfo;

    static {
        taskRunner = new TaskRunner();
    }

    public ItemsSynchronizeActivity() {
        // message 1 delivers a task result, message 2 a progress value
        this.handler = new Handler(){

            @Override
            public void dispatchMessage(Message message) {
                // Message 1 falls through to notifyResult below the switch, message 2 passes arg1
                // to onTaskProgress, and any other code is ignored.
                switch (message.what) {
                    default: {
                        return;
                    }
                    case 2: {
                        ItemsSynchronizeActivity.notifyProgress(ItemsSynchronizeActivity.this, message.arg1);
                        return;
                    }
                    case 1: 
                }
                ItemsSynchronizeActivity.notifyResult(ItemsSynchronizeActivity.this, (SyncTask.SyncResult) message.obj);
            }
        };
    }

    public static void notifyProgress(ItemsSynchronizeActivity itemsSynchronizeActivity, int progress) {
        itemsSynchronizeActivity.onTaskProgress(progress);
    }

    public static void notifyResult(ItemsSynchronizeActivity itemsSynchronizeActivity, SyncTask.SyncResult result) {
        itemsSynchronizeActivity.showResult(result);
    }

    public static DialogInfo getDialogInfo(ItemsSynchronizeActivity itemsSynchronizeActivity) {
        return itemsSynchronizeActivity.dialogInfo;
    }

    public static void notifyTaskStarted(ItemsSynchronizeActivity itemsSynchronizeActivity) {
        itemsSynchronizeActivity.onTaskStarted();
    }

    public static TaskRunner getTaskRunner() {
        return taskRunner;
    }

    /**
     * Returns false without starting anything when the format is unknown or another task is still
     * running. The profile is saved before either check.
     */
    public final boolean startTask() {
        SynchronizeInfo.TransferType type = super.getType();
        boolean export = type.isExport();
        // The chosen parameters become the profile the wizard starts from next time.
        // The profile keeps what the option boxes show, not the options that the task runs with.
        SynchronizeInfoParcel profile = new SynchronizeInfoParcel(this);
        profile.firstOption = this.firstOptionBox.isChecked();
        profile.secondOption = this.secondOptionBox.isChecked();
        profile.thirdOption = this.thirdOptionBox.isChecked();
        ((ApplicationInventory) this.getApplication()).getInventory().saveProfile(profile);
        SyncTask task = null;
        StoreOpener connector;
        String documentName;
        // Picks the connector. Only the spreadsheet format names a sheet; file formats pass a null
        // document name.
        switch (super.getFormat()) {
            default: {
                TApplication.logError("Unknown action " + super.getFormat());
                return false;
            }
            case GDOC: {
                connector = new DataSourceProvider(this.getAccountName(), super.getDocumentId());
                documentName = super.getSheetName();
                break;
            }
            case XML: {
                File file = new File(super.getXmlPath());
                connector = new XmlInventoryFileProvider(file);
                documentName = null;
                break;
            }
            case CSV: {
                File file = new File(super.getCsvPath());
                connector = new CsvConnector(file, super.getSeparator(), "Noname");
                documentName = null;
            }
        }
        // The profile has already been saved at this point, even if a running task makes this call
        // return false.
        if (taskRunner.isRunning()) {
            return false;
        }
        int messageId = export ? Strings.sync_exporting : Strings.sync_importing;
        // Must be set before taskRunner.start, which shows dialog 6 with this text.
        this.dialogInfo.setMessage(this.getString(messageId));
        SyncItemController dataAccess = new SyncItemController(this, export ? TransferItem.TransferType.EXPORT : TransferItem.TransferType.IMPORT);
        TemplateHolder schema = dataAccess.getTemplateHolder();
        // The fast export gets no document name, and only the plain import also receives the third
        // option as a constructor argument.
        switch (type) {
            case EXPORT: {
                task = new ExportTask(dataAccess, schema.getTemplate(), connector, documentName);
                break;
            }
            case EXPORT_FAST: {
                task = new ExportTask2(dataAccess, schema.getTemplate(), connector);
                break;
            }
            case IMPORT: {
                task = new ImportTask(dataAccess, schema.getTemplate(), schema.getConditions(), connector, documentName, super.isThirdOptionSet());
                break;
            }
            case IMPORT_FAST: {
                task = new FastImportTask(dataAccess, schema.getTemplate(), schema.getConditions(), connector, documentName);
                break;
            }
            default: {
                break;
            }
        }
        task.setOptions(super.isFirstOptionSet(), super.isSecondOptionSet(), super.isThirdOptionSet());
        taskRunner.start(task);
        return true;
    }

    /**
     * A null bundle means a fresh start and gets an empty DialogInfo. Otherwise the state saved
     * under "dlgInfo" by onSaveInstanceState replaces it. Returns whether state was restored.
     */
    public final boolean restoreDialogState(Bundle bundle) {
        if (bundle == null) {
            this.dialogInfo = new DialogInfo();
            return false;
        }
        this.dialogInfo = (DialogInfo)bundle.getParcelable("dlgInfo");
        return true;
    }

    /**
     * Maps the result code to a message and a dialog: code 0 opens success dialog 7, code 300
     * opens upgrade dialog 10, and every other code, including unknown ones, opens error dialog 8.
     */
    public final void showResult(SyncTask.SyncResult result) {
        int messageId;
        int dialogId = 7;
        switch (result.getCode()) {
            case -1: {
                messageId = Strings.error_failed;
                dialogId = 8;
                break;
            }
            case 0: {
                messageId = Strings.sync_completed;
                break;
            }
            case 3: {
                messageId = Strings.error_general;
                dialogId = 8;
                break;
            }
            case 4: {
                messageId = Strings.error_authentication;
                dialogId = 8;
                break;
            }
            case 5: {
                messageId = Strings.error_code_5;
                dialogId = 8;
                break;
            }
            case 7: {
                messageId = Strings.error_code_7;
                dialogId = 8;
                break;
            }
            case 8: {
                messageId = Strings.error_code_8;
                dialogId = 8;
                break;
            }
            case 9: {
                messageId = Strings.error_code_9;
                dialogId = 8;
                break;
            }
            case 11: {
                messageId = Strings.error_code_11;
                dialogId = 8;
                break;
            }
            case 12: {
                messageId = Strings.error_code_12;
                dialogId = 8;
                break;
            }
            case 100: {
                messageId = Strings.error_code_100;
                dialogId = 8;
                break;
            }
            case 101: {
                messageId = Strings.error_code_101;
                dialogId = 8;
                break;
            }
            case 102: {
                messageId = Strings.error_code_102;
                dialogId = 8;
                break;
            }
            case 200: {
                messageId = Strings.error_code_200;
                dialogId = 8;
                break;
            }
            case 300: {
                messageId = MessageDialogFragment.getStatusMessageRes(this);
                dialogId = 10;
                break;
            }
            case 400: {
                messageId = Strings.error_code_400;
                dialogId = 8;
                break;
            }
            case 401: {
                messageId = Strings.error_code_401;
                dialogId = 8;
                break;
            }
            case 402: {
                messageId = Strings.error_code_402;
                dialogId = 8;
                break;
            }
            default: {
                messageId = Strings.error_general;
                TApplication.logError("Missing description for error code " + result.getCode());
                dialogId = 8;
            }
        }
        // Argument 3 becomes an optional detail line and argument 4 an optional hint, each after a
        // blank line. For example, args of length 5 with args[3]="timeout" and args[4]="" give the
        // main message, then two newlines, then the error_detail text filled with "timeout", and
        // no hint.
        StringBuilder stringBuilder = new StringBuilder();
        String detailArgument = "";
        String hintArgument = "";
        Object[] arguments = result.getArgs();
        if (arguments != null && arguments.length > 3) {
            detailArgument = (String)arguments[3];
        }
        if (arguments != null && arguments.length > 4) {
            hintArgument = (String)arguments[4];
        }
        String detail = detailArgument.isEmpty() ? null : super.getString(Strings.error_detail, new Object[]{detailArgument});
        String hint = hintArgument.isEmpty() ? null : super.getString(Strings.error_hint, new Object[]{hintArgument});
        // The whole argument array is passed as format arguments to the main message, so the
        // message may refer to any of its positions.
        stringBuilder.append(super.getString(messageId, arguments));
        if (detail != null) {
            stringBuilder.append("\n\n" + detail);
        }
        if (hint != null) {
            stringBuilder.append("\n\n" + hint);
        }
        // Stored before showDialog so that onCreateDialog or onPrepareDialog picks it up.
        this.dialogInfo.setMessage(stringBuilder.toString());
        super.showDialog(dialogId);
    }

    public final void onTaskStarted() {
    }

    public final void onTaskProgress(int progress) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Ensures dialogInfo is never null before startTask or any dialog reads it.
        this.restoreDialogState(bundle);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 10: {
                // OK hands control to UpgradeClickListener; Close finishes the wizard with
                // RESULT_OK.
                return new AlertDialog.Builder(this).setIcon(17301543).setTitle(Strings.sync_title).setMessage(this.dialogInfo.getMessage()).setPositiveButton(Strings.button_ok, new UpgradeClickListener(this)).setNeutralButton(Strings.button_close, new FinishClickListener()).setCancelable(false).create();
            }
            case 9: {
                return new TaskProgressDialog(this, false);
            }
            case 8: {
                // OK only closes the alert, leaving the wizard open so the user can change
                // settings and retry.
                return new AlertDialog.Builder(this).setIcon(17301543).setTitle(Strings.sync_title).setMessage(this.dialogInfo.getMessage()).setPositiveButton(Strings.button_ok, null).setCancelable(false).create();
            }
            case 7: {
                return new AlertDialog.Builder(this).setIcon(17301659).setTitle(Strings.sync_title).setMessage(this.dialogInfo.getMessage()).setPositiveButton(Strings.button_ok, new FinishClickListener()).setCancelable(false).create();
            }
            // Id 6 falls through to the cancelable progress dialog below.
            case 6: 
        }
        return new TaskProgressDialog(this, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        taskRunner.detach(this);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: {
                ((AlertDialog)dialog).setMessage(this.dialogInfo.getMessage());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.restoreDialogState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        taskRunner.attach(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under the same key that restoreDialogState reads.
        bundle.putParcelable("dlgInfo", this.dialogInfo);
    }

    @Override
    public void finishWithResult(boolean start) {
        if (start) {
            this.startTask();
            return;
        }
        super.finishWithResult(start);
    }

}

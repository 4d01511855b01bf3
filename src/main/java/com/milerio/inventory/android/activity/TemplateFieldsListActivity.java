/*
 * Edits the fields of a record template in a list/detail layout, on a working copy RecordList
 * restored from saved state or taken as a TemplateHolder snapshot. The list fragment shows the
 * columns and the detail fragment edits one of them; showField keeps both in step and picks which
 * pane is visible. Field edits go through checkField into the copy, and leaving goes through
 * showFieldMenu. That method saves the copy with ItemController either inline or, when flag 2 is
 * set, through TaskRunner, whose completion arrives in onError with a null error. Dialog answers
 * come back by request id in onDialogResult, and the TaskRunner listener is attached only between
 * onResume and onPause.
 */
package com.milerio.inventory.android.activity;

import app.format.RecordField;
import app.format.RecordList;
import app.ids.LayoutResources;
import app.ids.StringIds;
import app.ids.ViewIds;
import inventory.template.ItemController;
import inventory.template.TemplateHolder;
import app.compat.ActivityUtil;
import app.items.DefaultTemplate.ExtendedColumn;
import app.ui2.MessageDialogFragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.milerio.android.TApplication;
import com.milerio.android.activity.TaskRunner;
import com.milerio.android.activity.TaskRunner.Task;
import com.milerio.android.activity.TaskRunner.TaskListener;
import com.milerio.inventory.android.fragment.BaseDialogFragment.DialogResultListener;
import com.milerio.inventory.android.fragment.TemplateFieldDetailFragment;
import com.milerio.inventory.android.fragment.TemplateFieldsListFragment;
import com.milerio.inventory.android.fragment.TemplateFieldsListFragment.TemplateFieldsListener;

public class TemplateFieldsListActivity extends ListDetailFragmentActivity implements TemplateFieldsListener, TemplateFieldDetailFragment.ActivityInteraction, DialogResultListener,
        TaskListener {
    /**
     * Writes the working copy under its own row id; saved becomes true only if nothing was thrown,
     * and errors are logged rather than rethrown, so callers must check saved.
     */
    public class SaveTemplateTask implements Runnable {
        public boolean saved = false;

        @Override
        public void run() {
            try {
                getTemplateStore().createItem(getTemplate(), getTemplate().getRowId());
                saved = true;
            } catch (Throwable error) {
                TApplication.logException("Error while saving template", error);
            }
        }
    }

    public TemplateFieldsListFragment listFragment;
    public TemplateFieldDetailFragment detailFragment;
    /**
     * The working copy being edited; it is written to instance state under "template" and read
     * back by loadTemplate.
     */
    public RecordList template;
    public ItemController templateStore;
    public TaskRunner activityHelper;
    /**
     * The dialog shown while a background save runs; onError dismisses it.
     */
    public ProgressDialog progress;

    /**
     * @return the template
     */
    private RecordList getTemplate() {
        return this.template;
    }

    /**
     * @return the templateStore
     */
    private ItemController getTemplateStore() {
        return this.templateStore;
    }

    @Override
    public boolean addField() {
        // When confirmLeave refuses, the current detail edit stays open and false tells the caller
        // no field was added.
        if (!confirmLeave(true)) {
            return false;
        }

        // A null field gives an empty editor in edit mode, with the detail pane shown.
        this.showField(null, true, false, true);
        return true;
    }

    @Override
    public boolean isUniqueName(long rowId, String field, boolean checkName) {
        boolean result = false;
        // Stops at the first clash and skips the field with the same rowId, so a field never
        // clashes with itself. Example: renaming field 5 to a name already held by field 7 sets
        // result and returns false.
        for (int i = 0; !result && i < this.getTemplate().getColumnCount(); i++) {
            RecordField column = this.getTemplate().getColumn(i);

            // checkName chooses between comparing names and comparing help texts.
            if (column.getId() != rowId && (checkName ? isSameString(column.getName(), field) : isSameString(column.getHelpText(), field))) {
                result = true;
            }
        }
        return !result;
    }

    public final boolean isSameString(String source, String target) {
        // Two nulls are equal; one null and one non-null value are not.
        return (source == null) ? (target == null) : ((target == null) ? false : source.equals(target));
    }

    @Override
    public boolean onDialogResult(int requestId, Object result) {
        switch (requestId) {
        case 52:
            // A false answer finishes without saving. A true answer tries the save and finishes
            // here only if showFieldMenu returns true; a background save returns false and
            // finishes later from onError.
            if (!(Boolean) result || this.showFieldMenu()) {
                this.finish();
            }
            return true;

        case 53:
            if ((Boolean) result) {
                // Reverts to the stored template, refreshes the list and shows the first column.
                this.template = this.templateStore.revertTemplate(this);
                this.listFragment.setFields(this.template);
                this.showField(this.template.getColumn(0), false, false, false);
            }
            return true;

        case 54:
            if ((Boolean) result) {
                // A true answer saves the open detail edit; otherwise the edit is ended without
                // saving.
                this.detailFragment.saveDetail();
            } else {
                this.detailFragment.endEditing(false);
            }
            return true;

        case 71:
            // Here the result is the id of the field to hide.
            onTemplateFieldChanged((Long) result);
            return true;

        case 55:
            if (((Boolean) result).booleanValue()) {
                PreferencesActivity.openIabList(this);
            }
            // Finishes without the warning check, whether or not the list was opened.
            this.finishIfSaved(false);
            return true;

        case 50:
            PreferencesActivity.openIabList(this);
            return true;

        // no default
        }

        return false;
    }

    @Override
    public void onError(int requestId, Task task, Throwable error) {
        // The runner reports the end of the save here, with a null error when it succeeded.
        if (this.progress != null) {
            this.progress.dismiss();
        }
        if (error == null) {
            // A successful background save still goes through the warning check before finishing.
            this.finishIfSaved(true);
        }
    }

    @Override
    public boolean canSave(long rowId) {
        // A negative rowId means no field, which shows an empty detail and switches to the list
        // pane; the method always allows the save.
        RecordField column = rowId < 0 ? null : this.getTemplate().findById(rowId);

        this.detailFragment.showField(column, false, this.getTemplate().getFields(true));

        if (column == null) {
            this.showListPane();
        }

        return true;
    }

    @Override
    public void onStarted(int requestId, Task task) {
        // The dialog is stored so that onError can dismiss it once the task ends.
        this.progress = TaskRunner.showProgressDialog(this, getString(StringIds.taskProgressTitle), getString(StringIds.taskProgressMessage), task);
    }

    @Override
    public void onSuccess(int requestId, Task task) {
        this.progress = TaskRunner.showProgressDialog(this, getString(StringIds.taskProgressTitle), getString(StringIds.taskProgressMessage), task);
    }

    @Override
    public boolean deleteField(long fieldId) {
        if (!confirmLeave(true)) {
            return false;
        }

        // The field is not removed here; the dialog is shown from the list fragment, and the
        // deletion waits for its answer.
        MessageDialogFragment.showDeleteDialog(this.listFragment, fieldId);
        return true;
    }

    @Override
    public RecordList getFields() {
        return this.getTemplate();
    }

    @Override
    public String getDiscardMessage() {
        return this.getString(StringIds.templateDiscardMessage);
    }

    @Override
    public boolean openField(long rowId, boolean edit, boolean addMode) {
        if (!confirmLeave(true)) {
            return false;
        }

        // The detail pane is brought forward only in add mode; otherwise the current pane stays.
        this.detailFragment.showField(this.getTemplate().findById(rowId), edit, this.getTemplate().getFields(true));
        if (addMode) {
            this.showDetailPane();
        }
        return true;
    }

    @Override
    public View getSecondaryView() {
        return this.findViewById(ViewIds.templateFieldDetailPane);
    }

    @Override
    public boolean showFieldMenu() {
        if (!confirmLeave(true)) {
            return false;
        }

        // An unmodified template finishes without saving and without the warning check.
        if (this.getTemplate().getLastModified() <= 0) {

            return this.finishIfSaved(false);

        } else {

            final SaveTemplateTask saver = this.new SaveTemplateTask();

            // With flag 2 set, the save runs through TaskRunner. A failed save throws, so the
            // runner reports an error and the activity stays open. false is returned because the
            // outcome arrives later in onError.
            if (this.getTemplate().matchesFlags((short) 2)) {
                this.activityHelper.executeRunnable(0, new Runnable() {
                    @Override
                    public void run() {
                        saver.run();
                        if (!saver.saved) {
                            throw new IllegalStateException("Template not saved");
                        }
                    }
                });
                return false;
            }

            // Without flag 2, the save runs synchronously right here.
            saver.run();

            return saver.saved ? this.finishIfSaved(true) : false;
        }
    }

    @Override
    public boolean checkField(ExtendedColumn field, long saveMode) {
        // A negative saveMode saves nothing and shows the field again, read-only.
        if (saveMode < 0) {

            this.selectField(field.getId(), false, false);

        } else {
            RecordField column = null;
            try {
                // A negative id marks a new field to add; any other id updates an existing one. A
                // null result or an exception returns false, which leaves the editor open.
                column = (field.getId() < 0) ? this.getTemplate().addField(field) : this.getTemplate().updateField(field);
            } catch (Throwable error) {
                TApplication.logException("Error while saving field " + field, error);
            }

            if (column == null) {
                return false;
            }
            // Shows the saved column with list focus and switches to the list pane.
            this.showField(column, false, true, false);
        }

        return true;
    }

    @Override
    public boolean shouldPopBackStack() {
        // Only a last-modified value of exactly 0 leaves at once; otherwise a prompt dialog is
        // shown and the back-stack pop is blocked.
        if (this.getTemplate().getLastModified() == 0) {
            // template not modified
            return true;

        } else {
            MessageDialogFragment.showPromptDialog(this);
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(LayoutResources.TEMPLATE_FIELDS_LIST_LAYOUT);

        FragmentManager fm = this.getSupportFragmentManager();
        // Both fragments come from the layout set above, so setContentView must run first.
        this.listFragment = (TemplateFieldsListFragment) fm.findFragmentById(ViewIds.templateFieldsListFragment);
        this.detailFragment = (TemplateFieldDetailFragment) fm.findFragmentById(ViewIds.templateFieldDetailFragment);

        this.activityHelper = TaskRunner.getInstance();
        this.templateStore = new ItemController(this);

        // Must run before onResume, which reads the template.
        this.loadTemplate(savedInstanceState);

        ActivityUtil.enableHomeUp(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (this.confirmLeave(true)) {
                ActivityUtil.switchActivity(this, ItemsListActivity.class);
            }
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        // Detached so task callbacks do not reach a paused activity; onResume attaches the
        // listener again.
        this.activityHelper.clearListener();

        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A saved copy in the bundle replaces the current working copy.
        this.loadTemplate(savedInstanceState);
    }

    @Override
    public void onResume() {
        this.activityHelper.setListener(this);

        super.onResume();

        // When neither fragment shows a field, the first column is displayed.
        if (!this.detailFragment.hasField() && this.listFragment.getSelectedPosition() < 0) {
            this.showField(this.getTemplate().getColumn(0), false, false, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("template", this.template);
    }

    @Override
    public TemplateFieldDetailFragment getDetailGuard() {
        return this.detailFragment;
    }

    @Override
    public TemplateFieldsListFragment getListFragmentHost() {
        return this.listFragment;
    }

    public final void loadTemplate(Bundle savedInstanceState) {
        // The parcelled copy keeps unsaved edits across recreation.
        if (savedInstanceState != null) {
            // restore template definition
            this.template = savedInstanceState.getParcelable("template");
        }

        // With nothing restored, editing starts from a fresh snapshot.
        if (this.template == null) {
            this.template = TemplateHolder.getInstance(this).snapshot();
        }
    }

    public final void onTemplateFieldChanged(long fieldId) {
        // When hideField returns true, the first column is shown with list focus.
        if (this.getTemplate().hideField(fieldId)) {
            this.showField(this.getTemplate().getColumn(0), false, true, false);
        }
    }

    public final void selectField(long fieldId, boolean edit, boolean closable) {
        this.showField(this.getTemplate().findById(fieldId), edit, false, closable);
    }

    public final boolean finishIfSaved(boolean canSaveTemplate) {
        // While the warning dialog is shown, the activity stays open and false is returned;
        // otherwise the activity finishes with RESULT_OK.
        if (canSaveTemplate && MessageDialogFragment.showWarningDialog(this, false)) {
            return false;
        }

        this.setResult(RESULT_OK);
        this.finish();
        return true;
    }

    public final void showField(ExtendedColumn field, boolean edit, boolean setFocus, boolean closable) {
        // The list selection and the detail must change together so they show the same field;
        // closable chooses the detail pane over the list pane.
        this.listFragment.selectField(field, setFocus);
        this.detailFragment.showField(field, edit, this.getTemplate().getFields(true));
        if (closable) {
            this.showDetailPane();
        } else {
            this.showListPane();
        }
    }
}

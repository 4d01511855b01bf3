package com.milerio.inventory.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import app.format.AppPreferences;
import app.format.SoundPlayer;
import app.compat.ActivityUtil;
import app.compat.MediaUtil;
import com.milerio.stdio.device.DeviceState;
import app.ui2.MessageDialogFragment;
import app.ui2.QuantityInputDialog;
import app.itemslist.ItemsListController;
import app.ids.LayoutResources;
import app.ids.MenuResources;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.items.IndexedValues;
import app.items.ItemStore;
import app.items.Template;
import inventory.template.ItemController;
import inventory.template.TemplateHolder;
import app.permission.AskPermissionManager;
import app.scanner.ScannerDefinition;
import app.scanner.ScannerPreferences;
import data.csv.ValueConverter;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.fragment.ItemDetailFragment;
import com.milerio.inventory.android.fragment.ItemsListFragment;
import com.milerio.inventory.android.fragment.MultiChoiceDialogFragment;

import java.io.File;

public class ItemsListActivity extends ListDetailFragmentActivity implements ItemsListFragment.ItemsActivityInteraction,
        ItemDetailFragment.ActivityInteraction, BluetoothDeviceManager.DeviceDataListener {
    /** Message handler. */
    public static final MessageHandler handler = new MessageHandler();
    /** Views: list fragment. */
    public ItemsListFragment listFragment;
    /** Views: detail fragment. */
    public ItemDetailFragment detailFragment;
    public Toast toast;

    /** When the exit hint was shown; a short toast shows for two seconds. */
    public long toastShownAt;
    public String barcode;
    /** Inventory. */
    public ItemController inventory;
    /** Pending action. */
    public int action;
    /** Bluetooth presenter */
    public BluetoothDeviceManager bluetoothPresenter;
    /** Request code: field ID. */
    public int fieldId;
    public Bitmap image;
    public Uri imageUri;

    public Uri fileUri;

    /** Request codes. */
    private static final int REQUESTCODE_NAVIGATION = 4;
    private static final int REQUESTCODE_SETTINGS = 3;
    private static final int REQUESTCODE_SCAN = 8;
    private static final int REQUESTCODE_LABELS = 6;
    private static final int REQUESTCODE_TEMPLATE = 7;

    private static final int REQUESTCODE_CAMERA_THUMBNAIL = 1001;
    private static final int REQUESTCODE_CAMERA_PICTURE = 1002;
    private static final int REQUESTCODE_GALLERY = 1005;
    private static final int REQUESTCODE_STORAGE_PICTURE = 1006;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Create activity
        super.onCreate(savedInstanceState);

        // Welcome activity...
        if (WelcomeActivity.launchIfNewVersion(this)) {
            return;
        }

        // Initialize views
        inventory = initViews(super.getSupportFragmentManager());

        // Create presenter
        bluetoothPresenter = new BluetoothDeviceManager((ApplicationInventory) super.getApplication());
        // Paired with pause() in onDestroy. release() in onPause and setDataListener in onResume
        // run on every pause and resume cycle.
        bluetoothPresenter.resume();

        // Initialize
        action = ACTION_RELOAD;

        // Restore state
        restoreState(savedInstanceState);
    }

    /* ------------------------- Override: Activity------------------------- */

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes any configuration change to the drawer toggle
        drawerToggleOf(drawerController).onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the options menu
        getMenuInflater().inflate(MenuResources.items_list, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Destroy activity
        super.onDestroy();

        // Stop
        if (bluetoothPresenter != null) {
            bluetoothPresenter.pause();
        }

        // Drop pending scan messages bound to this instance
        if (handler.activity == this) {
            handler.removeCallbacksAndMessages(null);
            handler.activity = null;
        }

        // Close connection
        if (inventory != null) {
            inventory.closeConnection();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Keyword?
        if (keyCode == KeyEvent.KEYCODE_SEARCH && listFragment.isVisible() && confirmLeave(true)) {
            // Search
            super.showListPane();

            listFragment.focusSearch();

            // Mark as handled
            return true;
        }

        // Fall through
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Select item
        final int id = item.getItemId();
        if (id == ViewIds.menu_labels) {
            // Launch labels
            startActivityForResult(new Intent(this, LabelsListActivity.class), REQUESTCODE_LABELS);

            // Handled
            return true;
        } else if (id == ViewIds.menu_synchronize) {
            // Launch synchronization
            startActivityForResult(new Intent(this, ItemsSynchronizeActivity.class), REQUESTCODE_NAVIGATION);

            // Handled
            return true;
        } else if (id == ViewIds.menu_template_fields) {
            // Launch template editor
            startActivityForResult(new Intent(this, TemplateFieldsListActivity.class), REQUESTCODE_TEMPLATE);

            // Handled
            return true;
        } else if (id == ViewIds.menu_preferences) {
            // Launch preferences
            startActivityForResult(new Intent(this, PreferencesActivity.class), REQUESTCODE_SETTINGS);

            // Handled
            return true;
        }

        // Fall through to parent
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Passes the event to the action bar drawer toggle
        if (drawerToggleOf(drawerController).onOptionsItemSelected(item)) {
            return true;
        }

        // Fall through
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pause activity
        super.onPause();

        // Release data
        bluetoothPresenter.release();
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        // Create activity
        super.onPostCreate(savedInstanceState);

        // Synchronize the indicator with the state of the linked DrawerLayout
        // after onRestoreInstanceState has occurred.
        drawerToggleOf(drawerController).syncState();
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Restore state
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Resume activity
        super.onResume();

        // Set listener
        bluetoothPresenter.setDataListener(this);

        // Reload view
        final TemplateHolder template = inventory.getTemplateHolder();
        final boolean closeDetail;
        // ACTION_NEW rebinds the detail pane to the template and asks applyListState to raise its
        // event. Any other value leaves the list untouched.
        switch (action) {
            case ACTION_RELOAD:
                // Replace list top-list position
                listFragment.reloadItems(false, false);
                closeDetail = false;
                break;
            case ACTION_NEW:
                // Replace list top-list position & show new item
                listFragment.reloadItemsWith(true, false, template);
                detailFragment.bindItem(template);
                super.showListPane();
                closeDetail = true;
                break;
            default:
                closeDetail = false;
                break;
        }

        // Apply state
        this.drawerController.applyListState(template, closeDetail);
        // Reset so the next resume does not reload or rebind again unless a result sets a new
        // action.
        action = ACTION_NONE;

        // scan received?
        if (barcode != null) {
            // Scan received
            handler.sendScannedCode(this, barcode);
            barcode = null;

            // Start scan interval (batch)
            handler.scheduleScan(this);
        }

        // Image set?
        if (image != null) {
            detailFragment.applyImage(fieldId, image);
            image = null;
        }
        if (imageUri != null) {
            detailFragment.applyImageUri(fieldId, imageUri);
            imageUri = null;
        }
    }

    /**
     * fieldId and fileUri must outlive a recreation of this activity while the camera or picker is
     * open. The keys must match those read in restoreState.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Save instance state
        super.onSaveInstanceState(outState);

        outState.putInt("fieldIdForActivityResult", this.fieldId);
        outState.putParcelable("fieldCaptureFileUri", fileUri);
    }

    @Override
    public void onStart() {
        // Start activity
        super.onStart();
        relaunchActivity();
    }

    /**
     * The "NewApi" suppression covers takePersistableUriPermission below. That branch only runs
     * for REQUESTCODE_STORAGE_PICTURE, which selectImage uses only on KitKat and later.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Check by request code
        switch (requestCode) {
            case REQUESTCODE_SETTINGS:
                // Back from settings...
                prepareNewItem();
                // Returning from settings decides between a full new-item rebind and a plain
                // reload.
                break;
            case REQUESTCODE_LABELS:
                // Back from labels...
                this.listFragment.reloadLabelFilter();
                this.action = ACTION_RELOAD;
                break;
            case REQUESTCODE_NAVIGATION:
                // Back from synchronization...
                if (resultCode == Activity.RESULT_OK) {
                    // Refresh item quantities
                    this.inventory.refreshItemCount(true);
                    this.listFragment.reloadLabelFilter();
                    this.action = ACTION_RELOAD;
                }
                break;
            case REQUESTCODE_TEMPLATE:
                // Back from template editor...
                this.action = ACTION_NEW;
                break;
            case REQUESTCODE_SCAN:
                // Handle scanned data
                if (resultCode == Activity.RESULT_OK) {
                    final String result = data.getStringExtra("SCAN_RESULT");
                    // Control characters in the scanned text are replaced by '?' before it is used
                    // as a search query.
                    barcode = ValueConverter.replaceControlChars(result, '?');
                } else {
                    // Cancelled
                    barcode = null;
                }
                break;
            case REQUESTCODE_GALLERY:
                // Take retrieved pictures
                if (resultCode == Activity.RESULT_OK) {
                    // Load picture
                    imageUri = data.getData();
                }
                break;
            case REQUESTCODE_CAMERA_THUMBNAIL:
                // Take retrieved picture
                if (resultCode == Activity.RESULT_OK) {
                    // Load snapshot
                    this.image = (Bitmap) data.getExtras().get("data");
                }
                break;
            case REQUESTCODE_CAMERA_PICTURE:
                // Take retrieved picture
                if (resultCode == Activity.RESULT_OK) {
                    // Load full image
                    MediaUtil.broadcastMediaScan(this, this.fileUri);
                    this.imageUri = this.fileUri;
                }
                // Cleared whether or not the capture succeeded, so a later result cannot reuse a
                // stale target file.
                this.fileUri = null;
                break;
            case REQUESTCODE_STORAGE_PICTURE:
                // Get the Uri of the selected file
                if (resultCode == Activity.RESULT_OK) {
                    // Return file uri
                    this.imageUri = data.getData();

                    // Keep permissions
                    final int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(this.imageUri, flags);
                }
                break;
            // Request codes not listed here go to the parent activity.
            default:
                // Fall through
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /* ------------------------- Override: DeviceDataListener------------------------- */

    @Override
    public void onDeviceDataReceived(final String data) {
        // Enabled?
        if (this.listFragment.isVisible()) {
            // Set received text as search text
            this.listFragment.setSearchQuery(data, ItemsListFragment.SearchMode.BLUETOOTH);
        }
    }

    @Override
    public void onDeviceStateChanged(final DeviceState state) {
        this.listFragment.onStateChanged("Unknown", state);
    }

    /* ------------------------- Override: ActivityInteraction ------------------------- */

    @Override
    public boolean onDeleteItem(final long rowId) {
        // Can leave?
        if (!confirmLeave(true)) {
            return false;
        }

        // Ask for deletion
        MessageDialogFragment.showDialogForId(this, rowId);

        // Mark as handled
        return true;
    }

    @Override
    public boolean onSearchQuery(final CharSequence query) {
        // Can leave?
        final boolean status;
        // With no item loaded in the detail pane there is nothing to discard, so no confirmation
        // is asked.
        if (this.detailFragment.getRowId2() == null || confirmLeave(true)) {
            // Set key text
            this.detailFragment.setKeyText(query);

            // Reload items
            this.listFragment.reloadItems(true, true);
            status = true;
        } else {
            // Fail
            status = false;
        }

        // Return status
        return status;
    }

    @Override
    public boolean onSelectRows(final ItemStore.Record[] rows) {
        // Can leave?
        if (!confirmLeave(true)) {
            return false;
        }

        // Select items
        MultiChoiceDialogFragment.showItemsFromActivity(this, rows);

        // Mark as handled
        return true;
    }

    @Override
    public void setFieldFlag(final int fieldId, final boolean capture) {
        // Remember field index
        this.fieldId = fieldId;
        final Intent intent;
        // Select mode...
        if (capture) {
            // Create intent for capturing a thumbnail image
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // super is called directly, so no leave prompt appears here.
            super.startActivityForResult(intent, REQUESTCODE_CAMERA_THUMBNAIL);
        } else {
            // Create intent for capturing a full-size image
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Launch a request with a new target file
            try {
                // Prepare
                final File file = MediaUtil.createMediaFile(1, "Inventory");
                if (file != null) {
                    // The FileProvider authority is built as package name plus ".provider" and
                    // must match a provider declared for this app.
                    this.fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.fileUri);

                // Launch
                super.startActivityForResult(intent, REQUESTCODE_CAMERA_PICTURE);
            } catch (final Throwable e) {
                // Error...
                TApplication.logException("Error while starting " + intent, e);
            }
        }
    }

    /** Lets the user pick an image for the selected field. */
    @Override
    public void selectImage(final int fieldId) {
        // Remember field index
        this.fieldId = fieldId;
        final Intent intent = new Intent();
        intent.setType("image/*");
        final String title = "Select Picture";

        // Before KitKat use the image galleries, else the document storage providers
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Launch picture from gallery
            intent.setAction(Intent.ACTION_GET_CONTENT);
            super.startActivityForResult(Intent.createChooser(intent, title), REQUESTCODE_GALLERY);
        } else {
            // Launch document storage provider
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            super.startActivityForResult(Intent.createChooser(intent, title), REQUESTCODE_STORAGE_PICTURE);
        }
    }

    @Override
    public void openImageViewer(final Uri uri) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");

        // Request for read URI permission
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starts nothing when no app can view images, instead of throwing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemNameChanged(final CharSequence value, final long rowId) {
        // Can leave?
        if (!confirmLeave(true)) {
            return false;
        }

        final AppPreferences inventory = getSettings();

        // Load item in detail fragment
        this.detailFragment.loadItem(rowId, inventory.isDetailViewMode());
        // Shows the detail pane only if auto-show is enabled. The item is loaded either way.
        if (inventory.isEditModeAutoShow()) {
            super.showDetailPane();
        }

        // Mark as handled
        return true;
    }

    @Override
    public boolean onItemSelected(final long rowId, final boolean editMode) {
        // Can leave?
        if (!confirmLeave(true)) {
            return false;
        }

        // Load item in detail fragment and show it
        final AppPreferences settings = getSettings();
        final boolean viewMode = editMode || settings.isDetailViewMode();
        this.detailFragment.loadItem(rowId, viewMode);
        super.showDetailPane();

        // Mark as handled
        return true;
    }

    @Override
    public boolean startBarcodeScan() {
        // Can leave?
        if (!confirmLeave(true)) {
            return false;
        }

        // Get configured scanner
        final AppPreferences inventory = getSettings();
        final ScannerPreferences config = inventory.getBarcodeConfig();
        final ScannerDefinition scanner = config.getScanner();
        // No configured scanner means no intent, and the method returns false.
        Intent intent = null;
        if (scanner != null) {
            intent = scanner.createIntent(this);
            // The scanner's intent is sent with the ZXing scan action. Its result comes back in
            // the "SCAN_RESULT" extra read in onActivityResult.
            intent.setAction("com.google.zxing.client.android.SCAN");
        }

        // Start...
        if (intent != null) {
            try {
                super.startActivityForResult(intent, REQUESTCODE_SCAN);
                return true;
            } catch (final Throwable e) {
                TApplication.logException("Error while starting " + intent, e);
            }
        }

        // Not started
        return false;
    }

    @Override
    public void commitItem(final ItemStore.Record<Template> template, final ItemStore.Record<IndexedValues> item,
            final boolean editMode) {
        // Reload list fragment
        final boolean updateIndex = this.listFragment.getSelectedItemId() != item.getRowId();
        MessageDialogFragment.showWarningDialog(this, true);

        // Reload items
        this.listFragment.reloadItems(updateIndex, false);

        // Check saving mode...
        handleSaveResult(editMode);
    }

    @Override
    public boolean onFilterChanged(final CharSequence query, final ItemsListFragment.SearchMode searchMode,
            final ItemStore.Record[] selection) {
        // Can leave?
        if (!confirmLeave(true)) {
            return false;
        }

        // Decide whether the detail view is shown
        final boolean detailView;
        final AppPreferences settings;
        // A null mode always shows the detail pane. A user search keeps the current pane. Other
        // sources follow the auto-show setting.
        if (searchMode == null) {
            // Set in detail view
            detailView = true;
        } else if (searchMode == ItemsListFragment.SearchMode.USER) {
            // Keep the current view
            detailView = false;
        } else {
            // Set in detail view, if setting requires auto-show
            settings = getSettings();
            detailView = settings.isEditModeAutoShow();
        }

        // Bind list fragment item
        Long rowId = this.detailFragment.getRowId2();
        this.detailFragment.updateForm(rowId != null, query, selection, detailView);

        // Set detail view?
        if (detailView) {
            super.showDetailPane();
        }

        // Mark as handled...
        return true;
    }

    @Override
    public View getSecondaryView() {
        return super.findViewById(ViewIds.secondary_pane);
    }

    @Override
    public String getDiscardMessage() {
        return getString(StringIds.discard_message);
    }

    @Override
    public ItemDetailFragment getDetailGuard() {
        return detailFragment;
    }

    @Override
    public ItemsListFragment getListFragmentHost() {
        return listFragment;
    }

    @Override
    public ItemDetailFragment getDetailFragment() {
        return detailFragment;
    }

    @Override
    public ItemsListFragment getListFragment() {
        return listFragment;
    }

    @Override
    public boolean shouldPopBackStack() {
        // Multiple presses?
        // A text toast has no view from Android 11 on, so the hint counts as showing for its
        // duration.
        if (toast != null && SystemClock.uptimeMillis() - toastShownAt < 2000) {
            return true;
        }
        toast = Toast.makeText(this, StringIds.back_exit_hint, Toast.LENGTH_SHORT);
        toast.show();
        toastShownAt = SystemClock.uptimeMillis();
        return false;
    }

    /**
     * Every launch through this method first asks confirmLeave(true). If the user declines,
     * nothing starts. Calls to super.startActivityForResult skip this prompt, as the image and
     * scan launches do.
     */
    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // Can leave?
        final boolean canLeave = confirmLeave(true);
        if (canLeave) {
            // Start activity
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public BluetoothDeviceManager getActivityHost() {
        return bluetoothPresenter;
    }

    @Override
    public ItemController getInventory() {
        return inventory;
    }

    @Override
    public SoundPlayer getUsageTracker() {
        return SoundPlayer.getInstanceFromActivity(this);
    }

    @Override
    public boolean setQuantity(final int id, final Long itemId, final double newQuantity,
            final Double decreaseQuantity) {
        // Loaded correct detail fragment?
        final Long rowId = this.detailFragment.getRowId2();
        // If the quantity belongs to another item, that item is loaded first, so the form changes
        // below apply to it.
        if (itemId != null && !itemId.equals(rowId)) {
            final AppPreferences viewMode = getSettings();
            this.detailFragment.loadItem(itemId, viewMode.isDetailViewMode());
        }

        // Directly subtract?
        if (decreaseQuantity != null) {
            saveItem(itemId, id, newQuantity, decreaseQuantity);
        } else {
            // Show quantity dialog
            QuantityInputDialog.showQuantityDialog(this, id, itemId == null ? -1 : itemId, newQuantity);
        }

        // Mark as handled
        return true;
    }

    @Override
    public boolean onDialogResult(final int callId, final Object result) {
        switch (callId) {
            case 50:
                PreferencesActivity.openIabList(this);
                return true;
            case 51:
                // Start device
                bluetoothPresenter.startDevice();
                return true;
            case 54:
                // result must be a non-null Boolean here, or unboxing throws.
                if ((Boolean) result) {
                    // Validate current item
                    this.detailFragment.validateDetail();
                } else {
                    // Leave edit mode
                    this.detailFragment.endEditing(false);
                    handleSaveResult(false);
                }
                return true;
            case 55:
                if ((Boolean) result) {
                    PreferencesActivity.openIabList(this);
                }
                return true;
            case 11:
                // Add a new tag to detail pane
                detailFragment.addTag(result.toString());
                return true;
            case 12:
                // Increase or decrease a quantity by an entered number
                QuantityInputDialog.showNewDialog(this.detailFragment);
                return true;
            case 13: {
                // Increase or decrease a quantity by an entered number
                final QuantityInputDialog.QuantityState status =
                        (QuantityInputDialog.QuantityState) result;

                // Directly save quantity?
                final Long rowId = status.getItemId();
                // Without a row the quantity only changes the form. With a row it is saved
                // directly.
                if (rowId == null) {
                    // Set in template fields
                    this.detailFragment.applyQuantity(status.getFieldId(), status.getNewQuantity(), 2);
                } else {
                    saveItem(rowId, status.getFieldId(), status.getOldQuantity(), status.getNewQuantity());
                }
                return true;
            }
            case 14: {
                // Set selected tags in detail fragment
                final ItemStore.Record[] tags = (ItemStore.Record[]) result;
                // If the tags cannot be applied to the current form, the form is rebuilt with
                // them.
                if (!this.detailFragment.applyTags(tags, true)) {
                    this.detailFragment.updateForm(true, this.listFragment.getSearchText(), tags, true);
                }
                return true;
            }
            case 15: {
                // Set selected tags in list fragment & detail fragment
                final ItemStore.Record[] selection = (ItemStore.Record[]) result;
                this.listFragment.setSelectedItems(selection);
                this.listFragment.reloadItems(false, false);
                this.detailFragment.applyTags(selection, false);
                return true;
            }
            case 16: {
                // Delete, if confirmed
                final Long rowId = (Long) result;
                // Only a non-null id whose deletion succeeds clears the form and returns to the
                // list. The call still counts as handled either way.
                if (rowId != null && this.inventory.deleteItem(rowId)) {
                    // Back to list fragment
                    this.detailFragment.updateForm(true, this.listFragment.getSearchText(), null, false);

                    // Reload items
                    this.listFragment.reloadItems(true, false);
                    super.showListPane();
                }
                return true;
            }
            // Unknown call ids are reported as not handled.
            default:
                return false;
        }
    }

    /* ------------------------- Helpers ------------------------- */

    /**
     * Handles a save result.
     *
     * @param editMode
     *            Is currently in edit mode?
     */
    public final void handleSaveResult(final boolean editMode) {
        final AppPreferences settings = getSettings();

        // Auto-new takes precedence over auto-close. It only applies when saving from edit mode,
        // and it keeps the current tags.
        if (editMode && settings.isEditModeAutoNew()) {
            // Reset detail fragments' controls for a new item
            this.detailFragment.updateForm(true, null, this.detailFragment.getTags(), true);

            Toast.makeText(this, StringIds.new_item_prepared, Toast.LENGTH_SHORT).show();
        } else if (settings.isEditModeAutoClose()) {
            // Display list fragment
            super.showListPane();
        }
    }

    /**
     * Saves a quantity change and notifies the user.
     *
     * @param rowId
     *            Row to update the quantity for
     * @param field
     *            Field key
     * @param quantity
     *            Recent quantity
     * @param subtract
     *            Subtracted quantity
     * @return {@code true} if went OK; {@code false} otherwise
     */
    public final boolean saveItem(final Long rowId, final int field, final double quantity,
            final double subtract) {
        // Error?
        if (!this.detailFragment.applyQuantity(field, subtract, 0)) {
            return false;
        }

        // Save
        final boolean saved =
                this.inventory.updateQuantity(rowId, field, quantity, subtract, this.detailFragment.isModified());
        if (!saved) {
            // Show error toast
            Toast.makeText(this, StringIds.error_saving, Toast.LENGTH_SHORT).show();
        } else {
            MessageDialogFragment.showWarningDialog(this, true);

            // Reload list fragment
            this.listFragment.reloadItems(false, false);
        }

        // Play sound for the save result
        SoundPlayer.getInstanceFromActivity(this).playAlertSound(saved);
        // Passes false, so after a quantity save only auto-close can apply, never auto-new.
        handleSaveResult(false);
        return saved;
    }

    /**
     * Restores the state of this activity.
     *
     * @param savedInstanceState
     *            State
     * @return {@code true} if could be restored; {@code false} otherwise
     */
    public final boolean restoreState(final Bundle savedInstanceState) {
        final boolean success;
        if (savedInstanceState == null) {
            this.fieldId = -1;
            this.fileUri = null;
            success = false;
        } else {
            this.fieldId = savedInstanceState.getInt("fieldIdForActivityResult", -1);
            this.fileUri = (Uri) savedInstanceState.getParcelable("fieldCaptureFileUri");
            success = true;
        }

        // Finish
        return success;
    }

    /** Checks the permissions required by this activity. */
    public boolean relaunchActivity() {
        // Runs on every onStart. The result is not used there.
        return AskPermissionManager.getInstanceForActivity(this, 0, ItemsListActivity.class).checkPermissions();
    }

    /**
     * Prepares data for a new item.
     */
    public void prepareNewItem() {
        // Modified template?
        if (this.inventory.consumeModifiedFlag(true)) {
            // Reset selection
            this.listFragment.setSelectedItems(null);
            this.action = ACTION_NEW;
        } else {
            // Reload
            this.action = ACTION_RELOAD;
        }
    }

    /** Action: none */
    private static final int ACTION_NONE = 0;
    /** Action: reload list */
    private static final int ACTION_RELOAD = 1;
    /** Action: show new template */
    private static final int ACTION_NEW = 3;

    /**
     * Initializes the widgets the views in this activity.
     *
     * @return Manager of views
     */
    public ItemController initViews(final FragmentManager fm) {
        // Setup the UI
        super.setContentView(LayoutResources.activity_items_list);

        // Initialize fragments
        this.detailFragment = (ItemDetailFragment) fm.findFragmentById(ViewIds.item_detail_fragment);
        this.listFragment = (ItemsListFragment) fm.findFragmentById(ViewIds.items_list_fragment);

        // Initialize drawer
        this.drawerController = new DrawerController();
        ActivityUtil.enableHomeUp(this);

        // Create inventory
        return new ItemController(this);
    }

    public class DrawerController {
        /** Drawer layout. */
        public DrawerLayout drawerLayout;
        /** Adapter. */
        public ItemsListController listAdapter;
        /** Drawer toggle. */
        public ActionBarDrawerToggle drawerToggle;

        public DrawerController() {
            // Views.
            this.drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);
            ListView listView = (ListView) findViewById(ViewIds.drawer_list);

            // Adapter
            this.listAdapter = new ItemsListController(ItemsListActivity.this, listView);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            this.drawerLayout = (DrawerLayout) findViewById(ViewIds.drawer_layout);
            this.drawerToggle = new ActionBarDrawerToggle(ItemsListActivity.this, this.drawerLayout,
                    StringIds.drawer_open, StringIds.drawer_close) {
                /** Timestamp. */
                private long timestamp;

                @Override
                public void onDrawerOpened(final View drawerView) {
                    // Marks when the drawer was opened, so closing it can tell whether the adapter
                    // changed since then.
                    this.timestamp = System.currentTimeMillis();
                }

                @Override
                public void onDrawerClosed(final View drawerView) {
                    // Reload?
                    if (listAdapter.getLastChangeTime() > this.timestamp) {
                        // Reload items
                        listFragmentOf(ItemsListActivity.this).reloadItems(false, false);
                    }
                }
            };

            // Listener
            this.drawerLayout.setDrawerListener(this.drawerToggle);
        }

        /** Applies a new list state. */
        public void applyListState(final TemplateHolder template, final boolean throwEvent) {
            this.listAdapter.updateItems(template, throwEvent);
        }
    }

    /**
     * Returns the preferences of this application.
     *
     * @return Preferences
     */
    public final AppPreferences getSettings() {
        final ApplicationInventory app = (ApplicationInventory) super.getApplication();
        return app.getInventory();
    }

    public DrawerController drawerController;

    public static class MessageHandler extends Handler {
        /** Activity. */
        public ItemsListActivity activity;

        public MessageHandler() {

        }

        /** Schedules the next scan, if batch scanning is enabled. */
        public boolean scheduleScan(final ItemsListActivity activity) {
            // Check preferences
            final AppPreferences inventory = ItemsListActivity.settingsFor(activity);
            final ScannerPreferences config = inventory.getBarcodeConfig();
            if (!config.isBatchEnabled()) {
                // Batch not enabled
                return false;
            }

            // Update reference
            this.activity = activity;

            // Send message when done
            final Message msg = super.obtainMessage(WHAT_SCAN_DELAY);
            // getBatchPause() is the delay in milliseconds before the next scan is started.
            super.sendMessageDelayed(msg, config.getBatchPause());

            // Fine
            return true;
        }

        /** Sends a barcode. */
        public void sendScannedCode(final ItemsListActivity activity, final String code) {
            // Update reference
            this.activity = activity;

            // Post scanned code
            final Message msg = super.obtainMessage(WHAT_SCAN_RESULT);
            msg.obj = code;
            super.sendMessage(msg);
        }

        /** What #1: Scan delayed. */
        private static final int WHAT_SCAN_DELAY = 0;
        /** What #2: Scan result. */
        private static final int WHAT_SCAN_RESULT = 1;

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case WHAT_SCAN_DELAY:
                    // Start a new batch scan
                    activity.startBarcodeScan();
                    break;
                case WHAT_SCAN_RESULT:
                    // Use scanned code as search text
                    final String text = (String) msg.obj;
                    listFragmentOf(activity).setSearchQuery(text, ItemsListFragment.SearchMode.CAMERA);
                    break;
            }
        }
    }

    /**
     * Returns the preferences of this application.
     *
     * @param activity Activity
     * @return Preferences
     */
    public static AppPreferences settingsFor(final ItemsListActivity activity) {
        return activity.getSettings();
    }

    /**
     * Returns the item list fragment of this activity.
     *
     * @param activity Activity
     * @return List fragment
     */
    public static ItemsListFragment listFragmentOf(final ItemsListActivity activity) {
        return activity.listFragment;
    }

    /**
     * Returns the drawer toggle of this drawer controller.
     *
     * @param controller Controller
     * @return Toggle
     */
    public static ActionBarDrawerToggle drawerToggleOf(final DrawerController controller) {
        return controller.drawerToggle;
    }
}

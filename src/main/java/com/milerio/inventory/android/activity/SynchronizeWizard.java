/*
 * Multi-page wizard that collects the settings for an inventory import or export, either to a CSV
 * or XML file or to a Google spreadsheet. Pages sit in a ViewFlipper with indexes 0 start, 1 CSV,
 * 2 XML, 3 Google, 4 options and 5 last. Format codes 1 to 3 from getSelectedFormat double as the
 * index of the format's page. The activity implements SynchronizeInfo by reading its own widgets,
 * and it is wrapped in SynchronizeInfoParcel both for saved state and for the result intent. Next
 * validates the page through checkPage before navigate. For Google, navigate starts authentication
 * until showMessage supplies a spreadsheet id and calls navigate again.
 */
package com.milerio.inventory.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.auth.GoogleAccountHelper;
import app.compat.ActivityUtil;
import app.ids.ArrayIds;
import app.ids.LayoutResources;
import app.ids.StringIds;
import app.ids.ViewIds;

import com.milerio.android.auth.widget.FormEditAccount;
import com.milerio.android.google.auth.AbstractAuthActivity;
import com.milerio.inventory.android.ApplicationInventory;

import java.io.File;

import app.sync.SynchronizeInfo;
import app.sync.SynchronizeInfoParcel;

/**
 * Wizard enabling the user to enter parameters for imports and exports,
 * file-based (CSV or XML) or with Google spreadsheets.
 */
public class SynchronizeWizard extends AbstractAuthActivity implements SynchronizeInfo,
        DialogInterface.OnClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /*
     * Nested classes
     */

    /**
     * Internal click listener for the next and back buttons.
     */
    public class StepClickListener implements View.OnClickListener {
        /**
         * True for the Back button, which moves without validating the current page.
         */
        public boolean back;

        public StepClickListener(boolean back) {
            this.back = back;
        }

        @Override
        public void onClick(View v) {
            // Validate the current page unless going back
            if (!this.back && !checkPage(getPage())) {
                return;
            }

            navigate(back);
        }
    }

    /*
     * Static fields
     */

    public static final String INVENTORY_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Inventory";

    /*
     * Fields
     */

    public ViewFlipper pageFlipper = null;

    public TextView titleLabel;

    public CheckBox fastModeBox;

    public CheckBox firstOptionBox;

    public CheckBox secondOptionBox;

    public CheckBox thirdOptionBox;

    public TextView fastModeLabel;

    public TextView firstOptionLabel;

    public TextView secondOptionLabel;

    public TextView thirdOptionLabel;

    public FormEditAccount accountField;

    public EditText documentIdField;

    public EditText sheetNameField;

    public EditText csvPathField;

    public Spinner separatorSpinner;

    public EditText xmlPathField;

    public Button nextButton;

    public Button backButton;

    /**
     * Set by updateLabels from the import radio button, and read by getType, the button labels and
     * path validation.
     */
    public boolean importMode;

    /**
     * page is the displayed flipper index. lastPage is where Next becomes Import or Export and
     * then finishes: 4 for import and Google export, and 1 or 2 for CSV or XML export.
     */
    public int page, lastPage;

    /**
     * Stored by showMessage after authentication. It is cleared by showError, by setAccountName
     * and whenever navigation enters page 3 with Google selected.
     */
    public String spreadsheetId;

    private int getPage() {
        return this.page;
    }

    /**
     * @return Checks which file format is selected.
     */
    public final int getSelectedFormat() {
        // The codes 3 Google, 1 CSV and 2 XML are also page indexes. 0 means no format radio is
        // checked, so getNextPageIndex returns the start page.
        if (((RadioButton) super.findViewById(ViewIds.radioFormatGoogle)).isChecked()) {
            return 3;
        }
        if (((RadioButton) super.findViewById(ViewIds.radioFormatCsv)).isChecked()) {
            return 1;
        }
        if (((RadioButton) super.findViewById(ViewIds.radioFormatXml)).isChecked()) {
            return 2;
        }

        return 0;
    }

    /**
     * @return the spinner position of the separator of the given info.
     */
    public final int getSeparatorIndex(SynchronizeInfo info) {
        // Inverse of getSeparator. Semicolon and any unknown separator map to spinner position 0.
        switch (info.getSeparator()) {
        case '\t':
            return 2;

        case ',':
            return 1;

        case ';':
        default:
            return 0;
        }

    }

    public final boolean isValidationNeeded(int format) {
         // The option checkboxes count only for Google or for a non-fast import. For example, a
         // CSV export (format 1, type EXPORT) returns false, so all three isXOptionSet methods
         // report true.
         return format == 3 || this.getType() == TransferType.IMPORT;
    }

    public final boolean checkPage(int page) {
        switch (page) {
        case 0:
            // Leaving the start page refreshes importMode and lastPage from the radios, so the
            // navigation that follows uses the current choice.
            this.updateLabels();
            return true;

        case 1:
            return this.validatePath(this.csvPathField, false);

        case 2:
            return this.validatePath(this.xmlPathField, true);

        case 3:
            return this.validateRequiredFields();

        case 4:
            // With neither the first nor the third option set, the page passes if fast mode or the
            // second option holds; otherwise it warns. Setting either option asks for confirmation
            // instead. Yes then calls navigate directly and skips this check. For example, a fast
            // CSV import needs no validation, so every option reads true and the confirmation
            // appears.
            if (!this.isFirstOptionSet() && !this.isThirdOptionSet()) {
                if (this.getType().isFast() || this.isFirstOptionSet() || this.isSecondOptionSet()
                        || this.isThirdOptionSet()) {
                    return true;
                } else {
                    this.showDialog(4, this.getString(StringIds.syncNoOptionSelected));
                    return false;
                }
            }

            // Ask if the user is sure to continue
            this.showDialog(5,
                    getString(this.importMode ? StringIds.syncConfirmImport : StringIds.syncConfirmExport));
            return false;
            
        default:
            return true;
        }
    }

    public final void navigate(boolean back) {
        int nextPage = back ? this.getPreviousPageIndex() : this.getNextPageIndex();
        // Entering the Google page drops any spreadsheet id, so leaving it forward needs a new
        // authentication.
        if ((this.getSelectedFormat() == 3) && nextPage == 3){
            this.spreadsheetId = null;
        }
        if (back) {
            this.showPage(nextPage);
        } else if (this.getSelectedFormat() == 3 && this.getSpreadsheetId() == null
                && (nextPage == this.lastPage || this.page == this.lastPage)) {
            // Google spreadsheet without a spreadsheet id: authenticate first
            this.startAuthentication();
        } else {
            // Finish on the last page
            if (this.page == this.lastPage) {
                this.finishWithResult(true);
            } else {
                this.showPage(nextPage);
            }
        }
    }

    /**
     * Restore the activity state from the optional bundle or else preferences.
     * Return if a previously saved state was restored.
     */
    public final boolean restoreState(Bundle state) {
        // page comes from the bundle or else starts at 0. The settings come from the bundle's
        // parcel, or from the stored settings profile when there is no bundle or no parcel.
        ApplicationInventory app = (ApplicationInventory) super.getApplication();
        boolean hasState = state != null;

        // Restore local fields
        SynchronizeInfo syncInfo = null;
        if (hasState) {
            page = state.getInt("page");
            syncInfo = (SynchronizeInfo) state.getParcelable("synchronizeInfo");
        } else {
            page = 0;
        }

        if (syncInfo == null) {
            syncInfo = app.getInventory().getSettingsProfile();
        }

        // Options
        ((RadioButton) super.findViewById(syncInfo.getType().isExport() ? ViewIds.radioExport
                : ViewIds.radioImport)).setChecked(true);
        // Google is selected for any format other than XML or CSV.
        int resId = ViewIds.radioFormatGoogle;
        switch (syncInfo.getFormat()) {
        case XML:
            resId = ViewIds.radioFormatXml;
            break;
        case CSV:
            resId = ViewIds.radioFormatCsv;
            break;

        }
        ((RadioButton) super.findViewById(resId)).setChecked(true);

        // The default CSV and XML paths point into this folder, so it is created if it is missing.
        File inventoryDir = new File(INVENTORY_DIR);
        if (!inventoryDir.exists()) {
            inventoryDir.mkdirs();
        }

        boolean readOnly = app.getMinLicenseTier() == 68;
        this.documentIdField.setEnabled(!readOnly);
        this.sheetNameField.setEnabled(!readOnly);

        this.fastModeBox.setChecked(syncInfo.getType().isFast());
        // setChecked calls the listener only when the state changes, and the box starts checked.
        // Calling the listener here makes the enabled state of the option boxes match the restored
        // fast mode either way.
        onCheckedChanged(this.fastModeBox, this.fastModeBox.isChecked());

        // Checking the import or export radio above runs onCheckedChanged, which unchecks fast
        // mode and resets the options. The restored values are therefore applied after it.
        this.firstOptionBox.setChecked(syncInfo.isFirstOptionSet());
        this.secondOptionBox.setChecked(syncInfo.isSecondOptionSet());
        this.thirdOptionBox.setChecked(syncInfo.isThirdOptionSet());

        // Set google sync account
        String accountName = syncInfo.getAccountName2();
        // With no stored account, the helper's Google account name is used. The field keeps its
        // text if neither source gives a name.
        if (accountName == null || accountName.isEmpty()) {
            accountName = GoogleAccountHelper.findGoogleAccountName(this);
        }
        if (accountName != null && !accountName.isEmpty()) {
            accountField.setText(accountName);
        } 

        // An empty stored id counts as none, because getSpreadsheetId maps empty to null.
        this.spreadsheetId = syncInfo.getSpreadsheetId();

        // Document ID
        setFieldText(this.documentIdField, syncInfo.getDocumentId(), StringIds.defaultDocumentId);

        // Worksheet name
        setFieldText(this.sheetNameField, syncInfo.getSheetName(), StringIds.defaultSheetName);

        // CSV file and separator
        setTextOrDefault(this.csvPathField, syncInfo.getCsvPath(), this.getDefaultPath(false));
        this.separatorSpinner.setSelection(this.getSeparatorIndex(syncInfo));

        // XML file
        setTextOrDefault(this.xmlPathField, syncInfo.getXmlPath(), this.getDefaultPath(true));

        // Update the labels for the selected operation
        this.updateLabels();

        return hasState;
    }

    /**
     * Sets importMode and lastPage from the radios, then the texts for the mode. onCreate relies
     * on this running inside restoreState before showPage.
     */
    public final void updateLabels() {
        if (((RadioButton) super.findViewById(ViewIds.radioImport)).isChecked()) {
            this.importMode = true;
            this.lastPage = 4;
            this.titleLabel.setText(StringIds.importTitle);
            this.fastModeBox.setText(StringIds.importFastMode);
            this.fastModeLabel.setText(StringIds.importFastModeHint);
            this.firstOptionBox.setText(StringIds.importFirstOption);
            this.secondOptionBox.setText(StringIds.importSecondOption);
            this.thirdOptionBox.setText(StringIds.importThirdOption);
            this.firstOptionLabel.setText(StringIds.importFirstOptionHint);
            this.secondOptionLabel.setText(StringIds.importSecondOptionHint);
            this.thirdOptionLabel.setText(StringIds.importThirdOptionHint);
        } else {
            // Set the export labels
            this.importMode = false;
            int format = this.getSelectedFormat();
            // For an export, lastPage is the format code: CSV ends on page 1 and XML on page 2.
            // Google is raised to 4 below, and no format gives 0.
            this.lastPage = format;
            switch (format) {
            case 1:
            case 2:
                // Only a Google export has a fast mode: a CSV or XML export is a normal one.
                // Passing false with fastModeBox re-enables the option boxes; their checked states
                // are unchanged.
                this.fastModeBox.setChecked(false);
                this.onCheckedChanged(this.fastModeBox, false);
                break;

            case 3:
                this.lastPage = 4;
                this.titleLabel.setText(StringIds.exportTitle);
                this.fastModeBox.setText(StringIds.exportFastMode);
                this.fastModeLabel.setText(StringIds.exportFastModeHint);
                this.firstOptionBox.setText(StringIds.exportFirstOption);
                this.secondOptionBox.setText(StringIds.exportSecondOption);
                this.thirdOptionBox.setText(StringIds.exportThirdOption);
                this.firstOptionLabel.setText(StringIds.exportFirstOptionHint);
                this.secondOptionLabel.setText(StringIds.exportSecondOptionHint);
                this.thirdOptionLabel.setText(StringIds.exportThirdOptionHint);
                break;
            }
        }
        
    }

    public final void setFieldText(TextView field, String value, int defaultId) {
        setTextOrDefault(field, value, getString(defaultId));
    }

    /**
     * Null or empty values fall back to the default text. Document id and sheet name use string
     * resources; the CSV and XML paths use getDefaultPath.
     */
    public final void setTextOrDefault(TextView field, String value, String defaultValue) {
        if (value == null || (value.length() == 0)) {
            value = defaultValue;
        }

        field.setText(value);
    }

    /**
     * Shows a warning (4) or a yes/no question (5).
     */
    public final boolean showDialog(int messageType, String message) {
        // Type 4 is a warning with only OK. Type 5's Yes calls this activity's onClick, which
        // navigates forward; its No only dismisses. Other types return false and show nothing.
        AlertDialog dialog;

        switch (messageType) {
        case 4:
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(StringIds.syncDialogTitle).setMessage(message)
                    .setNeutralButton(StringIds.buttonOk, null).setCancelable(false).create();
            break;

        case 5:
            dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(StringIds.syncDialogTitle).setMessage(message)
                    .setPositiveButton(StringIds.buttonYes, this).setNeutralButton(StringIds.buttonNo, null)
                    .setCancelable(false).create();
            break;

        default:
            return false;
        }

        dialog.show();
        return true;
    }

    public final void showPage(int page) {
        // Back is disabled on the start page, and on lastPage the Next button reads Import or
        // Export.
        this.backButton.setEnabled(page != 0);

        int stringRes = page == this.lastPage
                ? (this.importMode ? StringIds.buttonImport : StringIds.buttonExport)
                : StringIds.buttonNext;
        this.nextButton.setText(stringRes);

        this.pageFlipper.setDisplayedChild(page);
        this.page = page;

    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);

        // The message received here is stored as the spreadsheet id, and forward navigation
        // resumes from the page the user was on.
        this.spreadsheetId = message;
        navigate(false);
    }

    @Override
    public void showError(String message) {
        super.showError(message);
        // Clearing the id means the next Next on the Google path starts authentication again. The
        // wizard stays on its page and shows the error as a warning.
        this.spreadsheetId = null;        
        this.showDialog(4, message);
    }

    @Override
    public String getAccountName() {
        return this.getAccountName2();
    }

    @Override
    public SynchronizeInfo.TransferType getType() {
        // The fast checkbox picks the fast variant; importMode picks import or export.
        if (this.fastModeBox.isChecked()) {
            return this.importMode ? TransferType.IMPORT_FAST : TransferType.EXPORT_FAST;
        } else {
            return this.importMode ? TransferType.IMPORT : TransferType.EXPORT;
        }
    }

    @Override
    public String getAccountName2() {
        return this.accountField.getText().toString();
    }

    @Override
    public String getDocumentId() {
        return this.documentIdField.getText().toString();
    }

    @Override
    public String getSheetName() {
        return this.sheetNameField.getText().toString();
    }

    @Override
    public String getCsvPath() {
        return this.csvPathField.getText().toString();
    }

    @Override
    public char getSeparator() {
        // Positions must match the separators array resource and getSeparatorIndex: 1 is a comma,
        // 2 a tab, anything else a semicolon.
        switch (this.separatorSpinner.getSelectedItemPosition()) {
        case 1:
            return ',';

        case 2:
            return '\t';

        default:
            return ';';
        }
    }

    @Override
    public String getXmlPath() {
        return this.xmlPathField.getText().toString();
    }

    @Override
    public SynchronizeInfo.FileFormat getFormat() {
        // Returns null when no format radio is checked.
        switch (this.getSelectedFormat()) {
        case 1:
            return SynchronizeInfo.FileFormat.CSV;

        case 2:
            return SynchronizeInfo.FileFormat.XML;

        case 3:
            return SynchronizeInfo.FileFormat.GDOC;

        default:
            return null;
        }
    }

    @Override
    public boolean isFirstOptionSet() {
        // When isValidationNeeded is false the option is reported as set, whatever the checkbox
        // shows.
        if (this.isValidationNeeded(this.getSelectedFormat())) {
            return this.firstOptionBox.isChecked();
        } else {
            return true;
        }
    }

    @Override
    public boolean isSecondOptionSet() {
        if (this.isValidationNeeded(this.getSelectedFormat())) {
            return this.secondOptionBox.isChecked();
        } else {
            return true;
        }
    }

    @Override
    public boolean isThirdOptionSet() {
        if (this.isValidationNeeded(this.getSelectedFormat())) {
            return this.thirdOptionBox.isChecked();
        } else {
            return true;
        }
    }

    @Override
    public String getSpreadsheetId() {
        // Empty and null are both reported as null, which navigate treats as needing
        // authentication.
        return this.spreadsheetId != null && !this.spreadsheetId.isEmpty() ? this.spreadsheetId : null;
    }

    /**
     * From the options page it goes back to the format's page, for example 1 for a CSV import.
     * Every other page goes back to the start.
     */
    public final int getPreviousPageIndex() {
        // From the options page back to the format page, else back to the start page
        if (this.page != 4) {
            return 0;
        }

        return getSelectedFormat();
    }

    /**
     * The start page leads to the format's page and every other page leads to lastPage. Example: a
     * CSV import goes 0, 1, 4, while a CSV export goes 0 then 1, where page equals lastPage and
     * Next finishes.
     */
    public final int getNextPageIndex() {
        // From the start page to the format page, else to the last page
        if (this.page == 0) {
            return getSelectedFormat();
        }

        return this.lastPage;
    }

    @Override
    public String getScope() {
        // OAuth scope string requesting Google Drive and Google Sheets access for the
        // authentication.
        return "oauth2:https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/spreadsheets";
    }

    @Override
    public void setAccountName(String accountName) {
        // A new account invalidates the spreadsheet id, so the Google path authenticates again
        // before moving on.
        this.spreadsheetId = null;
        accountField.setText(accountName);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The fast checkbox disables the options while checked. Any other button, in practice the
        // import and export radios, unchecks fast mode (whose listener re-enables the boxes) and
        // resets the options to first off, second and third on.
        if (buttonView == this.fastModeBox) {
            // Disable the options as they are not checked in this mode
            this.firstOptionBox.setEnabled(!isChecked);
            this.secondOptionBox.setEnabled(!isChecked);
            this.thirdOptionBox.setEnabled(!isChecked);
        } else {
            // Another mode was selected: reset the fast mode and the options
            this.fastModeBox.setChecked(false);

            this.firstOptionBox.setChecked(false);
            this.secondOptionBox.setChecked(true);
            this.thirdOptionBox.setChecked(true);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // Confirmed: continue to the next page
        navigate(false);
    }

    @Override
    public void onClick(View v) {
        // Open web page with more information
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the URL held in the moreInfoUrl string resource with a view intent.
        myIntent.setData(Uri.parse(this.getString(StringIds.moreInfoUrl)));
        startActivity(myIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutId = LayoutResources.synchronizeWizard;
        super.setContentView(layoutId);

        this.pageFlipper = (ViewFlipper) findViewById(ViewIds.pageFlipper);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The order of addPage calls fixes the page indexes 0 to 5 that the format codes and
        // navigation rely on.
        this.addPage(inflater, LayoutResources.syncPageStart);
        this.addPage(inflater, LayoutResources.syncPageCsv);
        this.addPage(inflater, LayoutResources.syncPageXml);
        this.addPage(inflater, LayoutResources.syncPageGoogle);
        this.addPage(inflater, LayoutResources.syncPageOptions);
        this.addPage(inflater, LayoutResources.syncPageLast);

        // Both radios get this listener, so switching between import and export resets fast mode
        // and the options.
        int resId = ViewIds.radioImport;
        ((RadioButton) super.findViewById(resId)).setOnCheckedChangeListener(this);

        resId = ViewIds.radioExport;
        ((RadioButton) super.findViewById(resId)).setOnCheckedChangeListener(this);

        this.titleLabel = (TextView) super.findViewById(ViewIds.wizardTitle);

        this.fastModeLabel = (TextView) super.findViewById(ViewIds.fastModeLabel);
        this.fastModeBox = (CheckBox) super.findViewById(ViewIds.fastModeBox);
        // Checked before the listener is attached, so no callback runs here. restoreState depends
        // on this starting value.
        this.fastModeBox.setChecked(true);
        this.fastModeBox.setOnCheckedChangeListener(this);

        this.firstOptionLabel = (TextView) super.findViewById(ViewIds.firstOptionLabel);
        this.firstOptionBox = (CheckBox) super.findViewById(ViewIds.firstOptionBox);
        this.secondOptionLabel = (TextView) super.findViewById(ViewIds.secondOptionLabel);
        this.secondOptionBox = (CheckBox) super.findViewById(ViewIds.secondOptionBox);
        this.thirdOptionLabel = (TextView) super.findViewById(ViewIds.thirdOptionLabel);
        this.thirdOptionBox = (CheckBox) super.findViewById(ViewIds.thirdOptionBox);

        this.accountField = (FormEditAccount) super.findViewById(ViewIds.account);
        this.documentIdField = (EditText) super.findViewById(ViewIds.documentId);
        this.sheetNameField = (EditText) super.findViewById(ViewIds.sheetName);

        // Tapping the account field disconnects the current account instead of editing it.
        this.accountField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SynchronizeWizard.this.disconnectAccount();
            }
        });

        this.csvPathField = (EditText) super.findViewById(ViewIds.csvPath);
        this.separatorSpinner = (Spinner) super.findViewById(ViewIds.separator);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, ArrayIds.separators,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.separatorSpinner.setAdapter(adapter);

        this.xmlPathField = (EditText) super.findViewById(ViewIds.xmlPath);

        this.nextButton = (Button) this.findViewById(ViewIds.nextButton);
        this.nextButton.setOnClickListener(new StepClickListener(false));

        this.backButton = (Button) this.findViewById(ViewIds.backButton);
        this.backButton.setOnClickListener(new StepClickListener(true));

        // restoreState sets page, importMode and lastPage, which showPage needs for the button
        // states and labels.
        this.restoreState(savedInstanceState);
        this.showPage(this.page);

        ActivityUtil.enableHomeUp(this);

        // Keeps the screen on while the wizard is open.
        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the start page cancels the wizard. On any other page it moves to the previous
        // page without validating.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.page == 0) {
                this.finishWithResult(false);
            } else {
                this.navigate(true);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ActivityUtil.switchActivity(this, ItemsListActivity.class);
            return true;
        }

        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Applies the saved page and settings to the views again through restoreState.
        this.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("page", this.page);

        // The activity itself, read through its SynchronizeInfo getters, is saved as the parcel
        // that restoreState reads back.
        outState.putParcelable("synchronizeInfo", new SynchronizeInfoParcel(this));
    }

    /**
     * Inflates a page and adds it to the page flipper.
     *
     * @return The page view
     */
    public final View addPage(LayoutInflater inflater, int pageId) {
        // Inflated with the flipper as parent for layout parameters but not attached, then added
        // explicitly as the next child.
        View page = inflater.inflate(pageId, this.pageFlipper, false);
        this.pageFlipper.addView(page);

        return page;
    }

    /**
     * Finishes the wizard, returning the synchronization details if valid.
     */
    public void finishWithResult(boolean valid) {
        // Only a valid finish attaches the settings parcel. The result code follows whether an
        // intent was built: RESULT_OK with it, RESULT_CANCELED without.
        Intent resultIntent = null;

        // Was OK clicked?
        if (valid) {
            // Send back the synchronization details as a bundle
            resultIntent = new Intent();
            resultIntent.putExtra("synchronizeInfo", new SynchronizeInfoParcel(this));
        }

        // Report the result code
        super.setResult(resultIntent != null ? RESULT_OK : RESULT_CANCELED, resultIntent);
        super.finish();
    }

    /**
     * @return String containing default path to the XML or CSV file.
     */
    public final String getDefaultPath(boolean xml) {
        // Example: an XML path resolves to INVENTORY_DIR followed by "/data.xml".
        return INVENTORY_DIR + (xml ? "/data.xml" : "/data.csv");
    }

    /**
     * Checks the path string is valid and points to a file.
     * 
     */
    public final boolean validatePath(EditText pathField, boolean xml) {
        // Is the path empty?
        File file;

        // An empty path is replaced by the default and reported as not found, and the page stays.
        if (pathField.getText().length() == 0) {
            pathField.setText(this.getDefaultPath(xml));
            this.showDialog(4, getString(StringIds.fileNotFound, ""));

            return false;
        } else {

            file = new File(pathField.getText().toString());

            if (!this.importMode) {
                // Export: check if the given file exists
                if (file.exists()) {
                    // Asks whether to overwrite. Yes moves forward through onClick without running
                    // this check again.
                    this.showDialog(5,
                            getString(StringIds.fileExists, file.getAbsolutePath()));
                    return false;
                } else {
                    // Check the parent path exists
                    File parent = file.getParentFile();

                    // A missing parent folder is created. Only a failed creation blocks the page.
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        this.showDialog(4,
                                getString(StringIds.cannotCreateFolder, file.getParent()));
                        return false;
                    }
                }
            } else if (!file.exists()) {
                // Import: warn if the file doesn't exist
                this.showDialog(4,
                        getString(StringIds.fileNotFound, file.getAbsolutePath()));
                return false;
            }
            return true;
        }
    }

    public final boolean validateRequiredFields() {
        // Account, document id and sheet name must all be non-empty, or a single warning covers
        // all three.
        if (this.getAccountName2().isEmpty() || this.getDocumentId().isEmpty() || this.getSheetName().isEmpty()) {
            showDialog(4,
                    getString(StringIds.googleFieldsRequired));
            return false;
        } else {
            return true;
        }
    }
}

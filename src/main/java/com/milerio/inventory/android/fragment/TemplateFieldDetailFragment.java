/*
 * A fragment that edits the definition of one template field through a form of custom field views.
 * FieldFormHolder binds a column into those views, reacts to edits, validates them and then acts
 * as the ExtendedColumn that the hosting activity receives. FieldTypeAdapter fills the type
 * spinner with every column type, followed by a header and the template's existing fields. The
 * activity must implement ActivityInteraction, and onAttach casts it to that interface. The
 * uniqueness check, save, delete and field check are all handed to the activity. Change events are
 * handled only between onResume and onPause, which switch the holder's active flag.
 */
package com.milerio.inventory.android.fragment;

import app.format.RecordField;
import app.format.SoundPlayer;
import app.ids.DrawableResources;
import app.ids.LayoutResources;
import app.ids.MenuResources;
import app.ids.StringIds;
import ids.StyleResources;
import app.ids.ViewIds;
import app.items.DefaultTemplate;
import app.items.FilterBuilder;
import app.items.SimpleOption;
import app.items.Template;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milerio.inventory.android.view.TemplateCheckBox;
import com.milerio.inventory.android.view.TemplateColorPicker;
import com.milerio.inventory.android.view.TemplateComboBox;
import com.milerio.inventory.android.view.TemplateEditNumber;
import com.milerio.inventory.android.view.TemplateEditText;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.inventory.android.view.FieldView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;

public class TemplateFieldDetailFragment extends DetailFragment {

    /**
     * Callbacks the hosting activity supplies. onAttach casts the activity to this interface, and
     * the form depends on it for name uniqueness, saving, deleting and checking a field.
     */
    public interface ActivityInteraction extends BaseDialogFragment.DialogResultListener {

        /**
         * Called from validate once for the name (isFunctional true) and once for the synchro name
         * (isFunctional false). The current fieldId is passed so the field can be told apart from
         * others.
         */
        boolean isUniqueName(long id, final String value, boolean isFunctional);

        boolean canSave(long id);

        boolean deleteField(long id);

        boolean checkField(DefaultTemplate.ExtendedColumn field, long id);

    }

    /**
     * A spinner entry for a bare column type. Its key is the enum name, which positionOf matches
     * against, and its value is the localized label from getTypeLabel.
     */
    public class TypeItem implements Template.ColumnOption {

        public final Template.ColumnType type;

        public TypeItem(Template.ColumnType type) {
            this.type = type;
        }

        public Template.ColumnType getColumnType() {
            return type;
        }

        @Override
        public String getKey() {
            return type.name();
        }

        @Override
        public String getValue() {
            return getTypeLabel(type);
        }

        /**
         * A bare type carries no default, so choosing it in the spinner clears the default value
         * view.
         */
        public Object getDefaultValue() {
            return null;
        }

        @SuppressWarnings({"StringBufferReplaceableByString", "StringConcatenationMissingWhitespace"})
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(getValue());
            result.append(' ');
            result.append(getKey());
            return result.toString();
        }

    }

    /**
     * A spinner entry for an existing template field. It reuses the field's type label as its
     * value, but its key is the field's id as a string, so positionOf finds it by id instead of by
     * type name.
     */
    public class TemplateFieldItem extends TypeItem {

        public RecordField field;

        public TemplateFieldItem(RecordField field) {
            super(field.getType());
            this.field = field;
        }

        @Override
        public Object getDefaultValue() {
            return field.getDefaultValue();
        }

        @Override
        public String getKey() {
            return String.valueOf(field.getId());
        }

    }

    /**
     * Adapter for the type spinner. The items array holds TypeItems, then an optional header
     * String, then TemplateFieldItems, and typeCount is the header's index.
     */
    public class FieldTypeAdapter extends BaseAdapter implements TemplateComboBox.ComboAdapter {

        public Object[] items = null;

        // index of the header row separating the types from the template fields, -1 if none
        public int typeCount = -1;

        /**
         * Rebuilds items. One TypeItem is added per ColumnType, then one TemplateFieldItem per
         * given field, except fields whose role is UID or CHECKS_STATE. A header String is added
         * only when at least one field was added. With N types and 2 usable fields the sorted
         * array is the N types, the header at index N, and the fields at N+1 and N+2. With no
         * usable fields there is no header and typeCount is -1.
         */
        public final void loadItems(RecordField[] fields) {
            ArrayList<Object> itemList = new ArrayList<Object>();
            for (Template.ColumnType cType : Template.ColumnType.values()) {
                itemList.add(new TypeItem(cType));
            }
            // Set before sorting; it is right only because the comparator always places every
            // TypeItem ahead of the header.
            typeCount = Template.ColumnType.values().length;
            int fieldCount = (fields == null) ? 0 : fields.length;
            for (int i = 0; i < fieldCount; i++) {
                switch (fields[i].getContent()) {
                    case UID:
                    case CHECKS_STATE:
                        break;
                    default:
                        itemList.add(new TemplateFieldItem(fields[i]));
                        break;
                }
            }
            if (itemList.size() <= typeCount) {
                typeCount = -1;
            } else {
                itemList.add(getString(StringIds.templateFieldsHeader));
            }
            Object[] array = new Object[itemList.size()];
            itemList.toArray(array);
            // types first, then the header, then the template fields
            Arrays.sort(array, new Comparator<Object>() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    int result;
                    // getClass is compared, not instanceof, so a TemplateFieldItem never counts as
                    // the same kind as a plain TypeItem even though it extends it. Items of the
                    // same kind are ordered by label, and the header String is equal only to
                    // itself.
                    if (lhs.getClass() == rhs.getClass()) {
                        if (lhs instanceof String) {
                            result = 0;
                        } else {
                            result = ((TypeItem) lhs).getValue().compareTo(((TypeItem) rhs).getValue());
                        }
                    } else if (lhs instanceof TemplateFieldItem) {
                        result = 200;
                    } else if (rhs instanceof TemplateFieldItem) {
                        result = -300;
                    } else if (lhs instanceof TypeItem) {
                        result = -400;
                    } else if (rhs instanceof TypeItem) {
                        result = 500;
                    } else {
                        result = 600;
                    }
                    return result;
                }
            });
            items = array;
        }

        /**
         * Returns true only when there is no header row, because the header is the one disabled
         * entry.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return (typeCount < 0);
        }

        /**
         * Each call inflates a new view and ignores convertView. A field item shows its field name
         * in the drop-down list and its type label when the spinner is closed. The header row is
         * drawn with the platform's preference category layout.
         */
        public final TextView createView(int position, View convertView, int layoutId, ViewGroup parent, boolean isDropDownView) {
            final String result;
            int selectedLayoutId = layoutId;
            if (items[position] instanceof TemplateFieldItem) {
                TemplateFieldItem field = (TemplateFieldItem) items[position];
                result = isDropDownView ? field.field.getName() : field.getValue();
            } else if (items[position] instanceof Template.ColumnOption) {
                result = ((Template.ColumnOption) items[position]).getValue();
            } else {
                result = items[position].toString();
                selectedLayoutId = android.R.layout.preference_category;
            }
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final TextView view = (TextView) inflater.inflate(selectedLayoutId, parent, false);
            view.setText(result);
            return view;
        }

        /**
         * If nothing has been loaded yet, it loads the bare types only, so the spinner is never
         * left without items.
         */
        @Override
        public int getCount() {
            if (items == null) {
                loadItems(null);
            }
            return items.length;
        }

        @Override
        public Template.ColumnOption getItem(int position) {
            return (Template.ColumnOption) items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up an entry by key, which is a type name for bare types or an id string for
         * fields. The header index is skipped because its item is a String. Returns 0 when op is
         * null or nothing matches, which selects the first sorted type.
         */
        @Override
        public int positionOf(Object op) {
            if (op != null) {
                for (int i = 0; i < items.length; i++) {
                    boolean useIt = (i != typeCount);
                    if (useIt && ((Template.ColumnOption) items[i]).getKey().equals(op)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, android.R.layout.simple_spinner_dropdown_item, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView result = createView(position, convertView, android.R.layout.simple_spinner_item, parent, false);
            // The closed spinner gets the app's spinner text style. Drop-down rows keep the style
            // of the platform layout.
            result.setTextAppearance(getActivity(), StyleResources.spinnerItem);
            return result;
        }

        /**
         * Only the header row is disabled; every other position can be selected.
         */
        @Override
        public boolean isEnabled(int position) {
            return (position != typeCount);
        }

    }

    /**
     * Holds the form's views and the state of the field being edited. It serves as the column
     * passed to ActivityInteraction.checkField, as the listener for every field view, and as the
     * detail callbacks that DetailFragment drives.
     */
    public class FieldFormHolder implements DefaultTemplate.ExtendedColumn, FieldView.OnFieldEventListener, DetailFragment.DetailCallbacks {

        public TemplateEditText descriptionField;

        public TemplateCheckBox readOnlyField;
        public TemplateEditText nameField;
        public TemplateEditText synchroNameField;
        public TemplateCheckBox requiredField;
        public TemplateComboBox typeField;
        public TemplateEditText valuesField;
        public TemplateColorPicker colorField;
        public TemplateCheckBox defaultValueUpdateableField;
        public TemplateEditText defaultValueField;
        public TemplateEditNumber minValueField;
        public TemplateEditNumber maxValueField;
        public View contentPanel;
        public View valuesPanel;

        /**
         * The field's role. It decides which panels are shown, whether required can change, and
         * whether the field can be deleted. bindField or onChanged set it, and it must be non-null
         * before saveState.
         */
        public Template.ColumnRole content;
        /**
         * -1 for a new field. Otherwise it is the id of a stored field, or of an existing field
         * picked in the type spinner.
         */
        public long fieldId;
        /**
         * Parsed from the values view by the most recent validate. It is null until validate
         * succeeds in parsing.
         */
        public Template.ColumnOption[] options;

        // while set, changes of the name are copied to the synchro name / description
        public boolean copyNameToSynchroName;
        public boolean copyNameToDescription;

        /**
         * Set by onResume and cleared by onPause. It starts false, so the bindField call in the
         * constructor sets values without going through onChanged.
         */
        public boolean active = false;

        public FieldFormHolder(View view) {

            descriptionField = (TemplateEditText) view.findViewById(ViewIds.fieldDescription);

            readOnlyField = (TemplateCheckBox) view.findViewById(ViewIds.fieldReadOnly);
            nameField = (TemplateEditText) view.findViewById(ViewIds.fieldName);
            synchroNameField = (TemplateEditText) view.findViewById(ViewIds.fieldSynchroName);
            requiredField = (TemplateCheckBox) view.findViewById(ViewIds.fieldRequired);
            typeField = (TemplateComboBox) view.findViewById(ViewIds.fieldType);
            valuesField = (TemplateEditText) view.findViewById(ViewIds.fieldValues);
            colorField = (TemplateColorPicker) view.findViewById(ViewIds.fieldColor);
            defaultValueUpdateableField = (TemplateCheckBox) view.findViewById(ViewIds.fieldDefaultValueUpdateable);
            defaultValueField = (TemplateEditText) view.findViewById(ViewIds.fieldDefaultValue);

            minValueField = (TemplateEditNumber) view.findViewById(ViewIds.fieldMinValue);
            maxValueField = (TemplateEditNumber) view.findViewById(ViewIds.fieldMaxValue);

            contentPanel = view.findViewById(ViewIds.fieldContentPanel);
            valuesPanel = view.findViewById(ViewIds.fieldValuesPanel);

            // The values view and the advanced views (synchro name and color) start hidden.
            // updateVisibility shows the values view, and the menu toggle shows the advanced
            // views.
            valuesField.setVisibility(View.GONE);
            applyVisibility(View.GONE);

            descriptionField.setOnFieldEventListener(this);
            readOnlyField.setOnFieldEventListener(this);
            nameField.setOnFieldEventListener(this);
            synchroNameField.setOnFieldEventListener(this);
            requiredField.setOnFieldEventListener(this);
            typeField.setOnFieldEventListener(this);
            valuesField.setOnFieldEventListener(this);
            colorField.setOnFieldEventListener(this);
            defaultValueUpdateableField.setOnFieldEventListener(this);
            defaultValueField.setOnFieldEventListener(this);
            minValueField.setOnFieldEventListener(this);
            maxValueField.setOnFieldEventListener(this);

            // The adapter must be set before bindField, because bindField loads the type list
            // through it.
            typeField.setAdapter(new FieldTypeAdapter());

            bindField(null, null);
        }

        /**
         * Reads back the keys that saveState writes, under the same names. The role is stored by
         * its ordinal, so it depends on ColumnRole keeping the same constant order.
         */
        @Override
        public void loadState(Bundle bundle) {
            fieldId = bundle.getLong("form.fieldId");
            descriptionField.restoreState(bundle, "form.fldDesc");
            readOnlyField.restoreState(bundle, "form.fldReadOnly");
            nameField.restoreState(bundle, "form.fldName");
            synchroNameField.restoreState(bundle, "form.fldSynchroName");
            requiredField.restoreState(bundle, "form.fldRequired");
            typeField.restoreState(bundle, "form.fldType");
            valuesField.restoreState(bundle, "form.fldValues");
            colorField.restoreState(bundle, "form.fldColor");
            defaultValueUpdateableField.restoreState(bundle, "form.defaultValueUpdateable");
            defaultValueField.restoreState(bundle, "form.defaultValue");
            minValueField.restoreState(bundle, "form.minValue");
            maxValueField.restoreState(bundle, "form.maxValue");
            content = Template.ColumnRole.values()[bundle.getInt("form.content")];
        }

        @Override
        public void saveState(Bundle bundle) {
            bundle.putLong("form.fieldId", fieldId);
            descriptionField.saveState(bundle, "form.fldDesc");
            readOnlyField.saveState(bundle, "form.fldReadOnly");
            nameField.saveState(bundle, "form.fldName");
            synchroNameField.saveState(bundle, "form.fldSynchroName");
            requiredField.saveState(bundle, "form.fldRequired");
            typeField.saveState(bundle, "form.fldType");
            valuesField.saveState(bundle, "form.fldValues");
            colorField.saveState(bundle, "form.fldColor");
            defaultValueUpdateableField.saveState(bundle, "form.defaultValueUpdateable");
            defaultValueField.saveState(bundle, "form.defaultValue");
            minValueField.saveState(bundle, "form.minValue");
            maxValueField.saveState(bundle, "form.maxValue");
            bundle.putInt("form.content", content.ordinal());
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void logAction(String message) {
            setRecordId(0L, message);
        }

        /**
         * Loads the type list with the given fields, then fills the form. With a null field it
         * sets new-field defaults: id -1, type TEXT, role GENERIC, and both copy flags on so that
         * typing a name also fills the synchro name and description. With an existing column, each
         * property is shown in its view, and both copy flags are turned off so edits to the name
         * leave the other texts alone.
         */
        public void bindField(DefaultTemplate.ExtendedColumn field, RecordField[] options) {
            ((FieldTypeAdapter) typeField.getAdapter()).loadItems(options);
            if (field == null) {
                fieldId = -1L;
                descriptionField.setValue("", 0);
                readOnlyField.setValue(Boolean.valueOf(false), 0);
                nameField.setValue("", 0);
                synchroNameField.setValue("", 0);
                requiredField.setValue(Boolean.valueOf(false), 0);
                typeField.setValue(String.valueOf(Template.ColumnType.TEXT.name()), 0);
                valuesField.setValue("", 0);
                content = Template.ColumnRole.GENERIC;

                copyNameToSynchroName = true;
                copyNameToDescription = true;

                colorField.setValue(null, 0);
                defaultValueUpdateableField.setValue(null, 0);
                defaultValueField.setValue(null, 0);
                minValueField.setValue(null, 0);
                maxValueField.setValue(null, 0);
            } else {
                Template.ColumnType type = field.getType();

                fieldId = field.getId();
                descriptionField.setValue(field.getDescription(), 1);
                // Read-only access maps to the read-only checkbox. A sort order of 1 maps to the
                // default-value-updateable checkbox, and getSortOrder maps it back.
                readOnlyField.setValue(Boolean.valueOf(field.getAccess() == Template.ColumnAccess.READONLY), 1);
                nameField.setValue(field.getName(), 1);
                synchroNameField.setValue(field.getHelpText(), 1);
                requiredField.setValue(Boolean.valueOf(field.isRequired()), 1);
                typeField.setValue(field.getType().name(), 1);
                // For PRICE the options are joined with a flag that differs from other types.
                // updateVisibility titles the values view as currency for that type.
                valuesField.setValue(SimpleOption.joinOptions(field.getOptions(), type == Template.ColumnType.PRICE), 1);
                colorField.setValue(field.getPattern(), 1);
                defaultValueUpdateableField.setValue(Boolean.valueOf(field.getSortOrder() == 1), 1);
                defaultValueField.setValue(type.formatValue(field.getDefaultValue()), 1);
                // The min and max views hold the column's extra value and raw value. getExtraValue
                // and getRawValue read them back.
                minValueField.setValue(field.getExtraValue(), 1);
                maxValueField.setValue(field.getRawValue(), 1);
                content = field.getContent();
                copyNameToSynchroName = false;
                copyNameToDescription = false;

                updateNumberMode(type);
            }
            logAction("setTemplateField " + field);
        }

        /**
         * The flag turns editing off: true disables every view and false enables them. Even when
         * the flag is false, read-only stays disabled while required is checked, required stays
         * disabled for roles that canEditContent rejects, and the type can change only for a new
         * field (fieldId < 0).
         */
        @Override
        public void setEditing(boolean flag) {
            descriptionField.setEnabled(!flag);
            nameField.setEnabled(!flag);
            synchroNameField.setEnabled(!flag);
            readOnlyField.setEnabled((!flag) && (!requiredField.isChecked()));
            requiredField.setEnabled((!flag) && canEditContent());
            typeField.setEnabled((!flag) && (fieldId < 0));
            valuesField.setEnabled(!flag);
            minValueField.setEnabled(!flag);
            maxValueField.setEnabled(!flag);
            defaultValueUpdateableField.setEnabled(!flag);
            defaultValueField.setEnabled(!flag);
            colorField.setEnabled(!flag);

            updateVisibility(getType());
            if (flag) {
                logAction("applyReadOnly=true");
            }
        }

        /**
         * Shows or hides the advanced views together. The menu toggle decides the new state from
         * the synchro name view alone.
         */
        public final void applyVisibility(int v) {
            synchroNameField.setVisibility(v);
            colorField.setVisibility(v);
        }

        /**
         * Types other than INTEGER, DECIMAL and PRICE leave the min/max views in whatever number
         * mode they already had.
         */
        public final void updateNumberMode(Template.ColumnType type) {
            switch (type) {
                case INTEGER:
                    minValueField.setDecimalMode(false);
                    maxValueField.setDecimalMode(false);
                    break;
                case DECIMAL:
                case PRICE:
                    minValueField.setDecimalMode(true);
                    maxValueField.setDecimalMode(true);
                    break;
            }
        }

        @SuppressWarnings({"DuplicateBooleanBranch", "OverlyLongMethod", "MethodWithMoreThanThreeNegations"})
        public final void updateVisibility(Template.ColumnType type) {
            final boolean hideContent;
            boolean showDefault;
            final boolean showRange;
            switch (getContent()) {
                case TIMESTAMP_CREATED:
                case TIMESTAMP_MODIFIED:
                case TOTAL_QUANTITY:
                    hideContent = true;
                    showDefault = false;
                    showRange = false;
                    break;
                case TAGS:
                    hideContent = false;
                    showDefault = false;
                    showRange = false;
                    break;
                case GENERIC:
                default:
                    hideContent = false;
                    showDefault = true;
                    showRange = type.isNumericFor(null);
                    break;
            }
            contentPanel.setVisibility(hideContent ? View.GONE : View.VISIBLE);
            boolean showValues = true;
            switch (type) {
                case IMAGE:
                case IMAGEFILE:
                    showValues = false;
                    showDefault = false;
                    break;
                case MULTIPLE_VALUE:
                    valuesField.setTitle2(getString(StringIds.valuesTitle), true);
                    valuesField.setHowTo(getString(StringIds.valuesHowTo));
                    break;
                case PRICE:
                    valuesField.setTitle2(getString(StringIds.currencyTitle), true);
                    // For PRICE the values view holds the currency symbol, so the how-to text for
                    // options is cleared.
                    valuesField.setHowTo(null);
                    break;
                default:
                    showValues = false;
                    break;
            }
            // The values panel is hidden as a whole when none of its parts apply. Otherwise each
            // part is shown or hidden on its own.
            if (showValues || showDefault || showRange) {
                valuesPanel.setVisibility(View.VISIBLE);
                valuesField.setVisibility(showValues ? View.VISIBLE : View.GONE);
                defaultValueField.setVisibility(showDefault ? View.VISIBLE : View.GONE);
                defaultValueUpdateableField.setVisibility(showDefault ? View.VISIBLE : View.GONE);
                minValueField.setVisibility(showRange ? View.VISIBLE : View.GONE);
                maxValueField.setVisibility(showRange ? View.VISIBLE : View.GONE);
            } else {
                valuesPanel.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onAction(FieldView<?> v, int gestureId) {
            return false;
        }

        /**
         * Nothing happens while the fragment is paused. The timestamp is passed to setRecordId
         * before the enabled check, so changes on disabled views still reach it. Choosing an
         * existing field fills any empty texts from it and adopts its role and id. Choosing a bare
         * type resets the form to a new generic field.
         */
        @Override
        public void onChanged(FieldView<?> v) {
            if (!active) {
                return;
            }
            setRecordId(System.currentTimeMillis(), v);
            if (!v.isEnabled()) {
                return;
            }
            if (v == typeField) {
                boolean isRequired = true;
                TypeItem tDef = (TypeItem) typeField.getSelectedItem();
                Object defValue = tDef.getDefaultValue();
                Template.ColumnType type = tDef.getColumnType();
                if (tDef instanceof TemplateFieldItem) {
                    TemplateFieldItem data = (TemplateFieldItem) tDef;
                    if (descriptionField.isEmpty()) {
                        descriptionField.setValue(data.field.getDescription(), 2);
                    }
                    if (synchroNameField.isEmpty()) {
                        synchroNameField.setValue(data.field.getHelpText(), 2);
                    }
                    if (nameField.isEmpty()) {
                        nameField.setValue(data.field.getName(), 2);
                    }
                    content = data.field.getContent();
                    fieldId = data.field.getId();
                    requiredField.setValue(false, 0);
                    // Read-only is preset for the roles whose values the app fills in itself.
                    // Required is cleared in both branches.
                    readOnlyField.setValue((content == Template.ColumnRole.ORIGIN)
                            || (content == Template.ColumnRole.TIMESTAMP_CREATED)
                            || (content == Template.ColumnRole.TIMESTAMP_MODIFIED)
                            || (content == Template.ColumnRole.TOTAL_QUANTITY)
                            || (content == Template.ColumnRole.UID), 0);
                } else {
                    content = Template.ColumnRole.GENERIC;
                    fieldId = -1;
                    requiredField.setValue(false, 0);
                    readOnlyField.setValue(false, 0);
                    switch (type) {
                        case PRICE:
                            Locale locale = Locale.getDefault();
                            // A locale without a country gets no currency, so the values view is
                            // set to an empty symbol.
                            Currency currency = (locale == null || locale.getCountry().length() == 0) ? null : Currency.getInstance(locale);
                            String cSymbol = (currency == null) ? "" : currency.getSymbol();
                            valuesField.setValue(cSymbol, 0);
                            updateNumberMode(type);
                            break;
                        // A boolean field is forced to required, and the required checkbox is then
                        // disabled by the setEnabled call below.
                        case BOOLEAN:
                            requiredField.setValue(true, 2);
                            isRequired = false;
                            break;
                        default:
                            updateNumberMode(type);
                            break;
                    }
                }
                requiredField.setEnabled(isRequired);
                // Resets the default value to the chosen item's default. That is null for a bare
                // type and the field's own default for an existing field.
                defaultValueField.setValue(defValue, 0);
                updateVisibility(type);
            } else if (v == nameField) {
                if (copyNameToSynchroName) {
                    synchroNameField.setValue(nameField.getValue(), 0);
                }
                if (copyNameToDescription) {
                    descriptionField.setValue(nameField.getValue(), 0);
                }
            } else if (v == synchroNameField) {
                copyNameToSynchroName = false;
            } else if (v == descriptionField) {
                copyNameToDescription = false;
            }
        }

        /**
         * Only null counts as empty here. The view decides what value it reports for blank input.
         */
        public final boolean checkNotEmpty(FieldView<?> field) {
            if (field.getValue() == null) {
                showError(field, StringIds.errorRequired);
                return false;
            }
            return true;
        }

        /**
         * Returns the number of errors found, with 0 meaning the form is valid. It also marks each
         * failing view. It must run before getOptions is read, because it is the only place that
         * parses the values view into options.
         */
        @SuppressWarnings({"ForLoopReplaceableByForEach", "CallToSuspiciousStringMethod"})
        @Override
        public int validate() {
            int errors = 0;
            FieldView<?>[] names = {nameField, synchroNameField};
            for (int i = 0; i < names.length; i++) {
                String n = (String) names[i].getValue();
                if (n == null) {
                    showError(names[i], StringIds.errorRequired);
                    errors++;
                } else {
                    // i == 0 is the name view, which is checked as the functional name. The
                    // synchro name is checked with false.
                    if (!getActivityInteraction(TemplateFieldDetailFragment.this).isUniqueName(fieldId, n, i == 0)) {
                        showError(names[i], StringIds.errorNotUnique);
                        errors++;
                    }
                }
            }
            // The max must be at least the min (FilterBuilder.isAtLeast); a failing pair is reported
            // on the min view.
            if (!(FilterBuilder.isAtLeast(minValueField.getValue(), maxValueField.getValue()))) {
                showError(minValueField, StringIds.errorMinMax);
                errors++;
            }
            if (!checkNotEmpty(descriptionField)) {
                errors++;
            }
            // Cleared first so that a failed or empty parse never leaves options from an earlier
            // validation.
            options = null;
            // An empty values view is an error only for MULTIPLE_VALUE. Other types simply keep
            // null options.
            if (valuesField.isEmpty()) {
                if (getType() == Template.ColumnType.MULTIPLE_VALUE) {
                    showError(valuesField, StringIds.errorInvalidValues);
                    errors++;
                }
            } else {
                try {
                    options = SimpleOption.parseOptions(valuesField.getValue());
                } catch (Exception e) {
                    showError(valuesField, StringIds.errorInvalidValues);
                    errors++;
                }
            }
            return errors;
        }

        public final void showError(FieldView<?> field, int stringId) {
            field.setError(getString(stringId));
        }

        @Override
        public long getId() {
            return fieldId;
        }

        @Override
        public String getName() {
            return nameField.getValue();
        }

        @Override
        public String getHelpText() {
            return synchroNameField.getValue();
        }

        @Override
        public String getDescription() {
            return descriptionField.getValue();
        }

        /**
         * Returns null when the spinner has no selection. The selected item is a TypeItem or a
         * TemplateFieldItem, and both give their column type.
         */
        @Override
        public Template.ColumnType getType() {
            TypeItem tDef = (TypeItem) typeField.getSelectedItem();
            return (tDef == null) ? null : tDef.getColumnType();
        }

        @Override
        public boolean isRequired() {
            return requiredField.isChecked();
        }

        @Override
        public Template.ColumnAccess getAccess() {
            return (readOnlyField.isChecked() ? Template.ColumnAccess.READONLY : Template.ColumnAccess.EDITABLE);
        }

        @Override
        public String getPattern() {
            return colorField.getValue();
        }

        @Override
        public Object getDefaultValue() {
            return defaultValueField.getValue();
        }

        @Override
        public Template.ColumnOption[] getOptions() {
            return options;
        }

        @Override
        public Object getExtraValue() {
            return minValueField.getValue();
        }

        @Override
        public Object getRawValue() {
            return maxValueField.getValue();
        }

        /**
         * Timestamp roles, TOTAL_QUANTITY and KEY keep their required setting fixed, so setEditing
         * keeps that checkbox disabled for them.
         */
        @SuppressWarnings({"SimplifiableIfStatement", "EnumSwitchStatementWhichMissesCases"})
        public boolean canEditContent() {
            switch (content) {
                case TIMESTAMP_CREATED:
                case TIMESTAMP_MODIFIED:
                case TOTAL_QUANTITY:
                case KEY:
                    return false;
            }
            return true;
        }

        @Override
        public boolean canDelete() {
            // Fields with the key role can never be deleted.
            return (content != Template.ColumnRole.KEY);
        }

        @Override
        public Template.ColumnRole getContent() {
            return content;
        }

        @Override
        public int getSortOrder() {
            return (defaultValueUpdateableField.isChecked() ? 1 : 0);
        }

    }

    /**
     * Set in onAttach. The save, delete and check callbacks depend on it.
     */
    public ActivityInteraction activityInteraction;
    /**
     * Created in createDetailView. The lifecycle methods and showField use it without a null
     * check, so they depend on that having run first.
     */
    public FieldFormHolder fieldHolder;

    @Override
    public DetailFragment.DetailCallbacks createDetailView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(LayoutResources.templateFieldDetail, container, false);
        container.addView(view);
        fieldHolder = new FieldFormHolder(view);
        return fieldHolder;
    }

    /**
     * A negative result plays no sound. Otherwise the sound call is told whether the result was
     * zero, meaning no errors.
     */
    @Override
    public int validateDetail() {
        int result = super.validateDetail();
        if (result >= 0) {
            Activity a = super.getActivity();
            SoundPlayer.getInstanceFromActivity(a).playRejectSound(result == 0);
        }
        return result;
    }

    /**
     * Saving is left to the activity, which gets the current field id (-1 for a new field).
     */
    @Override
    public boolean doSave() {
        return activityInteraction.canSave(fieldHolder.getId());
    }

    @Override
    public boolean doDelete() {
        return activityInteraction.deleteField(fieldHolder.getId());
    }

    @Override
    public boolean isRecordValid(long recordId) {
        return activityInteraction.checkField(fieldHolder, recordId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here, with a message naming the
        // activity.
        try {
            activityInteraction = (ActivityInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement ActivityInteraction");
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Without this, onCreateOptionsMenu is not called and the advanced toggle never shows.
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuResources.templateFieldDetail, menu);
    }

    @SuppressWarnings("UnnecessaryDefaultInEnumSwitch")
    public String getTypeLabel(Template.ColumnType type) {
        switch (type) {
            case IMAGE:
                return getString(StringIds.typeImage);
            case IMAGEFILE:
                return getString(StringIds.typeImageFile);
            case INTEGER:
                return getString(StringIds.typeInteger);
            case TEXT:
                return getString(StringIds.typeText);
            case TIME:
                return getString(StringIds.typeTime);
            case DATE:
                return getString(StringIds.typeDate);
            case TIMESTAMP:
                return getString(StringIds.typeTimestamp);
            case BOOLEAN:
                return getString(StringIds.typeBoolean);
            case COLOR:
                return getString(StringIds.typeColor);
            case DECIMAL:
                return getString(StringIds.typeDecimal);
            case MULTIPLE_VALUE:
                return getString(StringIds.typeMultipleValue);
            case PRICE:
                return getString(StringIds.typePrice);
            case QUANTITY:
                return getString(StringIds.typeQuantity);
            case DATE_EXPIRATION:
                return getString(StringIds.typeDateExpiration);
            default:
                return type.name();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The bounds are set to the drawable's intrinsic size before it goes to the toolbox
        // button. The super view can be null, and then nothing is set.
        Drawable drawable = super.getResources().getDrawable(DrawableResources.toolboxButtonIcon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (view != null) {
            ((ToolboxButton) view.findViewById(ViewIds.toolboxButton)).setImageDrawable(drawable);
            view.findViewById(ViewIds.toolboxExtraView).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The advanced toggle reads the synchro name view's visibility and flips the synchro name
        // and color views together.
        if (item.getItemId() == ViewIds.menuToggleAdvanced) {
            int visible = fieldHolder.synchroNameField.getVisibility();
            fieldHolder.applyVisibility((visible == View.GONE) ? View.VISIBLE : View.GONE);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Switches change handling off, so values set while paused do not run onChanged.
     */
    @Override
    public void onPause() {
        super.onPause();
        fieldHolder.setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        fieldHolder.setActive(true);
    }

    /**
     * Whether the form shows a stored field.
     */
    public boolean hasField() {
        // Also true after an existing field is picked in the type spinner, because onChanged
        // adopts that field's id.
        return fieldHolder != null && fieldHolder.fieldId >= 0;
    }

    /**
     * Binds first, so the form holds the new field before edit mode is set. A true def turns edit
     * mode off.
     */
    public void showField(DefaultTemplate.ExtendedColumn field, boolean def, RecordField[] options) {
        fieldHolder.bindField(field, options);
        super.setEditMode(!def);
    }

    /**
     * Static accessor used by FieldFormHolder.validate to reach the activity callbacks through the
     * outer fragment.
     */
    private static ActivityInteraction getActivityInteraction(TemplateFieldDetailFragment frag) {
        return frag.activityInteraction;
    }

}

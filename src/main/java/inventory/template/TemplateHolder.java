package inventory.template;

import android.content.Context;
import android.preference.PreferenceManager;

import app.data.ConditionTable;
import app.format.RecordList;
import app.ids.StringIds;
import app.items.DefaultColumns;
import app.items.DefaultTemplate.DefaultColumn;
import app.items.ItemStore.Record;
import app.items.Filter;
import app.items.Template;
import app.items.Template.ColumnRole;
import app.items.Template.ColumnType;

import com.milerio.android.DeviceInfo;
import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;

import db.CursorResult;

/***************************************************************************************************
 * Template holder.
 **************************************************************************************************/
public class TemplateHolder implements Template {

    /**
     * Whether the template has been modified or not.
     */
    public boolean dirty;

    /**
     * The template definition of the table.
     */
    public app.data.Template template;

    /**
     * These three indexes are filled from the template roles on the first setTemplate only; later
     * templates keep them.
     */
    public int keyIndex;

    public int descriptionIndex;

    public int totalQuantityIndex;

    /**
     * The items conditions.
     */
    public Filter conditions;

    /**
     * The Template Holder instance.
     */
    public static TemplateHolder instance;

    /**
     * Get or create the single instance of the Template holder.
     */
    public static TemplateHolder getInstance(Context context) {
        // Lazy singleton: the context is used only by the first call, and later calls may pass
        // null.
        if (instance == null) {
            //- Read the table definition in this store
            TransactionalConnection store = new TransactionalConnection(context);
            app.data.Template template = null;
            Filter settings = null;
            try {
                // Retrieve the first template in the table
                final CursorResult<Record<Template>> cursor = store.listItems();
                // An empty store gets the default template, inserted with a null rowid.
                if (!cursor.hasMoreElements()) {
                    // Create the default template and insert it in the store
                    template = store.createItem(new DefaultTemplate(context), null);
                } else {
                    // Only the first template in the store is used.
                    template = (app.data.Template) cursor.nextElement();
                    // The loop condition is tested on every pass, so columns are relabelled only
                    // for a template whose lastModified is 0.
                    for (int i = 0; template.getLastModified() == 0 && i < template.getColumnCount();
                         i++) {
                        configureColumn(context, template.getColumn(i));
                    }
                }
                cursor.close();
                // Load settings for this template
                settings = ConditionTable.openForName(store.getConnection(), template, "commons");
            } catch (Throwable t) {
                // Read errors are logged, and the holder is still built from whatever was read
                // before the error.
                TApplication.logException("Error while reading template", t);
            } finally {
                store.closeConnection();
            }
            // The instance is assigned only after setTemplate, so this first call sees no template
            // and clears dirty.
            instance = new TemplateHolder().setTemplate(template).setConditions(settings);
        }
        return instance;
    }

    @Override
    public int columnIndex(ColumnRole role) {
        return template.columnIndex(role);
    }

    @Override
    public int getColumnCount() {
        return template.getColumnCount();
    }

    public RecordList snapshot() {
        return new RecordList(template.getRowId(), template, conditions);
    }

    public int[] getSortKeys() {
        return template.getDateExpirationIndexes();
    }

    @Override
    public String getName() {
        return template.getName();
    }

    @Override
    public DefaultColumn getColumn(int index) {
        return template.getColumn(index);
    }

    public Filter getConditions() {
        return conditions;
    }

    public int[] getColumns() {
        return template.getQuantityIndexes();
    }

    public app.data.Template getTemplate() {
        return template;
    }

    public int getTotalQuantityIndex() {
        return totalQuantityIndex;
    }

    public int getId() {
        return template.findSortIndex();
    }

    public int getDescriptionIndex() {
        return descriptionIndex;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    /**
     * Assign the items conditions
     */
    public TemplateHolder setConditions(Filter conditions) {
        this.conditions = conditions;
        return this;
    }

    /**
     * Assign a template definition.
     */
    public TemplateHolder setTemplate(app.data.Template source) {
        // The first template sets the role indexes and leaves dirty false; any later template only
        // sets dirty and keeps the indexes chosen so far.
        if (template == null) {
            keyIndex = source.columnIndex(ColumnRole.KEY);
            descriptionIndex = source.columnIndex(ColumnRole.DESCRIPTION);
            totalQuantityIndex = source.columnIndex(ColumnRole.TOTAL_QUANTITY);
            dirty = false;
        } else {
            dirty = true;
        }
        template = source;
        return this;
    }

    /**
     * Assign the index of the DefaultColumn to use as description for items, or a negative value
     * for the template role for description.
     *
     * @param descriptionIndex the column index or a negative value
     * @return the index of DefaultColumn (can be different if a negative value has been used)
     */
    public int setDescriptionIndex(int descriptionIndex) {
        // A negative value falls back to the template's description role.
        if (descriptionIndex < 0) {
            descriptionIndex = template.columnIndex(ColumnRole.DESCRIPTION);
        }
        this.descriptionIndex = descriptionIndex;
        return descriptionIndex;
    }

    /**
     * Assign the index of the DefaultColumn to use as unique key for items, or a negative value
     * for the template role for unique key.
     *
     * @param keyIndex the column index or a negative value
     * @return the index of DefaultColumn (can be different if a negative value has been used)
     */
    public int setKeyIndex(int keyIndex) {
        // A negative value falls back to the template's key role.
        if (keyIndex < 0) {
            keyIndex = template.columnIndex(ColumnRole.KEY);
        }
        this.keyIndex = keyIndex;
        return keyIndex;
    }

    /**
     * Assign the index of the DefaultColumn to use as total quantity for items, or a negative value
     * for the template role for total quantity. A single quantity column is always used.
     *
     * @param totalQuantityIndex the column index or a negative value
     * @return the index of DefaultColumn (can be different if a negative value has been used)
     */
    public int setTotalQuantityIndex(int totalQuantityIndex) {
        int[] quantityIndexes = template.getQuantityIndexes();
        // With exactly one quantity column, that column wins even over a valid argument; quantity
        // indexes {3} with argument 5 give 3.
        if (quantityIndexes != null && quantityIndexes.length == 1) {
            totalQuantityIndex = quantityIndexes[0];
        } else if (totalQuantityIndex < 0) {
            // Only with zero or several quantity columns does a negative value fall back to the
            // total quantity role.
            totalQuantityIndex = template.columnIndex(ColumnRole.TOTAL_QUANTITY);
        }
        this.totalQuantityIndex = totalQuantityIndex;
        return totalQuantityIndex;
    }

    /**
     * Default template with configured columns.
     */
    public static class DefaultTemplate extends app.items.DefaultTemplate {

        public DefaultTemplate(Context context) {
            super(new DefaultColumns("Default"), true);
            // Every column of the default template is named and described before it is stored.
            for (int i = 0; i < super.getColumnCount(); i++) {
                configure(context, super.getColumn(i));
            }
        }
    }

    /**
     * Configure the column depending on its type.
     */
    public static boolean configure(Context context, DefaultColumn source) {
        return configureColumn(context, source);
    }

    /**
     * Configure the column depending on its type.
     */
    public static boolean configureColumn(Context context, DefaultColumn column) {
        int shortId;
        int longId;
        // Quantity columns are labelled by their type, whatever content role they have, and get a
        // default value of 1 when none is set.
        if (column.getType() == ColumnType.QUANTITY) {
            shortId = StringIds.quantityName;
            longId = StringIds.quantityDescription;
            if (column.getDefaultValue() == null) {
                column.setDefaultValue(1);
            }
        } else {
            switch (column.getContent()) {
                case KEY:
                    shortId = StringIds.keyName;
                    longId = StringIds.keyDescription;
                    break;
                case DESCRIPTION:
                    shortId = StringIds.descriptionName;
                    longId = StringIds.descriptionDescription;
                    break;
                case NOTE:
                    shortId = StringIds.noteName;
                    longId = StringIds.noteDescription;
                    break;
                case ORIGIN:
                    shortId = StringIds.originName;
                    longId = StringIds.originDescription;
                    if (column.getDefaultValue() == null) {
                        // This cast requires the application context to be an
                        // ApplicationInventory.
                        ApplicationInventory application =
                                (ApplicationInventory) context.getApplicationContext();
                        DeviceInfo deviceInfo = application.getDeviceInfo();
                        // The "CREATOR" preference wins; the Android id is only the fallback when
                        // that preference is absent.
                        String defaultCreator = PreferenceManager.getDefaultSharedPreferences(context)
                                .getString("CREATOR", deviceInfo.getAndroidIdValue(false));
                        column.setDefaultValue(defaultCreator);
                    }
                    break;
                case TOTAL_QUANTITY:
                    shortId = StringIds.totalQuantityName;
                    longId = StringIds.totalQuantityDescription;
                    break;
                case TAGS:
                    shortId = StringIds.tagsName;
                    longId = StringIds.tagsDescription;
                    break;
                case TIMESTAMP_CREATED:
                    shortId = StringIds.createdName;
                    longId = StringIds.createdDescription;
                    break;
                case TIMESTAMP_MODIFIED:
                    shortId = StringIds.modifiedName;
                    longId = StringIds.modifiedDescription;
                    break;
                default:
                    // Other columns are not configured
                    return false;
            }
        }
        // The current name is moved into the help text before being replaced. A second call would
        // overwrite that help text with the already localised name.
        column.setHelpText(column.getName());
        column.setName(context.getString(shortId));
        column.setDescription(context.getString(longId));
        return true;
    }
}

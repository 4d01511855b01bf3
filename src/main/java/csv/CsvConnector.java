/*
 * Reads and writes a CSV file as an ItemStore holding a single template. open(true) wraps a
 * CsvReader; the store's constructor reads the first record as the header and builds the template
 * from it, and listValues turns each later record into a CsvRow. open(false) wraps a CsvWriter on
 * the same file; createItem writes the header, and then each saveValues call writes one record.
 * Each constructor sets only one of reader and writer.
 */
package csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemStore;
import app.items.Selection;
import app.items.StoreOpener;
import app.items.Template;
import data.csv.CloseableEnumeration;
import data.csv.CsvException;
import data.csv.CsvReader;
import data.csv.CsvWriter;
import data.csv.SingleValueEnumeration;
import sheets.SheetRow;

/**
 * Opens a CSV file as an item store holding one template. The first record is the header: one
 * column per template slot, as a sheet holds them. Each further record is an item.
 */
public class CsvConnector implements StoreOpener {

    public final File file;
    public final char separator;
    public final String templateName;

    public CsvConnector(File file, char separator, String templateName) {
        this.file = file;
        this.separator = separator;
        this.templateName = templateName;
    }

    @Override
    public ItemStore open(boolean readOnly) throws IOException, CsvException {
        // Opening for writing creates a FileOutputStream, which empties any existing file.
        return readOnly ? new CsvStore(new CsvReader(new FileInputStream(file), separator))
                : new CsvStore(new CsvWriter(new FileOutputStream(file), separator));
    }

    /**
     * One record of the file, with the values and ranges that the template's slots give it.
     */
    public static class CsvRow implements ItemStore.Record<IndexedValues> {

        public final SheetRow template;
        public final Selection item;

        public CsvRow(SheetRow template, String[] values) {
            this.template = template;
            // The row always has one slot per template slot: extra values are dropped and missing
            // ones stay null. For example, 3 slots and {"a","b"} give {"a","b",null}, and null
            // values give all nulls.
            Object[] slots = new Object[template.getSlotNames().length];
            if (values != null) {
                System.arraycopy(values, 0, slots, 0, Math.min(values.length, slots.length));
            }
            this.item = template.createView(slots);
        }

        @Override
        public IndexedValues get() {
            return item.getItem();
        }

        @Override
        public long getLastModified() {
            return template.getLastModified();
        }

        @Override
        public Object getRowId() {
            // The row object itself serves as its id, so ids compare by identity.
            return this;
        }
    }

    public class CsvStore implements ItemStore {

        public CsvReader reader;
        public CsvWriter writer;
        public SheetRow template;

        public CsvStore(CsvReader reader) throws IOException, CsvException {
            this.reader = reader;
            try {
                // A file with no records has no header, which leaves template null, so findByKey
                // returns null.
                if (reader.readRecord()) {
                    template = new SheetRow(templateName, reader.getValues()).bind(file.getPath(), templateName);
                }
            } catch (IOException | CsvException e) {
                // The reader is closed before rethrowing because the caller never receives a store
                // through which to close it.
                reader.close();
                throw e;
            }
        }

        public CsvStore(CsvWriter writer) {
            this.writer = writer;
        }

        /**
         * Rollback: a file being written is removed.
         */
        @Override
        public void open() throws IOException {
            // Closes both streams first. Then, only for a store built with a writer, deletes the
            // file so that a partly written file does not remain.
            close2();
            if (reader == null) {
                file.delete();
            }
        }

        @Override
        public void close2() throws IOException {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }

        @Override
        public CloseableEnumeration<Record<Template>> listItems() {
            return new SingleValueEnumeration<Record<Template>>(template);
        }

        @Override
        public Record<Template> findByKey(String key) {
            // Only the name of this store's one template matches.
            return template != null && template.getName().equals(key) ? template : null;
        }

        /** Not supported: records are not deleted from the file. */
        @Override
        public boolean matches(Record<Template> item, Object match) {
            throw new UnsupportedOperationException("Not supported");
        }

        @Override
        public Filter buildFilter(Record<Template> item, Record<IndexedValues> values) {
            // The filter comes from the view built in CsvRow, and the cast expects rows made by
            // this class. Null values give no filter.
            return values == null ? null : ((CsvRow) values).item.getFilter();
        }

        @Override
        public CloseableEnumeration<Record<IndexedValues>> listValues(Record<Template> def) {
            return new CloseableEnumeration<Record<IndexedValues>>() {
                private CsvRow next;

                @Override
                public boolean hasMoreElements() {
                    try {
                        // Reads ahead at most one record, and next is filled only while empty, so
                        // repeated hasMoreElements calls do not skip records. Read errors become
                        // IllegalStateException because Enumeration methods cannot throw checked
                        // exceptions.
                        if (next == null && reader.readRecord()) {
                            next = new CsvRow(template, reader.getValues());
                        }
                    } catch (IOException | CsvException e) {
                        throw new IllegalStateException(e);
                    }
                    return next != null;
                }

                @Override
                public Record<IndexedValues> nextElement() {
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException();
                    }
                    CsvRow row = next;
                    // Clearing next lets the following hasMoreElements call read the next record.
                    next = null;
                    return row;
                }

                @Override
                public void close() {
                }
            };
        }

        /** Not supported: the file's template is not deleted. */
        @Override
        public void delete(Record<Template> record) {
            throw new UnsupportedOperationException("Not supported");
        }

        /**
         * Writes the header of the template. Only new files are written.
         */
        @Override
        public Record<Template> createItem(Template def, Object rowId) {
            // Must run before saveValues, which uses the template set here to order each record's
            // values.
            template = new SheetRow(def).bind(file.getPath(), def.getName());
            writer.newRecord();
            for (String name : template.getSlotNames()) {
                writer.writeField(name);
            }
            return template;
        }

        @Override
        public Record<IndexedValues> saveValues(Record<Template> def, IndexedValues values, Filter filter, Object rowId) {
            // buildValues gives one value per slot in header order. A null is written as an empty
            // field, and any other value as its toString.
            Object[] row = template.buildValues(values, filter);
            writer.newRecord();
            String[] texts = new String[row.length];
            for (int i = 0; i < row.length; i++) {
                texts[i] = row[i] == null ? "" : row[i].toString();
                writer.writeField(texts[i]);
            }
            // The returned row is built from the written texts, so it holds the saved strings
            // rather than the original objects.
            return new CsvRow(template, texts);
        }
    }
}

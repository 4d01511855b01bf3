/*
 * Base for tasks that synchronize a local EditableItemStore with a store opened through a
 * StoreOpener. It holds the source, template, options and cancel flag, finds the destination
 * template, and turns outcomes into result codes and messages. Subclasses implement createResult
 * using findTemplate, join and logError. Every message goes through SyncResult.formatMessage,
 * which also stores the code and arguments, so the code left in a result is that of the last
 * message built. SyncResult is an inner class because buildMessage reads the task's provider and
 * templateName.
 */
package app.transfer;

import app.inventory.xml.XmlParseException;
import app.inventory.xml.XmlTagException;
import app.items.EditableItemStore;
import app.items.ItemStore;
import app.items.ItemStore.Record;
import app.items.ParamTemplate;
import app.items.StoreOpener;
import app.items.Template;
import app.items.TemplateBinder;
import app.items.TemplateException;
import app.sheets.SheetsException;
import data.csv.CloseableEnumeration;
import data.csv.CsvException;
import sheets.DataSourceProvider;

import java.net.UnknownHostException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SyncTask
{
    /**
     * code starts at 0, which equals RESULT_OK, so a result on which no message was ever built
     * reads as success.
     */
    public class SyncResult
    {
        public int code = 0;
        public Object[] args = null;

        public int getCode()
        {
            return this.code;
        } // getCode

        public Object[] getArgs()
        {
            return this.args;
        } // getArgs

        public String buildMessage(int code)
        {
            // Missing data from a DataSourceProvider is reported as a missing template. For
            // example, provider name "Stock" and template "Items" give "Spreadsheet Stock/Items
            // not found!" and the code becomes RESULT_FORMAT_MISSING_TEMPLATE, not
            // RESULT_MISSING_DATA.
            if ((code == SyncTask.RESULT_MISSING_DATA)
                && (SyncTask.this.provider instanceof DataSourceProvider))
            {
                DataSourceProvider providerWithName =
                    (DataSourceProvider)SyncTask.this.provider;

                return formatMessage(
                    SyncTask.RESULT_FORMAT_MISSING_TEMPLATE,
                    providerWithName.getName(),
                    SyncTask.this.templateName);
            }
            else {
                // The cast passes a one-element array holding null instead of a null array. Any
                // %1$s in the chosen format then prints "null".
                return formatMessage(code, (Object)null);
            }
        } // buildMessage

        public String formatMessage(int code, Object... args)
        {
            // Kept for codes with no case below. It has no placeholders, so any args are ignored.
            String format =
                "Unknown result " + code;

            // Building a message is also how a result's code and args are set. Each call replaces
            // what an earlier call stored.
            this.code = code;
            this.args = args;

            switch (code) {
            case RESULT_OK:
                format =
                    "Synchronized successfully. Deleted items: %1$s\n" +
                    "Inserted items: %2$s\n" +
                    "Updated items: %3$s";
                break;
            case RESULT_CANCELLED:
                format =
                    "Cancelled by the user";
                break;
            case RESULT_SHEETS:
                format =
                    "Error while communicating with remote provider\n" +
                    "(%1$s)";
                break;
            case RESULT_AUTHENTICATION:
                format =
                    "Error while authenticationg with remote provider";
                break;
            case RESULT_OPENING:
                format =
                    "Error while committing";
                break;
            case RESULT_LOADING:
                format =
                    "Error while reading item #%1$s";
                break;
            case RESULT_LOADING_PROPERTY:
                format =
                    "Invalid data for field %1$s in item #%2$s (%3$s)";
                break;
            case RESULT_NO_MATCH_COLUMNS:
                format =
                    "The remote template is invalid!\n" +
                    "No columns for %1$s";
                break;
            case RESULT_INTERNET_ERROR:
                format = "No Internet access";
                break;
            case RESULT_MISSING_DATA:
                format =
                    "Missing external data";
                break;
            case RESULT_LIMIT_REACHED:
                format =
                    "Items limit %1$s";
                break;
            case RESULT_FORMAT_MISSING_TEMPLATE:
                format =
                    "Spreadsheet %1$s/%2$s not found!\n" +
                    "Please check your input, the name is case sensitive.";
                break;
            case RESULT_LOADING_PARSE:
                format =
                    "Error while parsing XML at %1$s, %2$s";
                break;
            case RESULT_LOADING_TAG:
                format =
                    "Wrong tag %1$s at line %2$s, %3$s";
                break;
            case RESULT_LOADING_ATTRIBUTE:
                format =
                    "Wrong attribute %1$s at line %2$s, %3$s";
                break;
            case RESULT_LOADING_TOKEN:
                format =
                    "Wrong token #%1$s at line %2$s, %3$s";
                break;
            case RESULT_LOADING_INVALID_ROW:
                format =
                    "Error while working with the row %1$s\n" +
                    "(%2$s)";
                break;
            case RESULT_EXPORT_CONFLICT:
                format =
                    "Error while updating with the row %1$s\n" +
                    "Please, check if other devices are updating the same data";
                break;
            }

            // String.format ignores extra arguments, but a placeholder with no argument throws.
            // Callers must pass at least as many args as the chosen format uses.
            return String.format(format, args);
        } // formatMessage

        @Override
        public String toString()
        {
            // This re-runs formatMessage with the stored code and args, which reassigns those same
            // values.
            return "Result " + this.code + ": " + formatMessage(this.code, this.args);
        } // toString

    } // SyncResult

    /**
     * All the codes are distinct, and only RESULT_OK is zero. Code RESULT_MISSING_DATA may be
     * turned into RESULT_FORMAT_MISSING_TEMPLATE by buildMessage.
     */
    public static final int RESULT_CANCELLED = -1;
    public static final int RESULT_OK = 0;
    public static final int RESULT_SHEETS = 3;
    public static final int RESULT_AUTHENTICATION = 4;
    public static final int RESULT_OPENING = 5;
    public static final int RESULT_LOADING = 8;
    public static final int RESULT_LOADING_PARSE = 100;
    public static final int RESULT_LOADING_TAG = 101;
    public static final int RESULT_LOADING_ATTRIBUTE = 102;
    public static final int RESULT_LOADING_TOKEN = 200;
    public static final int RESULT_LOADING_PROPERTY = 7;
    public static final int RESULT_LOADING_INVALID_ROW = 401;
    public static final int RESULT_EXPORT_CONFLICT = 402;
    public static final int RESULT_NO_MATCH_COLUMNS = 12;
    public static final int RESULT_INTERNET_ERROR = 11;
    public static final int RESULT_MISSING_DATA = 9;
    public static final int RESULT_LIMIT_REACHED = 300;
    public static final int RESULT_FORMAT_MISSING_TEMPLATE = 400;

    public EditableItemStore source;
    public Record<Template> template;
    public StoreOpener provider;
    public String templateName;
    /**
     * Set only by cancel. createResult implementations read it between rows to stop early.
     */
    public boolean cancelled;

    public boolean updateExisting;
    public boolean insertLocal;
    public boolean removeMissing;

    public SyncTask(EditableItemStore source, Record<Template> template, StoreOpener provider, String templateName)
    {
        this.source = source;
        this.template = template;
        this.provider = provider;
        this.templateName = templateName;

        this.cancelled = false;

        // By default, matched rows are updated and local items are inserted, while unmatched
        // destination rows are kept.
        this.updateExisting = true;
        this.insertLocal = true;
        this.removeMissing = false;
    } // SyncTask

    /**
     * The parameter order differs from the order of the fields. The task is returned so calls can
     * be chained after the constructor.
     */
    public SyncTask setOptions(
        boolean removeMissing,
        boolean insertLocal,
        boolean updateExisting)
    {
        this.updateExisting = updateExisting;
        this.insertLocal = insertLocal;
        this.removeMissing = removeMissing;

        return this;
    } // setOptions

    public abstract SyncResult createResult(SyncTaskListener context);

    public EditableItemStore getSource()
    {
        return this.source;
    } // getSource

    public boolean cancel()
    {
        this.cancelled = true;

        return true;
    } // cancel

    /**
     * Returns the destination template to sync with, or null when none is found. Callers such as
     * ExportTask then create one.
     */
    public Record<Template> findTemplate(ItemStore dst)
        throws Exception
    {
        Record<Template> template = null;

        // Without a name, the first item the destination lists is used. For an empty list the
        // result is null. The enumeration is closed even if reading it throws.
        if (this.templateName == null) {
            CloseableEnumeration<Record<Template>> items = dst.listItems();
            try {
                if (items.hasMoreElements())
                    template = items.nextElement();
            }
            finally {
                items.close();
            }
        }
        else {
            template = dst.findByKey(this.templateName);
            // A parameterized template found by name gets its parameters bound from this task's
            // source template before use.
            if (template instanceof ParamTemplate) {
                ((ParamTemplate)template).bindParams(this.template.get());
            }
        }

        return template;
    } // findTemplate

    /**
     * Builds the cause's message, followed by its direct cause in brackets. For example, "Bad
     * request" with a nested java.io.IOException "timeout" gives "Bad request
     * (java.io.IOException: timeout)". A null cause gives "".
     */
    public final String describeError(Throwable cause, boolean includeCause)
    {
        if (cause == null)
            return "";

        StringBuffer result = new StringBuffer();
        // Only one level of cause is read, and only when includeCause is true.
        Throwable nested = includeCause ? cause.getCause() : null;

        result.append(cause.getMessage());

        // only causes from the platform or the Google client are described
        String className = (nested != null) ? nested.getClass().getName() : null;
        // The prefix test also accepts any class name starting with "java", such as javax
        // packages. Causes from other packages add nothing.
        if ((className != null)
            && (className.startsWith("java")
                || className.startsWith("android")
                || className.startsWith("com.google.api.client")))
        {
            result.append(" (");
            result.append(className + ": " + nested.getMessage());
            result.append(")");
        }

        return result.toString();
    } // describeError

    /**
     * Joins with a comma and a space, so ["a", "b"] gives "a, b" and an empty list gives "". The
     * list must not be null.
     */
    public String join(List<String> elements)
    {
        if (elements.size() > 0) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;

            for (String element : elements) {
                builder.append(first ? "" : ", ");
                builder.append(element);

                first = false;
            }

            return builder.toString();
        }
        else {
            return "";
        }
    } // join

    /**
     * Classifies the throwable by the first matching check in this order, logs it at SEVERE, and
     * records the matching code and arguments in result. Every path returns true. count is the
     * number of rows read; messages show count + 1 as the item number.
     */
    public boolean logError(Throwable throwable,
        SyncResult result, int count, Logger logger)
    {
        if (throwable instanceof TemplateException) {
            TemplateException castedError = (TemplateException)throwable;

            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_LIMIT_REACHED, castedError.getCode()),
                throwable);

            return true;
        }
        else if (((throwable instanceof UnknownHostException))
            || (throwable.getCause() instanceof UnknownHostException)) {
            logger.log(
                Level.SEVERE,
                result.buildMessage(RESULT_INTERNET_ERROR),
                throwable);

            return true;
        }
        else if (throwable instanceof SheetsException) {
            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_SHEETS,
                    describeError(throwable, true)),
                throwable);

            return true;
        }
        else if (throwable instanceof XmlTagException) {
            XmlTagException castedError =
                (XmlTagException)throwable;

            // Attribute errors and tag errors share the same arguments: name, line and column.
            // They differ only in code and wording.
            if (castedError.isAttribute()) {
                logger.log(
                    Level.SEVERE,
                    result.formatMessage(RESULT_LOADING_ATTRIBUTE,
                        castedError.getName(),
                        castedError.getLine(),
                        castedError.getColumn()),
                    throwable);
            }
            else {
                logger.log(
                    Level.SEVERE,
                    result.formatMessage(RESULT_LOADING_TAG,
                        castedError.getName(),
                        castedError.getLine(),
                        castedError.getColumn()),
                    throwable);
            }

            return true;
        }
        else if (throwable instanceof XmlParseException) {
            XmlParseException castedError = (XmlParseException)throwable;

            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_LOADING_PARSE,
                    castedError.getLine(),
                    castedError.getColumn()),
                throwable);

            return true;
        }
        else if (throwable instanceof CsvException) {
            CsvException castedError = (CsvException)throwable;

            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_LOADING_TOKEN,
                    castedError.getExpectedCount(),
                    castedError.getLine(),
                    castedError.getColumn()),
                throwable);

            return true;
        }
        else if (throwable instanceof TemplateBinder.InvalidValueException) {
            TemplateBinder.InvalidValueException castedError = (TemplateBinder.InvalidValueException)throwable;

            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_LOADING_PROPERTY,
                    castedError.getColumn().getName(),
                    count + 1,
                    castedError.getValue()),
                throwable);

            return true;
        }
        else if (throwable instanceof TemplateBinder.TemplateMismatchException) {
            TemplateBinder.TemplateMismatchException castedError = (TemplateBinder.TemplateMismatchException)throwable;

            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_NO_MATCH_COLUMNS,
                    castedError.getMissingColumns()),
                throwable);

            return true;
        }
        else if (throwable instanceof NoSuchElementException) {
            // An enumeration failure carrying a cause is classified by that cause, so for example
            // a CsvException raised while reading a row still yields RESULT_LOADING_TOKEN.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                return logError(cause, result, count, logger);
            }

            // Without a cause, only the item number is reported. For example, count 4 gives "Error
            // while reading item #5".
            logger.log(
                Level.SEVERE,
                result.formatMessage(RESULT_LOADING, count + 1),
                throwable);

            return true;
        }

        // Anything not matched above is reported as a remote provider error, with describeError's
        // text as the single argument.
        logger.log(
            Level.SEVERE,
            result.formatMessage(RESULT_SHEETS, describeError(throwable, true)),
            throwable);

        return true;
    } // logError
} // SyncTask

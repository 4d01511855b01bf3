/*
 * Turns one cursor column into display text by the template's column type. formatCursor reads the
 * raw value and passes dates and times to formatValue and numbers to formatNumber, and it hands
 * prices to TemplateFormat. It can then tint the whole text. getInstance builds one shared
 * instance lazily from the application context, and that instance holds the highlight color.
 */
package app.format;

import app.ids.ColorIds;
import app.items.Template;
import app.items.TemplateFormat;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class CursorFormatter {

    /**
     * Filled by getInstance from the first application context passed in.
     */
    public static CursorFormatter instance;

    public Context context;

    /**
     * Resolved once in the constructor and reused for every highlighted value.
     */
    public int highlightColor;

    public CursorFormatter(Context context) {
        this.context = context;
        highlightColor = context.getResources().getColor(ColorIds.highlight);
    }

    public static CursorFormatter getInstance(Context appContext) {
        if (instance == null) {
            instance = new CursorFormatter(appContext.getApplicationContext());
        }
        return instance;
    }

    /**
     * A Number is read as epoch milliseconds, and a Date or Calendar gives its own instant.
     * Anything else comes back through toString unformatted. The formats follow the device locale
     * and its 12/24-hour setting.
     */
    public String formatValue(Template.ColumnType type, Object value) {
        final Date date;
        if (value instanceof Number) {
            date = new Date(((Number)value).longValue());

        } else if (value instanceof Date) {
            date = (Date)value;

        } else if (value instanceof Calendar) {
            date = ((Calendar)value).getTime();

        } else {
            return value.toString();
        }

        // TIME gets no date format and the date types get no time format; the switch below only
        // uses the format each type needs.
        DateFormat df = ((type != Template.ColumnType.TIME)
                ? android.text.format.DateFormat.getDateFormat(context) : null);
        DateFormat tf = ((type != Template.ColumnType.DATE
                && type != Template.ColumnType.DATE_EXPIRATION)
                ? android.text.format.DateFormat.getTimeFormat(context) : null);

        switch (type) {
            case DATE:
            case DATE_EXPIRATION:
                return df.format(date);

            case TIME:
                return tf.format(date);
            // TIMESTAMP and every other type give the date text, a space, then the time text.
            default:
                return df.format(date) + " " + tf.format(date);
        }
    }

    /**
     * The integer instance rounds half-even, so 3.7 prints as 4 and 2.5 as 2. Non-numbers pass
     * through toString.
     */
    public final String formatNumber(Object value, boolean isInteger) {
        NumberFormat nf = (isInteger ? NumberFormat.getIntegerInstance() : NumberFormat.getNumberInstance());
        if (value instanceof Number) {
            return nf.format((Number)value);

        } else  {
            return value.toString();
        }
    }

    public CharSequence formatCursor(Template t, int index, Cursor c, boolean isHighlight) {
        // SQL NULL becomes empty text before any column lookup or highlighting.
        if (c.isNull(index)) {
            return "";
        }

        CharSequence result;

        Template.Column col = t.getColumn(index);
        // Columns the template does not describe fall back to the raw string.
        if (col == null) {
            result = c.getString(index);

        } else {
            switch (col.getType()) {
                case DATE:
                case DATE_EXPIRATION:
                case TIMESTAMP:
                case TIME: {
                    // The long is boxed, so it reaches formatValue's Number branch as epoch
                    // milliseconds.
                    long dt = c.getLong(index);
                    result = formatValue(col.getType(), dt);
                    break;
                }
                case INTEGER:
                case DECIMAL:
                case QUANTITY: {
                    // All three types are read as double; only INTEGER drops the fraction.
                    double v = c.getDouble(index);
                    result = formatNumber(v, col.getType() == Template.ColumnType.INTEGER);
                    break;
                }
                case PRICE: {
                    result = TemplateFormat.formatParam(c.getString(index), col);
                    break;
                }
                default: {
                    result = c.getString(index);
                    break;
                }
            }
        }

        if (isHighlight) {
            SpannableStringBuilder b = new SpannableStringBuilder(result);
            // The span covers the whole text. With INCLUSIVE_EXCLUSIVE, text inserted at the start
            // takes the color, but text appended at the end does not.
            b.setSpan(new ForegroundColorSpan(highlightColor), 0, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            result = b;
        }

        return result;
    }

}

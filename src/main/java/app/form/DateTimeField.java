package app.form;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import app.ids.StringIds;
import app.items.Template.ColumnType;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.view.FieldView;

import data.csv.ValueConverter;

import app.form.ValueField.ClickableEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date and time field.
 *
 */
public class DateTimeField extends FieldView<Calendar> {

	/**
	 * Read-only box that opens a date or time picker instead of taking typed input. Subclasses
	 * supply the dialog and the text format.
	 */
	public abstract class PickerPart
	extends ClickableEditText
	implements DialogInterface.OnClickListener {

		/**
		 * Set by the clear button, so the picker's set callback cannot bring back a value the user
		 * just cleared.
		 */
		public boolean cleared;

		public PickerPart(Context context) {
			// No click handler is passed, so fireClick must stay overridden here.
			super(context, null, null);
		}

		public abstract AlertDialog createDialog(Context context, Calendar value);

		public abstract String formatValue(Calendar value);

		/**
		 * Opens the picker dialog.
		 */
		@Override
		public void fireClick() {

			Context context = getContext();

			Calendar value = getCalendar();
			// Stored on the field so onDetachedFromWindow can dismiss it.
			dialog = createDialog(context, value);

			// Only optional fields get a clear button; a required field cannot be emptied from the
			// picker.
			if (!required) {
				dialog.setButton(
					DialogInterface.BUTTON_NEUTRAL,
					context.getString(StringIds.clear),
					this);
			}

			// Reset on each opening, so a clear in an earlier dialog does not block this one's
			// result.
			this.cleared = false;
			dialog.show();

		}

		/* (non-Javadoc)
		 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				this.cleared = true;
				DateTimeField.this.setValue(null, 2);
			}
		}

		public void setText(Calendar value) {
			// A null value shows an empty box.
			String text = value != null ? formatValue(value) : "";
			super.setText(text);
		}
	}

	public class DatePickerPart
	extends PickerPart
	implements DatePickerDialog.OnDateSetListener {

		public DatePickerPart(Context context) {
			super(context);
		}

		@Override
		public AlertDialog createDialog(Context context, Calendar c) {
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, the same base DatePickerDialog uses, so it is passed
			// through unchanged.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DATE);
			DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);
			return dialog;
		}

		@Override
		public String formatValue(Calendar value) {
			java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(DatePickerPart.super.getContext());
			String text = dateFormat.format(value.getTime());
			return text;
		}

		/* (non-Javadoc)
		 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if (cleared) {
				return;
			}
			// This is the field's own calendar, not a copy, when a value is set. Only the date
			// fields change, so the time of day is kept.
			Calendar c = calendarOf(DateTimeField.this);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DATE, dayOfMonth);
			DateTimeField.this.setValue(c, 2);
		}

	}

	public class TimePickerPart
	extends PickerPart
	implements TimePickerDialog.OnTimeSetListener {

		public TimePickerPart(Context context) {
			super(context);
		}

		@Override
		public AlertDialog createDialog(Context context, Calendar c) {
			int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			boolean is24HourView = android.text.format.DateFormat.is24HourFormat(context);
			TimePickerDialog dialog = new TimePickerDialog(context, this, hourOfDay, minute, is24HourView);
			return dialog;
		}

		@Override
		public String formatValue(Calendar value) {
			java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(DateTimeField.TimePickerPart.super.getContext());
			String text = timeFormat.format(value.getTime());
			return text;
		}

		/* (non-Javadoc)
		 * @see android.app.TimePickerDialog.OnTimeSetListener#onTimeSet(android.widget.TimePicker, int, int)
		 */
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if(cleared) {
				return;
			}
			Calendar c = DateTimeField.calendarOf(DateTimeField.this);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			// Seconds and milliseconds are zeroed, so a picked time is exact to the minute. The
			// date is kept.
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			DateTimeField.this.setValue(c, 2);
		}

	}

	public Calendar value;
	public AlertDialog dialog;
	public boolean required;
	public DatePickerPart datePart;
	public TimePickerPart timePart;
	public boolean defaultToNow;

	public DateTimeField(Context context) {
		super(context);
	}

	/**
	 * Returns the calendar to modify. If none, creates a new one.
	 * @return
	 */
	private Calendar getCalendar() {
		// Returns the stored instance itself, so callers that modify it change this.value
		// directly. With no value it returns the current time.
		return this.value != null ? this.value : GregorianCalendar.getInstance();
	}

	public static Calendar calendarOf(DateTimeField field) {
		return field.getCalendar();
	}

	public static AlertDialog dialogOf(DateTimeField field) {
		return field.dialog;
	}

	public static AlertDialog setDialogOf(DateTimeField field, AlertDialog dialog) {
		return field.dialog = dialog;
	}

	public static boolean isRequiredOf(DateTimeField field) {
		return field.required;
	}

	/**
	 * Sets the title and whether this field is required.
	 *
	 * @param title 	The title to set
	 * @param required	<code>true</code> if this field is required.
	 */
	@Override
	public void setTitle2(String title, boolean required) {
		super.setTitle2(title, required);
		this.required = required;
	}

	/**
	 * Saves current state of the edit.
	 *
	 * @param out		The bundle with current state
	 * @param prefix	The string prefix
	 */
	@Override
	public void saveState(Bundle out, String prefix) {
		super.saveState(out, prefix);
		// An empty value writes nothing. restoreState then reads the default 0 and treats it as
		// empty.
		if (this.value != null) {
			long millis = this.value.getTimeInMillis();
			out.putLong(prefix, millis);
		}
	}

	/**
	 * Restores the state of this field
	 *
	 * @param in		The bundle with restored state
	 * @param prefix	The string prefix
	 */
	@Override
	public void restoreState(Bundle in, String prefix) {
		super.restoreState(in, prefix);
		// 0 stands for "no value", so a stored time of exactly 0 ms is restored as empty. The
		// change state 0 lets defaultToNow apply.
		long value = in.getLong(prefix, 0L);
		this.setValue(value == 0L ? null : Long.valueOf(value), 0);
	}

	public Calendar toCalendar(Object value) {
		if (value == null) {
			return null;
		}
		Calendar c;
		// Numbers are taken as milliseconds since the epoch.
		if (value instanceof Number) {
			long millis = ((Number) value).longValue();
			c = calendarFromMillis(millis);
		}
		else if (value instanceof Date) {
			long millis = ((Date) value).getTime();
			c = calendarFromMillis(millis);
		}
		else if (value instanceof Calendar) {
			// A Calendar is kept as is, not copied.
			c = (Calendar) value;
		}
		else {
			// Any other type is parsed from its text. A failure is caught in setValue, which
			// leaves the field empty.
			Long timestamp = ValueConverter.toTimestamp(value.toString());
			c = calendarFromMillis(timestamp.longValue());
		}
		return c;
	}

	public final Calendar calendarFromMillis(Long millis) {
		Calendar value = GregorianCalendar.getInstance();
		// A null value gives the current time.
		if (millis != null) {
			value.setTimeInMillis(millis.longValue());
		}
		return value;
	}

	/**
	 * Sets the value of this field.
	 *
	 * @param value		The new value: milliseconds since January 1, 1970 00:00:00.0 UTC, a date, a calendar or a text
	 * @param changed	The state of change of the new value
	 *
	 * @return <code>true</code> if value was accepted
	 */
	@Override
	public boolean setValue(Object value, int changed) {

		try {
			this.value = toCalendar(value);
			// Fills an empty value with now only for change state 0, as used by restoreState. A
			// clear through the picker uses 2 and stays empty.
			if (this.value == null && changed == 0 && defaultToNow) {
				this.value = calendarFromMillis(null);
			}
		}
		catch (Throwable rt) {
			// Bad input is logged and empties the field instead of throwing to the caller.
			TApplication.logException("Invalid calendar " + value, rt);
			this.value = null;
		}

		// Both parts are updated even when setDisplayMode hides one of them.
		this.datePart.setText(this.value);
		this.timePart.setText(this.value);

		this.changeState = changed;
		boolean updated = super.commitChange(true);

		return updated;
	}

	/**
	 * Returns the value of this field
	 *
	 * @return The value of this field or <code>null</code> if no value set
	 */
	@Override
	public Calendar getValue() {
		return this.value;
	}

	/**
	 * Creates the content view.
	 */
	@Override
	public View createContentView(Context context, AttributeSet attrs) {

		this.defaultToNow = false;
		this.datePart = new DatePickerPart(context);
		this.timePart = new TimePickerPart(context);

		// Must run after both parts exist, because setDisplayMode uses them.
		setDisplayMode(ColumnType.TIMESTAMP);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		// Equal weights of 0.5 split the row evenly when both parts are visible.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.5F);
		content.addView(this.datePart, p);
		content.addView(this.timePart, p);

		return content;
	}

	/**
	 * Returs <code>true</code> if this field is empty
	 */
	@Override
	public boolean isEmpty() {
		return this.value == null;
	}

	/**
	 * En-/Disables the field extras.
	 * @param enable
	 */
	@Override
	public void setExtrasEnabled(boolean enable) {
		this.datePart.setEnabled(enable);
		this.timePart.setEnabled(enable);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDetachedFromWindow()
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Closes an open picker when the field leaves its window, so the dialog does not outlive
		// it.
		if (dialogOf(this) != null && dialogOf(this).isShowing()) {
			dialogOf(this).dismiss();
			setDialogOf(this, null);
		}
	}

	/**
	 * Shows or hides the date and time parts.
	 * 
	 * @param type
	 */
	public DateTimeField setDisplayMode(ColumnType type) {
		// TIME hides the date part, and DATE or DATE_EXPIRATION hide the time part. Every other
		// type shows both.
		int v1 = (type == ColumnType.TIME) ? View.GONE : View.VISIBLE;
		this.datePart.setVisibility(v1);
		int v2 = (type == ColumnType.DATE || type == ColumnType.DATE_EXPIRATION) ? View.GONE : View.VISIBLE;
		this.timePart.setVisibility(v2);
		return this;
	}
	
	/**
	 * En-/Disables default to {@link Calendar#getInstance()}.
	 *  
	 * @param defaultToNow
	 * @return
	 */
	public DateTimeField setDefaultToNow(boolean defaultToNow) {
		this.defaultToNow = defaultToNow;
		return this;
	}

}

package app.form;

import android.content.Context;

import app.compat.CalendarUtils;
import app.ids.ColorIds;

import com.milerio.android.TApplication;

import java.util.Calendar;

/**
 * Expiry date field
 */
public class DueDateField extends DateTimeField {

	/**
	 * Creates an expiry date field.
	 * 
	 * @param context		The context of the edit
	 */
	public DueDateField(Context context) {
		super(context);
	}
	
	/**
	 * Sets the value and the changed state, and colors the date
	 * depending on whether it is expired.
	 *
	 * @param value		The new value
	 * @param changed	The changed state
	 *
	 * @return  The result of {@link DateTimeField#setValue(Object, int)}
	 */
	@Override
	public boolean setValue(Object value, int changed) {
		// Set before super.setValue, so the colour matches the value being stored.
		boolean expired = false; 
		if (value != null) {
			try {
				Calendar now = CalendarUtils.normalize(Calendar.getInstance());
				// Both sides go through the same normalize call, so they are compared alike.
				Calendar expiry = CalendarUtils.normalize(toCalendar(value));
				// "Not after" means a due date equal to now already counts as expired.
				expired = !expiry.after(now);
			}
			catch (Throwable rt) {
				TApplication.logException("Invalid calendar " + value, rt);
				// An unreadable value is shown in the normal colour. super.setValue then logs it
				// again and empties the field.
				expired = false;
			}
		}
		setTextColorStateList(expired ? ColorIds.textExpired : ColorIds.textNormal);
		return super.setValue(value, changed);
	}
	
	/**
	 * Sets the text color state list of the date part.
	 * 
	 * @param colorId	Color ID.
	 */
	@Override
	public void setTextColorStateList(int colorId) {
		// Only the date part is coloured; the time part keeps its colour.
		datePart.setTextColor(getResources().getColorStateList(colorId));
	}
}

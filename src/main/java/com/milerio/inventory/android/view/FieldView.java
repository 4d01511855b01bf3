package com.milerio.inventory.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.items.Filter;
import app.items.RangeBuilder;
import app.items.Template.ColumnAccess;
import data.csv.ValueConverter;

import java.util.Enumeration;
import java.util.Objects;

/**
 * A field of the item form: its title, the view that edits the value, an optional pair of number
 * fields for the item's own minimum and maximum (the item conditions), and a line for an error
 * or a hint on how to fill it in.
 */
public abstract class FieldView<T> extends LinearLayout implements View.OnClickListener
{
	/** Told when the value changes and when the field asks for an action */
	public interface OnFieldEventListener
	{
		void onChanged(FieldView<?> field);

		boolean onAction(FieldView<?> field, int action);
	}

	/** Change states: a value that is reset, loaded, or changed (the last one is reported) */
	public static final int CHANGE_RESET = 0, CHANGE_LOADED = 1, CHANGE_MODIFIED = 2;

	/** How the next change of the value counts */
	public int changeState = CHANGE_MODIFIED;
	public OnFieldEventListener listener;
	public TextView titleView;
	public View contentView;
	public LinearLayout conditionsView;
	public FieldView<?> minField, maxField;
	public TextView messageView;
	public String howTo;
	public ColumnAccess access = ColumnAccess.EDITABLE;

	public FieldView(Context context)
	{
		this(context, null);
	}

	public FieldView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		titleView = new TextView(context);
		titleView.setOnClickListener(this);
		addView(titleView);
		contentView = createContentView(context, attrs);
		addView(contentView);
		messageView = new TextView(context);
		messageView.setVisibility(GONE);
		addView(messageView);
	}

	public static int nextId()
	{
		return View.generateViewId();
	}

	public abstract View createContentView(Context context, AttributeSet attrs);

	/**
	 * @param change how the change counts: CHANGE_RESET, CHANGE_LOADED or CHANGE_MODIFIED
	 */
	public abstract boolean setValue(Object value, int change);

	public abstract T getValue();

	public abstract boolean isEmpty();

	/** Enables the parts that edit the value */
	public abstract void setExtrasEnabled(boolean enabled);

	public void saveState(Bundle state, String name)
	{
		if (minField != null)
		{
			minField.saveState(state, name + ".min");
			maxField.saveState(state, name + ".max");
		}
	}

	public void restoreState(Bundle state, String name)
	{
		if (minField != null)
		{
			minField.restoreState(state, name + ".min");
			maxField.restoreState(state, name + ".max");
		}
	}

	public void setHint(CharSequence hint)
	{
		setContentDescription(hint);
	}

	public void setTextColorStateList(int resId)
	{
	}

	public void setTitle2(String title, boolean required)
	{
		titleView.setText(required ? title + " *" : title);
	}

	public void setTitleColor(int color)
	{
		titleView.setTextColor(color);
	}

	public String toDisplayString(Object value)
	{
		return value == null ? "" : value.toString();
	}

	@Override
	public void onClick(View view)
	{
	}

	/**
	 * Ends a change of the value: a modification is reported to the listener, a reset or a load
	 * is not.
	 *
	 * @param clear whether the next change counts as a modification again
	 * @return true if the change was reported
	 */
	public boolean commitChange(boolean clear)
	{
		boolean modified = changeState == CHANGE_MODIFIED;
		if (clear)
			changeState = CHANGE_MODIFIED;
		if (modified && listener != null)
		{
			listener.onChanged(this);
			return true;
		}
		return false;
	}

	/** Ends a change, unless the value stayed the same */
	public boolean updateChanged(Object oldValue, Object newValue)
	{
		if (Objects.deepEquals(oldValue, newValue))
		{
			changeState = CHANGE_MODIFIED;
			return false;
		}
		return commitChange(true);
	}

	public void setOnFieldEventListener(OnFieldEventListener listener)
	{
		this.listener = listener;
	}

	public void setError(String error)
	{
		if (error == null)
			showMessage(howTo, false);
		else
			showMessage(error, true);
	}

	public void setHowTo(String howTo)
	{
		this.howTo = howTo;
		showMessage(howTo, false);
	}

	public void showMessage(String text, boolean error)
	{
		messageView.setText(text);
		messageView.setTextColor(error ? Color.RED : titleView.getCurrentTextColor());
		messageView.setVisibility(text == null ? GONE : VISIBLE);
	}

	public View getView()
	{
		return this;
	}

	/** Adds the fields of the item's minimum and maximum; they start hidden */
	public void setSubFields(FieldView<?> minField, FieldView<?> maxField)
	{
		this.minField = minField;
		this.maxField = maxField;
		conditionsView = new LinearLayout(getContext());
		conditionsView.setVisibility(GONE);
		LayoutParams half = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		conditionsView.addView(minField, half);
		conditionsView.addView(maxField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(conditionsView, indexOfChild(messageView));
	}

	public void setAccess(ColumnAccess access)
	{
		this.access = access;
		setVisibility(access == ColumnAccess.HIDDEN ? GONE : VISIBLE);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		boolean editable = enabled && access == ColumnAccess.EDITABLE;
		setExtrasEnabled(editable);
		if (minField != null)
		{
			minField.setEnabled(editable);
			maxField.setEnabled(editable);
		}
	}

	public void setItemConditions(Enumeration<Filter.Criterion> conditions)
	{
		if (minField == null)
			return;
		RangeBuilder range = new RangeBuilder().fromCriteria(conditions);
		minField.setValue(range.getLowerValue(), CHANGE_LOADED);
		maxField.setValue(range.getUpperValue(), CHANGE_LOADED);
	}

	/**
	 * @param all whether to give the bounds even when both are empty
	 * @return the item's minimum and maximum, or null when the field has none
	 */
	public Enumeration<Filter.Criterion> getItemConditions(boolean all)
	{
		if (minField == null || (!all && minField.isEmpty() && maxField.isEmpty()))
			return null;
		return new RangeBuilder().setRange(minField.getValue(), maxField.getValue()).criteria();
	}

	/** @return -1 when a bound is not a number, 1 when the value is outside the bounds, else 0 */
	public int getItemConditionsState()
	{
		if (minField == null)
			return 0;
		try
		{
			Double min = ValueConverter.toDouble(minField.getValue());
			Double max = ValueConverter.toDouble(maxField.getValue());
			Double value = ValueConverter.toDouble(getValue());
			if (value == null)
				return 0;
			return (min != null && value < min) || (max != null && value > max) ? 1 : 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public int getItemConditionsVisibility()
	{
		return conditionsView == null ? GONE : conditionsView.getVisibility();
	}

	public void setItemConditionsVisibility(int visibility)
	{
		if (conditionsView != null && visibility >= 0)
			conditionsView.setVisibility(visibility);
	}
}

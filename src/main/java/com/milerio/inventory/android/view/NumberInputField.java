/*
 * Shows a numeric value in an inflated text box with plus, minus, pick and clear buttons, and
 * reads it back by parsing the text as a double. Values come in through setValue or updateText,
 * are turned into display text by toDisplayString, and each text edit reports back through
 * onTextChanged to commitChange. While the text box is enabled, plus, minus and clear change the
 * text in place. While it is disabled, those buttons forward numeric action codes to the listener
 * instead, and the pick button always forwards one.
 */
package com.milerio.inventory.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.ids.LayoutResources;
import app.ids.StringIds;
import app.ids.ViewIds;

public class NumberInputField extends FieldView<Number> implements TextWatcher {

	public EditText editText;
	public View clearButton;
	public View plusButton;
	public View minusButton;
	public View pickButton;

	// /////////
	// CTORS //
	// /////////

	public NumberInputField(Context aContext) {
		super(aContext);
	}

	// /////////////////////
	// PERSISTENCE STATE //
	// /////////////////////

	@Override
	public void saveState(Bundle aSavedState, String aKey) {
		super.saveState(aSavedState, aKey);

		// The raw text is saved, not a parsed number, so unparseable input survives a restore
		// unchanged.
		aSavedState.putString(aKey, editText.getText().toString());
	}

	@Override
	public boolean setValue(Object aValue, int aChangeState) {
		return updateText(aValue, aChangeState, true);
	}

	@Override
	public void restoreState(Bundle aState, String aKey) {
		super.restoreState(aState, aKey);

		// The restored string passes through toDisplayString, which returns a String as it is, and
		// the compare flag in updateText skips setText when the text already matches.
		setValue(aState.getString(aKey), 1);
	}

	@Override
	public String toDisplayString(Object value) {
		if (value == null) {
			return "";

		} else if (value instanceof Integer || value instanceof Long) {
			return value.toString();

		} else if (value instanceof Number) {
			double dv = ((Number) value).doubleValue();
			long lv = ((Number) value).longValue();

			// Whole doubles drop the fraction: 3.0 gives dv 3.0 and lv 3, so the result is "3",
			// while 2.5 gives lv 2 and stays "2.5".
			return (dv == lv) ? String.valueOf(lv) : String.valueOf(dv);
		}

		return value.toString();
	}

	// ///////////////////////
	// CONTENT CONFIGURATION //
	// ///////////////////////

	@Override
	public View createContentView(Context aContext, AttributeSet aTemplate) {
		final View inflated = LayoutInflater.from(aContext).inflate(LayoutResources.numberField, null,
				/* attach to parent */false);

		editText = (EditText) inflated.findViewById(ViewIds.numberInput);
		// Decimal and signed flags let the keyboard produce any text that Double.valueOf in
		// parseText can read, such as "-1.5".
		editText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		editText.addTextChangedListener(this);
		editText.setId(nextId());

		plusButton = inflated.findViewById(ViewIds.plusButton);
		plusButton.setOnClickListener(this);

		minusButton = inflated.findViewById(ViewIds.minusButton);
		minusButton.setOnClickListener(this);

		pickButton = inflated.findViewById(ViewIds.pickButton);
		pickButton.setOnClickListener(this);

		clearButton = inflated.findViewById(ViewIds.clearButton);
		clearButton.setOnClickListener(this);

		return inflated;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged on the text alone, so unparseable text still counts as not empty.
		return editText.length() == 0;
	}

	@Override
	public void setExtrasEnabled(boolean aEnabled) {
		// Only the text box is toggled, but onClick reads this enabled flag to decide whether
		// plus, minus and clear act locally or go to the listener.
		editText.setEnabled(aEnabled);
	}

	// //////////////////////////
	// CONTROLS INTERACTION //
	// //////////////////////////

	@Override
	public void onClick(View aView) {
		// Without a listener only the default handling applies
		if (listener == null) {
			// Without a listener, every click, including plus, minus, pick and clear, gets only
			// the default handling.
			super.onClick(aView);

		} else if (aView == minusButton) {
			if (editText.isEnabled()) {
				adjustValue(-1, 2);

			} else {
				listener.onAction(this, 1009);
			}

		} else if (aView == plusButton) {
			if (editText.isEnabled()) {
				adjustValue(1, 2);

			} else {
				listener.onAction(this, 1008);
			}

		} else if (aView == pickButton) {
			listener.onAction(this, 1007);

		} else if (aView == clearButton) {
			if (editText.isEnabled()) {
				// Clearing writes 0, so the box shows "0" and does not become empty.
				updateText(0, changeState, false);

			} else {
				// When editing is disabled, the clear action goes to the listener only after the
				// user confirms. Choosing no dismisses the dialog and does nothing.
				new AlertDialog.Builder(getContext())
						.setTitle(StringIds.confirmTitle)
						.setMessage(StringIds.confirmClearMessage)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										listener.onAction(NumberInputField.this, 1010);
									}
								}).setNegativeButton(android.R.string.no, null).show();
			}

		} else {
			super.onClick(aView);
		}
	}

	@Override
	public void onTextChanged(CharSequence aSequence, int aStart, int aBefore,
			int aCount) {
		// Every text change, whether typed or set through updateText, commits with true.
		super.commitChange(true);
	}

	@Override
	public void afterTextChanged(Editable aEditable) {
		// nothing to do
	}

	@Override
	public void beforeTextChanged(CharSequence aSequence, int aStart, int aCount,
			int aAfter) {
		// nothing to do
	}

	// ///////////
	// ACCESS //
	// ///////////

	public void adjustValue(double aStep, int aChangeState) {
		Double value = parseText();

		// Empty text starts from the step itself, so plus on an empty box gives 1. Text "4" with
		// step -1 gives 3.0, which is displayed as "3".
		updateText(value == null ? aStep : (value + aStep), aChangeState, false);
	}

	public double getValueOrZero() {
		Double value = parseText();

		// Both empty and unparseable text give 0 here, because parseText returns null or 0.0.
		return value == null ? 0 : value;
	}

	/**
	 * The clear button keeps its visibility. The field is returned so calls can be chained.
	 */
	public NumberInputField setButtonsVisibility(int aVisibility) {
		plusButton.setVisibility(aVisibility);
		minusButton.setVisibility(aVisibility);
		pickButton.setVisibility(aVisibility);

		return this;
	}

	// //////////////
	// UTILITIES //
	// //////////////

	public final boolean updateText(Object aValue, int aChangeState,
			boolean aCompare) {

		String s = toDisplayString(aValue);

		// With aCompare set and identical text, setText is skipped, so no text-change event fires
		// and the commit happens here with false.
		if (aCompare && editText.getText().toString().equals(s)) {
			return super.commitChange(false);
		}

		// Assign state and text to display
		this.changeState = aChangeState;
		editText.setText(s);

		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setHint(CharSequence aHint) {
		editText.setHint(aHint);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setTextColorStateList(int colorId) {
		editText.setTextColor(getResources().getColorStateList(colorId));
	}

	public Double parseText() {
		final CharSequence text = editText.getText();

		// Empty text is the only case that yields null. Any parse failure yields 0.0 instead.
		if (text.length() == 0) {
			return null;
		}

		try {
			return Double.valueOf(text.toString());

		} catch (Throwable e) {
			return 0.0d;
		}
	}

	@Override
	public Number getValue() {
		return parseText();
	}
}

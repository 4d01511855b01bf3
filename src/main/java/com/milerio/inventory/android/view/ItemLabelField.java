package com.milerio.inventory.android.view;

import app.format.RecordArray;
import app.form.ValueField;
import app.items.ItemStore;
import app.items.TagList;

import android.content.Context;
import android.os.Bundle;

import com.milerio.android.TApplication;
import app.items.Labeled;

/**
 * Edits an array of persistable item labels and shows them as one joined text; the records
 * themselves are kept in labels.
 */
public class ItemLabelField extends ValueField<ItemStore.Record<Labeled>[]> {

	public RecordArray labels;

	// /////////
	// CTORS //
	// /////////

	public ItemLabelField(Context aContext) {
		super(aContext);
	}

	// /////////////////////
	// PERSISTENCE STATE //
	// /////////////////////

	@Override
	public void saveState(Bundle aState, String aKey) {
		super.saveState(aState, aKey);

		// Nothing is stored for null labels, so restoreState reads back null and clears the field.
		if (labels != null) {
			aState.putParcelable(aKey, labels);
		}
	}

	@Override
	public boolean setValue(Object aValue, int aChangeState) {
		// Save the array
		if (aValue == null) {
			labels = null;

		} else if (aValue instanceof RecordArray) {
			labels = (RecordArray) aValue;

		} else {
			// try a fallback for plain arrays
			try {
				// Only a plain ItemStore.Record[] is accepted here; any other type ends in the
				// catch below and clears the labels.
				labels = new RecordArray((ItemStore.Record[]) aValue);

			} catch (ClassCastException e) {
				// reset labels as we were unable to parse the value
				TApplication.logWarning("Invalid labels instance " + aValue.getClass());
				labels = null;
			}
		}

		// Render a new display text if values are different.
		String newText = "";
		boolean hasChanged = false;

		// Null labels on an already empty field count as no change; null labels on a filled field
		// always count as a change.
		if (labels != null || !isEmpty()) {

			if (labels != null) {
				// Join the labels for display
				newText = TagList.joinLabels(labels.getRecords());

				// Labels always count as a change on an empty field, even if the joined text
				// equals the current one.
				hasChanged = isEmpty() || ! newText.equals(getValueText());

			} else {
				hasChanged = true;
			}
		}

		// Render the string for the user
		return super.assignValue((labels != null ? labels.getRecords() : null),
				newText, aChangeState, hasChanged);
	}

	@Override
	public void restoreState(Bundle aState, String aKey) {
		super.restoreState(aState, aKey);

		setValue(aState.getParcelable(aKey), 0);
	}

	// /////////////////////
	// FIELD INTERACTION //
	// /////////////////////

	@Override
	public boolean openEditor() {
		// Opening the editor is left to the listener through action 1011; without one nothing
		// opens, yet true is still returned.
		if (listener != null) {
			listener.onAction(this, 1011);
		}

		return true;
	}
}

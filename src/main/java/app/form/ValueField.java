/*
 * Abstract field whose content is a single read-only edit box; clicking the box or moving focus
 * into it calls fireClick, which hands the event to the field itself, and the field's onClick
 * calls openEditor in the subclass. The field keeps its typed value in value and the shown text in
 * input, and assignValue updates both together. createContentView must run before any method that
 * touches input.
 */
package app.form;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.ids.AttrIds;

import com.milerio.inventory.android.view.FieldView;

public abstract class ValueField<T> extends FieldView<T> implements View.OnFocusChangeListener {
	
	public static class ClickableEditText
	extends EditText
	implements View.OnClickListener {

		public View.OnClickListener clickHandler;

		public ClickableEditText(Context context, AttributeSet attrs, View.OnClickListener clickHandler) {
			super(context, null, AttrIds.valueEditStyle);
			super.setId(FieldView.nextId());
			// TYPE_NULL stops the soft keyboard from typing into the box, so it acts only as a
			// trigger for the editor.
			super.setInputType(EditorInfo.TYPE_NULL);
			super.setOnClickListener(this);
			
			this.clickHandler = clickHandler;
		}

		/**
		 * Fires the click event for this edit box.
		 */
		public void fireClick() {
			// clickHandler may be null when a subclass overrides fireClick, as DateTimeField's
			// picker parts do.
			clickHandler.onClick(this);
		}

		/* (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View view) {
			if (super.isEnabled()) {
				fireClick();
			}
		}

		/* (non-Javadoc)
		 * @see android.view.View#onFocusChanged(boolean, int, android.graphics.Rect)
		 */
		@Override
		public void onFocusChanged(boolean focused, int direction, Rect r) {
			super.onFocusChanged(focused, direction, r);
			// Opening on focus gain as well as on click means keyboard navigation into the box
			// also opens the editor; a disabled box does neither.
			if (focused && super.isEnabled()) {
				fireClick();
			}
		}

		/* (non-Javadoc)
		 * @see android.widget.TextView#setText(java.lang.CharSequence, android.widget.TextView.BufferType)
		 */
		@Override
		public void setText(CharSequence text, BufferType type) {
			// Any requested buffer type is replaced by NORMAL, so the text is stored as plain
			// text.
			super.setText(text, BufferType.NORMAL);
		}

		/* (non-Javadoc)
		 * @see android.widget.TextView#getDefaultMovementMethod()
		 */
		@Override
		public MovementMethod getDefaultMovementMethod() {
			// With no movement method, arrow keys do not move a cursor inside the read-only text.
			return null;
		}

	}
	
	public T	value;
	public ClickableEditText	input;
	public Drawable	normalBackground;
	
	public ValueField(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ValueField(Context context) {
		super(context);
	}
	
	/**
	 * Opens the editor of this field.
	 */
	public abstract boolean openEditor();
	
	@Override
	public T getValue() {
		return this.value;
	}
	
	public CharSequence getValueText() {
		return this.input.getText();
	}
	
	@Override
	public View createContentView(Context context, AttributeSet attrs) {
		this.input = new ClickableEditText(context, attrs, this);
		return this.input;
	}

	@Override
	public boolean isEmpty() {
		// Emptiness is judged by the shown text, not by value, so a value shown as "" counts as
		// empty.
		return this.input.length() == 0;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		openEditor();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean focused) {
		if (v == this && focused) {
			openEditor();
		}
	}
	
	@Override
	public void setExtrasEnabled(boolean enable) {
		this.input.setEnabled(enable);
	}
	
	/**
	 * With clear == null, updateChanged compares the old and new values; otherwise commitChange
	 * receives clear. changeState is set first so either call sees the new state.
	 */
	public boolean assignValue(T value, String text, int changed, Boolean clear) {
		
		T oldValue = this.value;
		this.value = value;
		this.changeState = changed;
		this.input.setText(text);
		
		if (clear == null) {
			return super.updateChanged(oldValue, value);
		}
		return super.commitChange(clear);
		
	}
	
	public void setTextColor(Integer color) {
		// This changes the box background, not the text color. The first call saves the original
		// background so that a later null restores it.
		if (this.normalBackground  == null) {
			this.normalBackground = this.input.getBackground();
		}
		if (color == null) {
			this.input.setBackgroundDrawable(this.normalBackground);
		}
		else {
			this.input.setBackgroundColor(color);
		}
	}
	
}

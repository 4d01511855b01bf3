package app.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Built only through the protected constructor, not from layout XML.
 */
@SuppressLint("ViewConstructor")
public class SearchBox extends LinearLayout
implements 
	TextWatcher,
	View.OnClickListener {
	
	/** Query listener */
	public static interface QueryListener {
		
		/* Query text has changed */
		public boolean onQueryTextChange(String newText);
	}
	
	public EditText input;
	public QueryListener queryListener;
	
	protected SearchBox(Context context) {
		super(context);
	}
	
	public SearchBox setQueryListener(QueryListener queryListener) {
		this.queryListener = queryListener;
		return this;
	}
	
	public CharSequence getQuery() {
		return this.input.getText();
	}
	
	public void setQuery(CharSequence text) {
		this.input.setText(text);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Clearing goes through setText, so a listener attached through onTextChanged sees the
		// empty query.
		this.input.setText("");
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The listener is optional; with none set, text changes are ignored.
		if (this.queryListener != null) {
			// Passes the whole current text, not the changed range. The listener's boolean result
			// is ignored.
			this.queryListener.onQueryTextChange(this.input.getText().toString());
		}
	}

}

package com.milerio.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.TApplication;

import res.AppStrings;
import res.IdRes;
import res.LayoutIds;

/**
 * Each wizard step runs as its own activity instance. The step index travels in the "step" extra,
 * and back or next start a fresh instance, then finish the current one.
 */
public abstract class AbstractSetupWizard extends Activity implements View.OnClickListener {
	
	public EditText inputField;
	public boolean lastStep;
	public int step;
	public Button backButton;
	public Button nextButton;
	public Button finishButton;
	
	/** @return  The resource-id of the icon */
	public abstract int getIconResId ();
	
	/** Initialize a specific step
	 * @param step The index of the step
	 * @param app The application
	 * @param detailView The text-view of the step
	 * @param detailLayout The layout holding the content of the step
	 * @return <code>true</code> if this step is the final (<em>Finish</em>)
	 */
	public abstract Boolean initStep (int step, TApplication app, TextView detailView, LinearLayout detailLayout);
	
	/** Check if the user input is valid for this step
	 * @param inputField The input field of the step
	 * @return <code>true</code> if user input valid
	 */
	public boolean validateInput (EditText inputField) {
		// default no validation.
		return true;
	}

	@Override
    public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.setup_wizard);
		
		TApplication app = (TApplication)super.getApplication();
		
		ImageView logoView = (ImageView)super.findViewById(IdRes.wizard_logo);
		logoView.setBackground(getResources().getDrawable(getIconResId(), null));
		
		step = getIntent().getIntExtra("step", 0);
		
		// title
		TextView titleView = (TextView) super.findViewById(IdRes.wizard_title);
		titleView.setText(app.getDefaultAppName());
		
		TextView detailView = (TextView) super.findViewById(IdRes.wizard_text);
		LinearLayout detailLayout = (LinearLayout) super.findViewById(IdRes.wizard_detail_layout);
		// initStep may set inputField, and its Boolean result is unboxed, so returning null
		// throws.
		lastStep = initStep(step, app, detailView, detailLayout);
		
		// load state
		boolean finalSummary;
		// An input type of TYPE_NULL marks input that is not yet enabled; the button then shows
		// the "enter" label.
		if (inputField != null && inputField.getInputType() == InputType.TYPE_NULL) {
			finalSummary = true; // input still disabled
		} else {
			finalSummary = false;
		}
		if (inputField != null && savedInstanceState != null) {
			inputField.setText(savedInstanceState.getString("userValue"));
			// On recreation the saved flag overrides the state initStep set up. The field is
			// re-enabled unless input was still disabled when saved.
			finalSummary = savedInstanceState.getBoolean("hideKbd", false);
			if (!finalSummary) {
				inputField.setInputType(InputType.TYPE_CLASS_TEXT);
			}
		}
		
		// buttons ("back" and "next")
		backButton = (Button) super.findViewById(IdRes.wizard_back_button);
		backButton.setOnClickListener(this);
		if (step == 0) {
			// INVISIBLE rather than GONE keeps the layout space on step 0.
			backButton.setVisibility(View.INVISIBLE);
		}
		if (lastStep) {
			nextButton = null;
			// The same view serves as the finish button on the last step and as the next button
			// otherwise.
			finishButton = (Button) super.findViewById(IdRes.wizard_next_button);
			finishButton.setText(finalSummary ? AppStrings.wizard_enter : AppStrings.wizard_finish);
			finishButton.setOnClickListener(this);
		} else {
			finishButton = null;
			nextButton = (Button) super.findViewById(IdRes.wizard_next_button);
			nextButton.setText(finalSummary ? AppStrings.wizard_enter : AppStrings.wizard_next);
			nextButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick (View clickedView) {
		// Validation also runs for back clicks, so invalid input blocks going back as well as
		// forward.
		if (inputField != null && !validateInput(inputField)) {
			// does not change step (wrong value)
			return;
		}
		
		// go to something else
		if (clickedView == backButton) {
			Intent result = new Intent (this, super.getClass());
			// The step never drops below 0.
			result.putExtra("step", step > 0 ? step-1 : 0);
			startActivity(result);
			finish();
			return;
		}
		// input still disabled: enable it and show the keyboard
		boolean disabled = inputField != null && inputField.getInputType() == InputType.TYPE_NULL;
		// While input is disabled, the first click only enables the field and forces the keyboard
		// open. Navigation happens on a later click.
		if (disabled) {
			inputField.setInputType(InputType.TYPE_CLASS_TEXT);
			inputField.setNextFocusDownId(IdRes.wizard_next_button);
			((InputMethodManager) super.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
			if (nextButton != null) {
				nextButton.setText(AppStrings.wizard_next);
			} else {
				finishButton.setText(AppStrings.wizard_finish);
			}
		} else if (clickedView == nextButton) {
			// go next
			Intent result = new Intent(this, super.getClass());
			result.putExtra("step", step+1);
			startActivity(result);
			finish();
			return;
		} else if (clickedView == finishButton) {
			// last step: close the wizard
			finish();
		}
	}

	@Override
    public boolean onKeyDown (int aKeyCode, KeyEvent aEvent) {
        // Hardware back on steps after 0 goes through onClick, so validation applies to it too.
        // Auto-repeated presses are ignored, and step 0 keeps the default behaviour.
        if (aKeyCode == KeyEvent.KEYCODE_BACK && 
        	aEvent.getRepeatCount() == 0 && 
        	step > 0) 
        {
            onClick(backButton); // simulate "back button"
            return true;
        }
		return super.onKeyDown(aKeyCode, aEvent);
	}

	@Override
    public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		if (inputField != null) {
			outState.putString("userValue", inputField.getText().toString());
			// The "hideKbd" flag records whether input was still disabled; onCreate uses it to
			// restore the button label and the field state.
			outState.putBoolean("hideKbd", inputField.getInputType() == InputType.TYPE_NULL);
		}
	}
}

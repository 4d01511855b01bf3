package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.fragment.BaseDialogFragment;

import app.format.AppPreferences;
import app.ids.LayoutResources;
import app.ids.StringIds;
import app.ids.ViewIds;

/**
 * Dialog with the input for add/remove quantity.
 */
public class QuantityInputDialog extends BaseDialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    /** {@code QuantityState} to store and pass back to activity/handler. */
    public static class QuantityState {

        /**
         * newQuantity is never written to the Bundle. It is recomputed from oldQuantity when the
         * user presses Add or Remove. A negative fieldId or itemId means "none", and the getters
         * return null for it.
         */
        public double newQuantity;
        public int fieldId;
        public long itemId;
        public double oldQuantity;

        /**
         * Creates an initial state with the given parameters.
         *
         * @param fieldId
         *            Quantity field id to update.
         * @param itemId
         *            Item id being updated.
         * @param oldQuantity
         *            Current quantity.
         */
        public QuantityState(final int fieldId, final long itemId, final double oldQuantity) {
            this.fieldId = fieldId;
            this.itemId = itemId;
            this.oldQuantity = oldQuantity;
        }

        /**
         * Returns numeric representation for a quantity, with optional decimals.
         *
         * @param scale
         *            Quantity scale value.
         * @return Formatted quantity as string.
         */
        public static String formatQuantity(final double scale) {
            // The cast truncates the fraction. Any remainder above 5e-8 keeps the full double
            // text: 2.5 gives "2.5", 2.0 gives "2", and 3.00000001 gives "3". The scale values
            // this dialog stores are never negative because of Math.abs.
            final long integerPart = (long) scale;
            if (scale - integerPart > 5e-8) {
                return String.valueOf(scale);
            }
            return String.valueOf(integerPart);
        }

        /**
         * Adds given quantity delta to old quantity.
         *
         * @param deltaQuantity
         *            Quantity delta.
         */
        public void addDelta(final double deltaQuantity) {
            // The delta is always added to oldQuantity, so calling this again replaces the
            // previous result instead of accumulating. For example, old 10 plus delta -3 gives 7.
            newQuantity = oldQuantity + deltaQuantity;
        }

        /**
         * Returns the field id; &lt; 0 means no field.
         *
         * @return Field id or {@code null}.
         */
        public Integer getFieldId() {
            return (fieldId < 0) ? null : fieldId;
        }

        /**
         * Returns the item id; &lt; 0 means no item.
         *
         * @return item id or {@code null}.
         */
        public Long getItemId() {
            return (itemId < 0) ? null : itemId;
        }

        /**
         * Returns the quantity before addition.
         *
         * @return Old quantity.
         */
        public double getOldQuantity() {
            return oldQuantity;
        }

        /**
         * Returns the updated quantity after addition.
         *
         * @return New quantity.
         */
        public double getNewQuantity() {
            return newQuantity;
        }

        /**
         * Saves state into a bundle.
         *
         * @param outState
         *            {@code Bundle} to save state.
         */
        public void saveToBundle(final Bundle outState) {
            // These keys share the fragment's Bundle with "value", so they must not collide with
            // keys the base class or dialog use.
            outState.putInt("fieldId", fieldId);
            outState.putLong("itemId", itemId);
            outState.putDouble("oldQuantity", oldQuantity);
        }

        /**
         * Restores state stored in a bundle.
         *
         * @param saved
         *            {@code Bundle} with stored state.
         */
        public QuantityState(final Bundle saved) {
            // Missing keys restore as -1, which the getters turn into null. A missing old quantity
            // restores as 0.0.
            fieldId = saved.getInt("fieldId", -1);
            itemId = saved.getLong("itemId", -1L);
            oldQuantity = saved.getDouble("oldQuantity");
        }
    }

    /** Input field to edit quantity. */
    public EditText valueInput;

    /** Initial value for dialogs. */
    public String initialValue;

    /** State saved while waiting for the dialog result. */
    public QuantityState state;

    /**
     * Shows a new dialog to append quantity.
     * 
     * @param fragment
     *            Fragment to attach new dialog fragment.
     */
    public static void showNewDialog(final Fragment fragment) {
        final QuantityInputDialog dialog = new QuantityInputDialog();
        dialog.initialValue = null;
        // Request code 1 is the append dialog. Confirming it dispatches result 11 with the raw
        // text.
        dialog.showFromFragment(fragment, 1);
    }

    /**
     * Shows a new dialog to edit the last quantity.
     * 
     * @param fragment
     *            Fragment to attach new dialog fragment.
     * @param lastQuantity
     *            Last inserted quantity.
     */
    public static void showEditDialog(final Fragment fragment, final String lastQuantity) {
        final QuantityInputDialog dialog = new QuantityInputDialog();
        dialog.initialValue = lastQuantity;
        // Request code 2 is the edit dialog. Confirming it dispatches result 19 with the raw text.
        dialog.showFromFragment(fragment, 2);
    }

    /**
     * Shows a new quantity dialog for the currently selected quantity field.
     * 
     * @param activity
     *            Activity to show the quantity input dialog.
     * @param fieldId
     *            Quantity field being updated.
     * @param itemId
     *            item being updated.
     * @param oldQuantity
     *            Current quantity.
     */
    public static void showQuantityDialog(final FragmentActivity activity, final int fieldId, final long itemId, final double oldQuantity) {
        final QuantityInputDialog dialog = new QuantityInputDialog();

        final ApplicationInventory application = (ApplicationInventory) activity.getApplication();
        final AppPreferences properties = application.getInventory();

        /* Initialize state with quantity input. */
        dialog.state = new QuantityState(fieldId, itemId, oldQuantity);
        // The input is pre-filled with the last step value saved by the pad dialog, not with the
        // current quantity.
        dialog.initialValue = QuantityState.formatQuantity(properties.getScale());

        /* Shows dialog to the user. */
        dialog.showFromActivity(activity, 3);
    }

    @Override
    public Dialog createDialog(final int id, final Bundle savedInstanceState) {
        // After recreation, the fields set by the show methods are gone, so they are rebuilt from
        // the Bundle. This replaces state even for dialogs 1 and 2, which then hold the -1
        // defaults.
        if (savedInstanceState != null) {
            initialValue = savedInstanceState.getString("value");
            state = new QuantityState(savedInstanceState);
        }

        // The id is the request code given to showFromFragment or showFromActivity, and onClick
        // switches on the same code.
        switch (id) {
            case 1:
                return new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.appendQuantityTitle)
                        .setView(createSingleLineInput(getActivity(), initialValue))
                        .setPositiveButton(StringIds.buttonConfirm, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

            case 2:
                return new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.editQuantityTitle)
                        .setView(createSingleLineInput(getActivity(), initialValue))
                        .setPositiveButton(StringIds.buttonConfirm, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

            // On the pad, the neutral button adds and the positive button removes. Both go to
            // onClick, while Cancel has no listener.
            case 3:
                return new AlertDialog.Builder(getActivity())
                        .setTitle(StringIds.quantityPadTitle)
                        .setView(createInputView(getActivity(), initialValue))
                        .setNeutralButton(StringIds.quantityAdd, this)
                        .setPositiveButton(StringIds.quantityRemove, this)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

            default:
                /* No default dialog for this ID. */
                return null;
        }
    }

    /**
     * Creates input view for quantity entry.
     * 
     * @param context
     *            Context to inflate view.
     * @param value
     *            Initial quantity value.
     * @return View with value input.
     */
    public final View createInputView(final Context context, final String value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(LayoutResources.quantityInput, null);

        /* Clear button for input value. */
        final View clearValue = view.findViewById(ViewIds.clearButton);
        // The clear button routes to onClick(View), which only empties the input.
        clearValue.setOnClickListener(this);

        /* Value input to add/remove quantity. */
        valueInput = (EditText) view.findViewById(ViewIds.quantityValue);
        valueInput.setText(value);

        return view;
    }

    /**
     * Creates input for quantity entry as single line.
     * 
     * @param context
     *            Context to create view.
     * @param value
     *            Initial quantity value.
     * @return View with value input.
     */
    public final View createSingleLineInput(final Context context, final String value) {
        // valueInput is replaced every time an input view is built. onClick reads whichever input
        // was created last.
        valueInput = new EditText(context);
        valueInput.setText(value);
        valueInput.setSingleLine();
        return valueInput;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final int id = getRequestCode();
        switch (id) {
            case 1:
            case 2:
                final String value = valueInput.getText().toString();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Input that is empty or only whitespace shows a toast instead of a result.
                    // Non-empty text is dispatched untrimmed.
                    if (value.trim().length() == 0) {
                        /* Warning: need not-empty quantity. */
                        final Context current = getActivity();
                        // The fragment may already be detached from its activity, in which case no
                        // toast is shown.
                        if (current != null) {
                            Toast.makeText(current, current.getString(StringIds.quantityRequired), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        /* Will add/append new quantity, using the result ID for the request ID. */
                        dispatchResult((getRequestCode() == 1) ? 11 : 19, value);
                    }
                }
                break;

            case 3:
                /* Zero, negative or positive value to input. */
                final String entry = valueInput.getText().toString();
                // Cancel has a null listener and never reaches this point, so only Add or Remove
                // get here.
                if (which != DialogInterface.BUTTON_NEGATIVE) {
                    double scale = 0;
                    // An empty entry gives a delta of 0 but still stores the scale and dispatches
                    // result 13.
                    if (entry.length() > 0) {
                        // The sign typed by the user is dropped, so the button alone picks the
                        // direction. For example, "-2.5" with Remove gives -2.5, and with Add
                        // gives +2.5.
                        try {
                            scale = Math.abs(Double.parseDouble(entry));
                        } catch (final NumberFormatException e) {
                            /* Warning: need a complete quantity. */
                            final Context current = getActivity();
                            if (current != null) {
                                Toast.makeText(current, current.getString(StringIds.quantityRequired), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                    }

                    /* Saves new scale value to be used. */
                    final ApplicationInventory application = (ApplicationInventory) getActivity().getApplication();
                    final AppPreferences properties = application.getInventory();
                    // The scale is stored before the sign flip, so the next pad opens with a
                    // non-negative value.
                    properties.setScale(scale);

                    /* Positive button removes, neutral button adds. */
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        scale = -scale;
                    }

                    /* Computes delta quantity and dispatches resulting state. */
                    state.addDelta(scale);
                    // Result 13 carries the whole state. For example, old 10, entry 3 and Remove
                    // give newQuantity 7.
                    dispatchResult(13, state);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("value", initialValue);
        // Only the pad dialog (request code 3) has a state to save.
        if (state != null) {
            state.saveToBundle(outState);
        }
    }

    @Override
    public void onClick(final View view) {
        valueInput.setText("");
    }
}

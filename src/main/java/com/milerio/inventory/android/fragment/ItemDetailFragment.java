/*
 * Shows and edits one inventory item in a template-driven form, and routes every store and
 * navigation request through the host activity, which must implement ActivityInteraction.
 * createDetailView builds the ItemFormHolder around the form view, and most later methods reach
 * the form through it. The holder must therefore exist before onActivityCreated binds the
 * template. Field edits and actions arrive through the listener callbacks. They become change
 * stamps via setRecordId, or calls on the activity for quantities, images, flags and tags.
 * saveItem writes the form to the store and hands the result to commitItem. The scroll position
 * survives through the saved bundle and pendingScroll.
 */
package com.milerio.inventory.android.fragment;

import app.format.AppPreferences;
import app.format.SoundPlayer;
import app.ids.LayoutResources;
import app.ids.MenuResources;
import app.ids.StringIds;
import app.ids.ViewIds;
import app.items.ItemStore.Record;
import app.items.Filter;
import app.items.IndexedValues;
import app.items.ItemLabel2;
import app.items.Labeled;
import app.items.Template;
import app.items.Template.ColumnRole;
import app.ui2.MessageDialogFragment;
import app.ui2.QuantityInputDialog;
import inventory.template.ItemController;
import inventory.template.TemplateHolder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.view.NumberInputField;
import com.milerio.inventory.android.view.ItemLabelField;
import com.milerio.inventory.android.view.TemplateFormView;
import com.milerio.inventory.android.view.FieldView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class ItemDetailFragment extends DetailFragment implements FieldView.OnFieldEventListener {

	/**
	 * onAttach rejects any host activity that does not implement this interface.
	 */
	public interface ActivityInteraction extends BaseDialogFragment.DialogResultListener {

		/**
		 * updateQuantity treats false as a refusal and then leaves the field untouched. Action
		 * 1007 passes a null newQuantity together with the current value.
		 */
		boolean setQuantity(int fieldId, Long rowId, double current, Double newQuantity);
		
		void openImageViewer(Uri uri);

		void selectImage(int fieldId);

		void commitItem(Record<Template> template, Record<IndexedValues> item, boolean isNew);
				
		ItemController getInventory();

		void setFieldFlag(int fieldId, boolean isFlagged);
	}
	
	/**
	 * Wraps the form view and the last-modified label of one inflated detail layout. It is created
	 * only in createDetailView.
	 */
	public class ItemFormHolder implements DetailCallbacks {
		
		public TemplateFormView formView;
		public TextView dateLabel;
		
		public ItemFormHolder(View view) {
			formView = (TemplateFormView)view.findViewById(ViewIds.templateForm);
			dateLabel = (TextView)view.findViewById(ViewIds.lastModified);
		}

		@Override
		public void setEditing(boolean isEditing) {
			formView.setReadOnly(isEditing);
			if (isEditing) {
				logAction("applyReadOnly=true");
			}
		}

		public void setEventListenerEnabled(boolean enabled) {
			// Passing null detaches the fragment, so field changes and actions go unheard while
			// paused.
			formView.setFieldEventListener(enabled? ItemDetailFragment.this : null);
		}
		
		@Override
		public boolean canDelete() {
			return true;
		}
		
		@Override
		public int validate() {
			ItemController inventory = interaction.getInventory();
			
			// First, check if the max. capacity is reached for the current template
			if (formView.getRowId() == null && !inventory.hasRemainingCapacity()) {
				// Yes, need to decline the new item
				MessageDialogFragment.showCountDialog(ItemDetailFragment.this,inventory.defaultMode());
				// -3 marks a new item refused because the template has no capacity left. Only
				// forms without a row id are checked, so stored items are never blocked here.
				return -3;
			}
			
			// The inventory is only passed on when unique keys are enabled
			if (!preferences.isUniqueKeyEnabled()) {				
				inventory = null;
			}		
			// When unique keys are off, the form receives no inventory to check keys against.
			return formView.validate(inventory);			
		}

		public void reportIncomplete() {
			if (!formView.toggleItemConditionsVisibility()) {
				Toast.makeText(getActivity(), StringIds.formIncomplete, Toast.LENGTH_SHORT).show();
			}
		}

		public final Record<IndexedValues> loadItemFromDatabase(ItemController inventory) {
			// The form is written through saveItem. On success, the stored record's persistent
			// info is copied back into the form and its modification time is shown.
			Record<IndexedValues> item = inventory.saveItem(formView, formView, formView.getRowId());
			if (item != null) {
				formView.applyPersistentInfo(item);
			}
			if (item != null) {
				showLastModified(formView.getLastModified());
			}
			return item;
		}

		public final void showLastModified(long facttime) {
			// Any time of zero or less hides the label. New forms pass 0, so they show no date.
			if (facttime > 0L) {
				Date modificationDate = new Date(facttime);
				final String formatText = getString(StringIds.lastModifiedFormat);
				dateLabel.setText(MessageFormat.format(formatText,modificationDate));		
				dateLabel.setVisibility(View.VISIBLE);
			} else {
				dateLabel.setVisibility(View.GONE);
			}
		}

		public Long getRowId() {
			return formView.getRowId();
		}
				
		public void setTemplate(TemplateHolder template, FieldView.OnFieldEventListener listener) {
			// A template that is already set means old field views exist. These are removed before
			// the new template is laid out, and the view is redrawn afterward. On the first
			// binding neither step runs.
			boolean wasCreated = formView.getTemplate() != null;
			if (wasCreated) {
				formView.removeAllViews();
			}
			formView.setTemplate(template,template.getConditions());
			if (wasCreated) {
				formView.invalidate();
			}
		}

		public void setItem(Record record, Filter condition, Record[] labels) {
			formView.loadRow(record,condition,labels);			
			// A null record has no time to show, so the date label is hidden.
			showLastModified(record == null? 0L : record.getLastModified());
			logAction("setItem "+record);
		}

		public void setFormValues(boolean hasKey, CharSequence key,
				Record[] labels, boolean resetTemplate) {
			formView.setFormValues(hasKey, key, labels, resetTemplate);
			// Values filled into the form have no stored modification time, so the date is hidden.
			showLastModified(0L);
		}
		
		@Override
		public void logAction(String message) {
			// Logged actions go through setRecordId with 0 as the time, whereas field changes pass
			// the current time.
			ItemDetailFragment.this.setRecordId(0L, message);
		}

		@Override
		public void saveState(Bundle outState) {
			formView.saveState(outState);			
		}

		@Override
		public void loadState(Bundle savedInstanceState) {
			formView.restoreState(savedInstanceState);
		}

	}
	
	public ActivityInteraction interaction;
	public ItemFormHolder formHolder;
	/**
	 * Scroll position to apply at the next onResume. It is set by restoreState and onAction and
	 * cleared once applied.
	 */
	public Point pendingScroll;
	public ScrollView scrollView;
	/**
	 * Filled in onActivityCreated only when an activity is attached, and read by validate.
	 */
	public AppPreferences preferences;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		try {
			interaction = (ActivityInteraction) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the activity, so a host without the interface fails
			// at attach time.
			throw new ClassCastException(activity + " must implement ActivityInteraction");
		}		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			preferences = ((ApplicationInventory)activity.getApplication()).getInventory();
		}
		// The template is bound first, so the form already has its fields when super.restoreState
		// runs.
		bindItem(interaction.getInventory().getTemplateHolder());
		super.restoreState(savedInstanceState);		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(MenuResources.itemDetailMenu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		
		if (layout != null) {
			View buttons = layout.findViewById(ViewIds.buttonBar);
			buttons.setVisibility(View.GONE);			
		}
		
		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The check item only reports incomplete fields; every other item falls through to the
		// base class.
		if (item.getItemId() == ViewIds.menuCheck) {
			formHolder.reportIncomplete();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void bindItem(TemplateHolder template) {
		// The fragment itself becomes the listener of the rebuilt form, and saveDetail follows the
		// rebind.
		formHolder.setTemplate(template, this);
		super.saveDetail();
	}
	
	public boolean applyImage(int fieldId, Bitmap image) {
		if (!formHolder.formView.setImage(fieldId, image)) {
			return false;
		}
		// A successful image change stamps a change with the current time and the field id.
		super.setRecordId(System.currentTimeMillis(), fieldId);
		return true;
	}
	
	public boolean applyImageUri(int fieldId, Uri uri) {
		if (!formHolder.formView.setImageUri(fieldId, uri)) {
			return false;
		}
		super.setRecordId(System.currentTimeMillis(), fieldId);
		return true;
	}	

	public boolean applyQuantity(int fieldId, double value, int update) {
		return formHolder.formView.setDecimalValue(fieldId, value, update);
	}
	
	public final boolean updateQuantity(NumberInputField quantityField, int newValue, boolean isAdd) {		
		
		// isAdd adds newValue to the current value, so -1 decrements; otherwise newValue replaces
		// it. If the activity vetoes the change, neither the field nor the total changes.
		final Long rowId = formHolder.getRowId();
		final double oldValue = quantityField.getValueOrZero();
		final double updatedValue = isAdd? (oldValue + newValue) : newValue;
		
		if (!interaction.setQuantity(quantityField.getId(), rowId, oldValue, updatedValue)) {
			return false;
		}
		
		quantityField.setValue(updatedValue, 1);
		
		FieldView totalField = formHolder.formView.getFieldByContent(ColumnRole.TOTAL_QUANTITY);
		// The total moves by the same delta as the field in both modes. For
		// example, a field of 5 with a total of 12, plus 1, gives 6 and 13.
		if (totalField instanceof NumberInputField) {
			if (isAdd) {
				((NumberInputField)totalField).adjustValue(newValue, 1);
			} else {
				// Setting a field of 5 to 0 moves a total of 12 by -5, giving 7.
				final NumberInputField total = (NumberInputField)totalField;
				total.setValue(total.getValueOrZero() + (updatedValue - oldValue), 1);
			}
		}
		return true;		
	}
	
	public boolean applyTags(Record[] tags, boolean postAction) {		
		// A read-only form refuses tags and returns false. A form without a tags field still
		// returns true, with nothing changed.
		boolean readOnly = formHolder.formView.getState() == TemplateFormView.FieldState.READ_ONLY;
		if (readOnly) {
			return false;
		}		
		FieldView tagsField = formHolder.formView.getFieldByContent(ColumnRole.TAGS);
		if (tagsField != null) {
			tagsField.setValue(tags,postAction? 2 : 0);
		}
		return true;
	}

	public void setKeyText(CharSequence text) {
		// Tags are read first, so they survive when a stored item's form is refilled with the new
		// key. A new item only has its key field set.
		Record[] labels = getTags();
		
		if (formHolder.formView.getRowId() != null) {
			updateForm(true,text,labels,false);
		} else {
			formHolder.formView.getFieldByContent(ColumnRole.KEY).setValue(text,0);
		}				
	}
	
	public boolean addTag(String newLabel) {
		final FieldView tagsField = formHolder.formView.getFieldByContent(ColumnRole.TAGS);
		if (tagsField == null) {
			return false;
		}

		ItemController inventory = interaction.getInventory();
		// addItemLabel may return null, in which case the existing tags are applied again
		// unchanged.
		Record<Labeled> newValue = inventory.addItemLabel(newLabel,null);
						
		Record[] oldValues = getTags();		
		
		Record[] result;
		if (newValue != null) {
			final int size0 = oldValues != null? oldValues.length : 0;
			ItemLabel2[] labels = new ItemLabel2[size0 + 1];
			// A null tag list is replaced with an empty one, since System.arraycopy throws on a
			// null source even for zero elements.
			if (oldValues == null) {
				oldValues = new Record[0];
			}
			System.arraycopy(oldValues, 0, labels, 0, size0);
			((Object[]) labels)[size0] = newValue;
			// Tags are kept sorted by label; for example, [b, d] plus c gives [b, c, d].
			// String.compareTo orders by character code, so upper case sorts before lower case.
			Arrays.sort(labels, new Comparator<Record<Labeled>>() {
				@Override
				public int compare(Record<Labeled> lhs, Record<Labeled> rhs) {
					return lhs.get().getLabel().compareTo(rhs.get().getLabel());
				}});
			result = labels;
		} else {
			result = oldValues;
		}
		
		tagsField.setValue(result, 2);
		return true;
	}
	
	@Override
	public boolean isValidId(long id) {
		// Any positive id is accepted. Otherwise the id counts as valid only when the key field
		// has text, and that case stamps a change with the current time.
		if (id > 0) {
			return true;
		}
		
		final FieldView keyField = formHolder.formView.getFieldByContent(ColumnRole.KEY);
		if (keyField.isEmpty()) {
			return false;
		}
		else {
			setRecordId(System.currentTimeMillis(), "Key changed by filter");				
			return true;
		}
	}
	
	public boolean isModified() {
		return formHolder.formView.isConditionsClear();
	}

	public Record[] getTags() {
		final FieldView tagsField = formHolder.formView.getFieldByContent(ColumnRole.TAGS);
		// Only an ItemLabelField yields tags. Any other field, or no field at all, gives null,
		// which addTag treats as an empty list.
		if (tagsField instanceof ItemLabelField) {
			return (Record[]) ((ItemLabelField)tagsField).getValue();
		}
		return null;
	}

	@Override
	public boolean restoreState(Bundle bundle) {
		
		if (bundle != null) {
			final int scrollX = bundle.getInt("scrollView.x",-1);
			final int scrollY = bundle.getInt("scrollView.y",-1);
			// The -1 defaults cover a bundle without these keys, and a saved 0,0 is skipped as
			// well. For example, x 0 and y 120 gives a pending scroll of (0, 120).
			final boolean hasState = scrollX > 0 || scrollY > 0;
			if (hasState) {
				pendingScroll = new Point(scrollX, scrollY);				
			}
		}
		
		return super.restoreState(bundle);
		
	}

	public Long getRowId2() {
		return formHolder.getRowId();
	}
	
	@Override
	public DetailCallbacks createDetailView(LayoutInflater inflater, ViewGroup container) {
		
		View detailView = inflater.inflate(LayoutResources.itemDetail, container, false);
		container.addView(detailView);
		
		scrollView = (ScrollView) detailView.findViewById(ViewIds.scrollView);
		
		// Sets formHolder, which nearly every other method dereferences.
		return formHolder = new ItemFormHolder(detailView);
	}

	@Override
	public int validateDetail() {
		int error = super.validateDetail(); 			
		// Only non-negative codes play a sound, with true passed only for 0. Negative codes play
		// nothing here.
		if (error >= 0) {
			SoundPlayer.getInstanceFromActivity(super.getActivity()).playRejectSound(error == 0);
		}	
		return error;
	}

	@Override
	public boolean doSave() {
		Long rowId = formHolder.getRowId();
		Activity ownerActivity = getActivity();
		// Nothing is reloaded while the activity is finishing, though a missing activity still
		// reloads. A new item gets a fresh form; a stored one is reloaded with loadForm false,
		// which leaves edit mode on.
		if (ownerActivity == null || !ownerActivity.isFinishing()) {
			if (rowId == null) {
				updateForm(true,null,null,false);
			} else {
				loadItem(rowId,false);
			}
		}
		return true;
	}

	@Override
	public boolean doDelete() {
		final Long rowId = formHolder.getRowId();		
		// Only stored items can be deleted. The deletion itself is left to the dialog shown for
		// the row id.
		if (rowId == null) {
			return false;
		}		
		MessageDialogFragment.showDialogForId(super.getActivity(),rowId);
		
		return true;
	}

	@Override
	public boolean isRecordValid(long id) {
		return saveItem(id);
	}
	
	public final boolean saveItem(long id) {
		ItemController inventory = interaction.getInventory();
		
		// The row id from before the write decides whether commitItem is told the item is new.
		final Long oldId = formHolder.getRowId();			
		// Without a valid id the form itself is committed
		Record item = formHolder.formView;
		if (id > 0) {
			// Only a positive id writes to the database. Otherwise the form view itself is
			// committed as the item. The id is the time of the last change, which the form hands
			// to the store as the item's time when no field change has set a later one.
			formHolder.formView.lastModified = Math.max(formHolder.formView.lastModified, id);
			item = formHolder.loadItemFromDatabase(inventory);
			if (item == null) {
				Toast.makeText(getActivity(),StringIds.saveFailed,Toast.LENGTH_SHORT).show();
			} else {
				SoundPlayer.getInstanceFromActivity(super.getActivity()).playRejectSound(true);
			}
		}
		// Edit mode and commitItem run even when the write failed, in which case item is null and
		// false is returned.
		super.setEditMode(true);
		Record<Template> template = inventory.getTemplateHolder().getTemplate();
		interaction.commitItem(template,item,oldId == null);
		return item != null;
	}
	
	@Override
	public void onChanged(FieldView<?> sender) {
		if (!isEditing()) {
			// Field changes stamp the current time only while not editing.
			super.setRecordId(System.currentTimeMillis(), sender);
		}
	}
	
	// Support actions in fields
	@Override
	public boolean onAction(FieldView<?> sender, int action) {
		// The position is captured before every action, so onResume scrolls back to it afterward.
		pendingScroll = new Point(scrollView.getScrollX(),scrollView.getScrollY());
		switch (action) {
		case 1001:
			interaction.setFieldFlag(sender.getId(), true);
			return true;
		case 1002:
			interaction.setFieldFlag(sender.getId(), false);
			return true;
		case 1003:
			// Action 1003 expects a Uri value, while 1004 expects raw image bytes.
			interaction.openImageViewer((Uri)sender.getValue());
			return true;
		case 1004:
			// The image is written to a temporary file to be shown in a viewer
			byte[] byteImage = (byte[])sender.getValue();
			Uri tempImage = null;
			FileOutputStream fos = null;
			try {				
				Activity owner = getActivity();
				if (owner != null) {
					// The bytes go to the external cache under a fixed name, so each viewing
					// overwrites the last. The file is exposed through a FileProvider whose
					// authority is the package name plus ".provider".
					final File cacheDir = owner.getExternalCacheDir();
					final File f = new File(cacheDir, "tmpViewerImage.png");
					fos = new FileOutputStream(f);
					fos.write(byteImage);
					fos.close();
					tempImage = FileProvider.getUriForFile(owner,owner.getPackageName()+".provider", f);
				}
			} catch (Exception e) {				
				// On failure the stream is closed and no viewer opens, yet the action still
				// returns true as handled.
				TApplication.logException("Error while preparing image for viewer",e);				
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ignored) {
					}
				}
			}
			if (tempImage != null) {
				interaction.openImageViewer(tempImage);
			}			
			return true;
		case 1011:
			// When the store holds no labels at all, the input dialog opens. Otherwise a
			// multi-choice list opens with the current tags.
			final boolean hasLabels = interaction.getInventory().countLabels() == 0;
			if (hasLabels) {
				QuantityInputDialog.showNewDialog(this);
			} else {
				MultiChoiceDialogFragment.showItemsFromFragment(this,getTags());
			}			
			return true;
		case 1007:
			Long rowId = null;			
			// The row id is sent only while editing; otherwise setQuantity receives null.
			if (isEditing()) {
				rowId = formHolder.formView.getRowId();
			}
			interaction.setQuantity(sender.getId(),rowId,((NumberInputField)sender).getValueOrZero(),null);
			return true;
		case 1005:
			interaction.selectImage(sender.getId());
			return true;
		case 1008:
			// Actions 1008 and 1009 add and subtract one, and 1010 sets the value to zero. All
			// three let the activity veto the change.
			return updateQuantity((NumberInputField)sender,1,true);
		case 1009:
			return updateQuantity((NumberInputField)sender,-1,true);
		case 1010:
			return updateQuantity((NumberInputField)sender,0,false);
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is enabled only between onResume and onPause, and a pending scroll is
		// applied once and then cleared.
		formHolder.setEventListenerEnabled(true);
		if (pendingScroll != null) {
			scrollView.scrollTo(pendingScroll.x, pendingScroll.y);
			pendingScroll = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		formHolder.setEventListenerEnabled(false);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are the ones restoreState reads back.
		outState.putInt("scrollView.x", scrollView.getScrollX());
		outState.putInt("scrollView.y", scrollView.getScrollY());
	}
	
    public void loadItem(long id, boolean loadForm) {
		ItemController inventory = interaction.getInventory();
    	Record<IndexedValues> item = inventory.findItemById(id);
		if (item == null) {
			// An id with no stored item falls back to a fresh form with recreate set.
			updateForm(true,null,null,true);
		} else {
			Record[] labels = inventory.selectLabelsFor(item);
			Filter itemConditions = inventory.getItemConditions(item);
			formHolder.setItem(item,itemConditions,labels);
			// With loadForm true, edit mode ends up off.
			super.setEditMode(!loadForm);
		}
    }

    public void updateForm(boolean hasKey, CharSequence keyValue, Record[] labels, boolean recreate) {
		formHolder.setFormValues(hasKey, keyValue, labels, recreate);		
		// Filling the form always turns edit mode off.
		super.setEditMode(false);
    }

}

/*
 * Lets the user pick a Bluetooth device from a dialog and stores it as one encoded string holding
 * address, name and type. The dialog lists devices from BluetoothDevices with duplicate addresses
 * dropped. Tapping a row records its index, simulates the positive button and dismisses the
 * dialog, so onDialogClosed encodes that device and passes it to setAddress. setAddress rewrites
 * the summary, persists the string and notifies dependents when their blocking state flips. The
 * neutral button is wired in showDialog, once the dialog exists, to open the system Bluetooth
 * settings. Non-persistent instances carry the address across recreation in SavedState.
 */
package com.milerio.stdio.android.preference;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import bluetooth.BluetoothDeviceInfo;
import bluetooth.BluetoothDevices;
import config.DeviceSummaries;
import app.datasource.BluetoothSettings;
import app.resources.LayoutIds;
import resources.PreferenceIds;
import app.resources.StringRes;
import app.compat2.Strings;

public class BluetoothDevicePreference extends DialogPreference {

	public class DeviceAdapter extends ArrayAdapter<BluetoothDeviceInfo> {

		/**
		 * Keeps the adapter free of repeated addresses. It must be cleared together with the list,
		 * or reloaded devices would be rejected as duplicates.
		 */
		public HashMap<String, BluetoothDeviceInfo> devicesByAddress = new HashMap<String, BluetoothDeviceInfo>();

		public DeviceAdapter(Context aContext) {
			super(aContext, LayoutIds.layoutId);

			// Loaded each time the dialog is prepared
			loadDevices();
		}

		@Override
		public void add(BluetoothDeviceInfo aDevice) {
			String address = aDevice.getAddress();

			// The first device seen for an address is kept, and later ones with the same address
			// are ignored.
			if (devicesByAddress.get(address) == null) {
				devicesByAddress.put(address, aDevice);
				super.add(aDevice);
			}
		}

		@Override
		public void clear() {
			devicesByAddress.clear();
			super.clear();
		}

		public final void loadDevices() {
			// The returned list is dereferenced directly, so getDevices must not return null.
			List<BluetoothDeviceInfo> devices = BluetoothDevices.getDevices();

			if (devices.size() > 0) {
				for (BluetoothDeviceInfo device : devices) {
					add(device);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BluetoothDeviceInfo item = getItem(position);

			if (Strings.isEmpty(item.getName())) {
				// The name is replaced on the item itself, so the fallback persists and is also
				// what onDialogClosed encodes for a nameless device.
				item.setName("Unknown");
			}

			if (convertView == null) {
				// The context is cast to Activity, so the adapter must be built with an Activity
				// context.
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				convertView = inflater.inflate(LayoutIds.layoutId, parent, false);
			}

			TextView deviceNameView = (TextView) convertView.findViewById(PreferenceIds.nameView);
			deviceNameView.setText(item.getName());

			TextView deviceAddressView = (TextView) convertView.findViewById(PreferenceIds.addressView);
			deviceAddressView.setText(item.getAddress());

			TextView deviceDetailView = (TextView) convertView.findViewById(PreferenceIds.detailView);
			deviceDetailView.setText(DeviceSummaries.describeType(getContext(), item.getType()));

			return convertView;
		}
	}

	public static class SavedState extends BaseSavedState {
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = 
				new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel aSource) {
				return new SavedState(aSource);
			}
			@Override
			public SavedState[] newArray(int aSize) {
				return new SavedState[aSize];
			}
		};

		public String address;

		public SavedState(Parcel aSource) {
			super(aSource);

			// Reads the address after the base state, in the same order that writeToParcel writes
			// it.
			address = aSource.readString();
		}
		public SavedState(Parcelable aSuperState) {
			super(aSuperState);
		}
        
	    @Override
	    public void writeToParcel(Parcel aTarget, int aFlags) {
	        super.writeToParcel(aTarget, aFlags);

	        aTarget.writeString(address);
	    }		
	}

	public DeviceAdapter adapter;
	public String address;
	/**
	 * Stays -1 until a row is tapped, so closing the dialog without a tap stores nothing.
	 */
	public int selectedIndex;

	// /////////
	// CTORS //
	// /////////

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BluetoothDevicePreference(Context context) {
		super(context);
	}

	public BluetoothDevicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BluetoothDevicePreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	// ///////////
	// ACCESS //
	// ///////////

  public String getAddress() {
    return this.address;
  }

  public void setAddress(String aAddress) {
    // The blocking state is sampled before and after the change, so dependents are notified only
    // when it actually flips.
    boolean wasBlocking = shouldDisableDependents();

    address = aAddress;

    // The decoded parts are used by position: parts[0] is compared against a fixed address to
    // choose the summary, and parts[0] and parts[1] fill the address summary format.
    String[] parts = BluetoothSettings.decode(address);

    if (Strings.equalsNullSafe(parts[0], "00:00:00:00:00:00")) {
      setSummary(getContext().getString(StringRes.noAddressSummary));

    } else {
      String label = getContext().getString(StringRes.addressSummary);

      setSummary(String.format(label, parts[0], parts[1]));
    }

    // The raw encoded string is persisted, not the decoded parts.
    persistString(aAddress);

    boolean isBlocking = shouldDisableDependents();

    // Notify dependents only if the blocking state changed
    if (isBlocking != wasBlocking) {
      notifyDependencyChange(isBlocking);
    }
  }

  public void refreshDeviceList() {
    AlertDialog alertDialog = (AlertDialog) getDialog();

    if (alertDialog == null) {
      return;
    }

    ListView deviceList = (ListView) alertDialog.findViewById(PreferenceIds.deviceList);

    TextView emptyView = (TextView) alertDialog.findViewById(PreferenceIds.emptyView);

    // Clearing before reloading also empties the address map, so the reloaded devices are accepted
    // again.
    DeviceAdapter deviceAdapter = (DeviceAdapter) deviceList.getAdapter();
    deviceAdapter.clear();
    deviceAdapter.loadDevices();

    deviceList.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);

    emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
  }

	@Override
	public void onDialogClosed(boolean aPositiveResult) {
		super.onDialogClosed(aPositiveResult);

		// callChangeListener can veto the choice, in which case the stored address and summary
		// stay unchanged.
		if (aPositiveResult && selectedIndex >= 0 && adapter != null) {
			BluetoothDeviceInfo device = adapter.getItem(selectedIndex);

			if (device != null) {
				String encoded = BluetoothSettings.encode(device.getAddress(), device.getName(), device.getType());

				if (callChangeListener(encoded)) {
					setAddress(encoded);
				}
			}
		}
	}

	@Override
	public Object onGetDefaultValue(TypedArray aArray, int aIndex) {
		// The default from the XML attribute is read as a string, and onSetInitialValue casts it
		// back to String.
		return aArray.getString(aIndex);
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder aBuilder) {
		final Context context = getContext();

		// Create the container
		LinearLayout contentView = new LinearLayout(context);
		contentView.setOrientation(LinearLayout.VERTICAL);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Converts 24 density-independent pixels to pixels. At a density of 2.0 this gives 48.
		int padding = (int) (24 * metrics.density);
		contentView.setPadding(padding, padding, padding, padding);

		// Fill it with the device list
		adapter = new DeviceAdapter(getContext());

		ListView deviceList = new ListView(context);

		deviceList.setId(PreferenceIds.deviceList);
		deviceList.setAdapter(adapter);
		deviceList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Reset on every dialog build so that a previous selection cannot be committed again.
		selectedIndex = -1;
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
				selectedIndex = aPosition;

				AlertDialog dialog = (AlertDialog) getDialog();

				// Simulate OK click
				onClick(dialog, DialogInterface.BUTTON_POSITIVE);

				dialog.dismiss();

			}
		});

		contentView.addView(deviceList);

		TextView emptyView = new TextView(context);

		emptyView.setId(PreferenceIds.emptyView);
		if (getContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
			emptyView.setText("Missing " + Manifest.permission.BLUETOOTH);
		} else {
			emptyView.setText(StringRes.missingPermission);
		}

		contentView.addView(emptyView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Hide the stuff that won't be used in the list
		deviceList.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);

		aBuilder.setView(contentView);

		// Remove platform buttons and add the "Settings" button
		aBuilder.setPositiveButton(null, null);
		aBuilder.setNeutralButton(StringRes.settingsButtonLabel, null);
	}

	@Override
	public void onRestoreInstanceState(Parcelable aState) {
		// States of any other class go to the superclass unchanged. This covers the persistent
		// case, where onSaveInstanceState returns the plain superclass state.
		if (aState == null || !aState.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(aState);
			return;
		}

		SavedState myState = (SavedState) aState;

		super.onRestoreInstanceState(myState.getSuperState());

		setAddress(myState.address);		
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();

		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);

		myState.address = getAddress();

		return myState;
	}

	@Override
	public void onSetInitialValue(boolean aRestorePersistedValue, Object aDefaultValue) {
		// The current address is the fallback when nothing has been persisted yet.
		setAddress(aRestorePersistedValue ? getPersistedString(address) : (String) aDefaultValue);
	}

	@Override
	public void showDialog(Bundle aBundle) {
		super.showDialog(aBundle);

		((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

				// Open the system settings only if the device has bluetooth
				if (adapter != null) {
					Intent settingsIntent = new Intent();
					settingsIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
					getContext().startActivity(settingsIntent);

				} else {
					Toast.makeText(getContext(), getContext().getString(StringRes.bluetoothUnavailable),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}

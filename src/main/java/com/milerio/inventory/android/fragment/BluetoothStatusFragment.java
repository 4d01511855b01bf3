package com.milerio.inventory.android.fragment;

import app.stdio.event.DeviceEvent;
import app.ids.DrawableResources;
import app.ids.StringIds;
import app.ids.ViewIds;
import com.milerio.stdio.device.DeviceState;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.BluetoothDeviceManager;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.activity.PreferencesActivity;
import com.milerio.inventory.android.view.ToolboxButton;

/**
 * The host activity must implement StatusHost, checked in onActivityCreated. bind must run before
 * updateStatus or onClick, because they use the bound views and cached resources.
 */
public abstract class BluetoothStatusFragment
	extends Fragment
	implements View.OnClickListener
{
	/** Widget action. */
	public enum ButtonAction {
		/**
		 * NONE makes a click on the status text do nothing.
		 */
		NONE,
		START_DEVICE, OPEN_APP_SETTINGS, OPEN_BT_SETTINGS,
	}

	/** Status host. */
	public StatusHost host;

	/** Current android resources. */
	public Resources resources;

	/** Status button. */
	public ToolboxButton toolboxButton;

	/** Status text view displayed below status button. */
	public TextView statusText;

	/** Requested button action. */
	public ButtonAction action;

	/** StatusFragment activity host. */
	public interface StatusHost
	{
		BluetoothDeviceManager getActivityHost();
	}

	/**
	 * Bind status button and text view.
	 *
	 * @param button status button, not <code>null</code>
	 * @param statusText status text view, not <code>null</code>
	 */
	public void bind(final ToolboxButton button, final TextView statusText)
	{
		// Cache some elements.
		this.resources = getResources();

		// Bind button.
		this.toolboxButton = button;
		button.setOnClickListener(this);

		// Bind text and enable button to open manager.
		this.statusText = statusText;
		// Button and text share this listener. onClick tells them apart by reference for the text
		// and by id for the button. Both stay hidden until updateStatus shows them.
		statusText.setOnClickListener(this);

		// Reset current action.
		this.action = ButtonAction.START_DEVICE;

		// Hide status button and text.
		this.statusText.setVisibility(View.GONE);
		this.toolboxButton.setVisibility(View.GONE);
	}

	/**
	 * Listener called when scanner status has changed.
	 *
	 * @param deviceName scanner name.
	 * @param state new status / state.
	 */
	public void onStateChanged(String deviceName, DeviceState state)
	{
		TApplication.logError("BluetoothFragment.onStateChanged " + state);

		// Display current in-bar status.
		switch (state)
		{
			// STARTED passes a null icon, which hides the button. Only STOPPED, ERROR, UNKNOWN and
			// DISABLED ask for the last error. Other states leave the display unchanged.
			case STARTED:
				updateStatus(deviceName, null, false);
				break;

			case RECONNECTING:
			case STARTING:
				updateStatus(deviceName, DrawableResources.statusConnecting, false);
				break;

			case STOPPED:
			case ERROR:
				updateStatus(deviceName, DrawableResources.statusError, true);
				break;

			case UNKNOWN:
			case DISABLED:
				updateStatus(deviceName, DrawableResources.statusDisabled, true);
				break;

			default:
				break;
		}
	}

	/**
	 * Update current toolbox button status and
	 * depending on device status, display status text with a system settings frame.
	 *
	 * @param deviceName device name shown in the status text.
	 * @param iconId current status icon resource id or <code>null</code> to hide the button.
	 * @param isError <code>true</code> to show the last device error.
	 * @return <code>true</code> if a new status has been accepted, otherwise <code>false</code>.
	 */
	public final boolean updateStatus(final String deviceName, Integer iconId, final boolean isError)
	{
		// Query current bluetooth status.
		BluetoothDeviceManager activity = this.host.getActivityHost();
		DeviceEvent event = null;

		// When Bluetooth is disabled, the icon is dropped and no error is read, so both button and
		// text end up hidden whatever the state.
		if (!activity.isBluetoothEnabled())
		{
			// Bluetooth disabled: update icon.
			iconId = null;
		}
		else if (isError)
		{
			// Fatal error for the device.
			event = activity.getLastError();
		}

		// Display current error or otherwise anticipate already reported error.
		if (iconId == null)
		{
			// Hide button.
			this.toolboxButton.setVisibility(View.GONE);
		}
		else
		{
			// Update resource and show button.
			Drawable drawable = this.resources.getDrawable(iconId);
			// Bounds are set to the drawable's intrinsic size.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			// Update button and show it.
			this.toolboxButton.setImageDrawable(drawable);
			this.toolboxButton.setVisibility(View.VISIBLE);
		}

		// Anticipate current display if bluetooth is disabled or no error has been set.
		if (event == null)
		{
			// Hide status label.
			this.statusText.setVisibility(View.GONE);
			// With no error event, clicking the status text does nothing.
			this.action = ButtonAction.NONE;
		}
		else
		{
			// Set default action to handle current event.
			int message = StringIds.bluetoothErrorGeneric;
			// Error subtypes that no case matches keep the generic message and the NONE action.
			this.action = ButtonAction.NONE;

			// Init message and action from device and error codes.
			switch (event.getErrorType())
			{
				case API_ERROR:
					switch (event.getApiError())
					{
						// The Bluetooth device is not configured.
						case DEVICE_NOT_CONFIGURED:
							message = StringIds.bluetoothErrorNotConfigured;
							this.action = ButtonAction.OPEN_APP_SETTINGS;
							break;

						default:
							// Do nothing.
							break;
					}
					break;

				case ADAPTER_ERROR:
					switch (event.getAdapterError())
					{
						// The bluetooth interface is not enabled.
						case DISABLED:
							message = StringIds.bluetoothErrorDisabled;
							this.action = ButtonAction.OPEN_BT_SETTINGS;
							break;

						// The bluetooth device is no longer paired.
						case BT_DEVICE_NOT_PAIRED:
							message = StringIds.bluetoothErrorNotPaired;
							this.action = ButtonAction.OPEN_BT_SETTINGS;
							break;

						// The bluetooth device was not found.
						case BT_DEVICE_NOT_FOUND:
							message = StringIds.bluetoothErrorNotFound;
							this.action = ButtonAction.START_DEVICE;
							break;

						default:
							// Do nothing.
							break;
					}
					break;

				case DATASOURCE_ERROR:
					switch (event.getDataSourceError())
					{
						default:
							// Device is disconnected or data source is not available.
							message = StringIds.bluetoothErrorDataSource;
							this.action = ButtonAction.START_DEVICE;
							break;
					}
					break;

				default:
					// Do nothing.
					break;
			}

			// Display message.
			String text = String.format(getString(message), event.getErrorCode(), event.getErrorMessage(), deviceName);
			// Each message resource is formatted with error code, error message and device name,
			// in that order.
			this.statusText.setText(text);
			this.statusText.setVisibility(View.VISIBLE);
		}

		// Always returns true.
		return true;
	}

	// ****************************************************************************************** \\
	// *** BEGIN: FRAGMENT OVERRIDES
	// ****************************************************************************************** \\

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Invoke parent.
		super.onActivityCreated(savedInstanceState);

		// Check for host activity context host
		if (!(getActivity() instanceof StatusHost))
		{
			throw new RuntimeException("Activity doesn't extend ActivityInteraction");
		}

		// Configure host.
		this.host = (StatusHost) getActivity();
	}

	/**
	 * Request code 1 matches the startActivityForResult call for the preferences screen in
	 * onClick. resultCode is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Notify only returns from "Options/Preferences" activity.
		if (requestCode == 1)
		{
			// Update current activity.
			FragmentActivity activity = getActivity();
			if (activity instanceof ItemsListActivity)
			{
				// Notify the items list.
				((ItemsListActivity) activity).prepareNewItem();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		final int id = v.getId();
		// The status text is matched by reference, so its action depends on the last updateStatus.
		// The button always retries the device.
		if (v == this.statusText)
		{
			// Perform click action.
			switch (this.action)
			{
				case START_DEVICE:
					this.host.getActivityHost().startDevice();
					break;

				case OPEN_APP_SETTINGS:
					Intent intent = new Intent(getActivity(), PreferencesActivity.class);
					startActivityForResult(intent, 1);
					break;

				case OPEN_BT_SETTINGS:
					// Opens the system Bluetooth settings. No result is expected, so startActivity
					// is used.
					intent = ((ApplicationInventory)getActivity().getApplication()).createSettingsIntent("android.settings.BLUETOOTH_SETTINGS");
					super.startActivity(intent);
					break;

				default:
					// Do nothing.
					break;
			}
		}
		else if (id == ViewIds.toolboxStatusButton)
		{
			// Ask host to retry connection.
			this.host.getActivityHost().startDevice();
		}
	}

	// ****************************************************************************************** \\
	// *** END: FRAGMENT OVERRIDES
	// ****************************************************************************************** \\
}

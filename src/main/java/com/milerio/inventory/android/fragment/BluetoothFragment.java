/*
 * Shows the Bluetooth device state as a toolbox icon and a clickable message, and turns taps on
 * them into recovery steps. A subclass must call setup with its views before any state arrives,
 * and b must have set managerProvider from f() before any click or update. onStateChanged maps
 * each DeviceState to an icon and an error flag. updateView then checks the adapter and the last
 * error to pick the icon, the text and the pending Action, which onClick later runs.
 */
package com.milerio.inventory.android.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.inventory.res.Drawables;
import app.inventory.res.Ids;
import app.inventory.res.Strings;

import com.milerio.android.TApplication;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.activity.BluetoothManager;
import com.milerio.inventory.android.activity.ItemsListActivity;
import com.milerio.inventory.android.activity.PreferencesActivity;
import com.milerio.inventory.android.view.ToolboxButton;
import com.milerio.stdio.device.DeviceState;

public abstract class BluetoothFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Step run by a tap on the message view; updateView picks it from the last error, and NONE
	 * makes the tap do nothing.
	 */
	private enum Action
	{
		NONE, START_DEVICE, OPEN_APP_SETTINGS, OPEN_BT_SETTINGS
	};

	public interface BluetoothManagerProvider
	{
		public BluetoothManager getBluetoothManager();
	}

	protected BluetoothManagerProvider managerProvider;

	private Resources resources;
	private ToolboxButton toolboxButton;
	private TextView messageView;
	private Action action;

	protected void setup(ToolboxButton toolboxButton, TextView messageView)
	{
		// Kept for updateView, which loads the icon drawables through it.
		resources = super.getResources();

		// Button
		this.toolboxButton = toolboxButton;
		this.toolboxButton.setOnClickListener(this);

		// Text view
		this.messageView = messageView;
		this.messageView.setOnClickListener(this);

		// Configure and hide views
		action = Action.START_DEVICE;
		// Both views start hidden until the first onStateChanged call decides what to show.
		this.messageView.setVisibility(View.GONE);
		toolboxButton.setVisibility(View.GONE);
	}

	@Override
	public void b(Bundle savedInstanceState)
	{
		super.b(savedInstanceState);

		// Fails with a RuntimeException unless f() returns a BluetoothManagerProvider, so later
		// code can use managerProvider without a null check.
		if (f() instanceof BluetoothManagerProvider)
		{
			managerProvider = (BluetoothManagerProvider) f();
		}
		else
		{
			throw new RuntimeException("Activity doesn't extend ActivityInteraction");
		}
	}

	@Override
	public void onClick(View view)
	{
		// A message tap runs whatever action the last updateView stored; the other branch restarts
		// the device whatever the action is.
		if (view == messageView)
		{
			switch (action)
			{
				case START_DEVICE:
					managerProvider.getBluetoothManager().startDevice();
					break;

				case OPEN_APP_SETTINGS:
					Intent intent = new Intent(f(), PreferencesActivity.class);
					startActivityForResult(intent, 1);
					break;

				case OPEN_BT_SETTINGS:
					// Relies on the application object being an ApplicationInventory to build the
					// settings intent.
					super.startActivity(((ApplicationInventory) f().getApplication()).createActionIntent(Settings.ACTION_BLUETOOTH_SETTINGS));
					break;

				default:
			}
		}
		else if (view.getId() == Ids.fragment_itemslist_filter_bluetooth)
		{
			managerProvider.getBluetoothManager().startDevice();
		}
	}

	public void onStateChanged(String deviceName, DeviceState newState)
	{
		TApplication.logVerbose("BluetoothFragment.onStateChanged " + newState);

		switch (newState)
		{
			case STARTING:
			case RECONNECTING:
				// Connecting states show the connecting icon with no error message; STARTED passes
				// no icon, which hides the button.
				updateView(deviceName, Drawables.bluetooth_connecting, false);
				break;

			case STARTED:
				updateView(deviceName, null, false);
				break;

			case STOPPED:
			case ERROR:
				// Only these four states ask updateView to show the manager's last error.
				updateView(deviceName, Drawables.bluetooth_disconnected, true);
				break;

			case UNKNOWN:
			case DISABLED:
				updateView(deviceName, Drawables.bluetooth_suspended, true);
				break;

			default:
				break;
		}
	}

	private boolean updateView(String deviceName, Integer iconId, boolean showError)
	{
		// If Bluetooth is off, both the icon and the message are hidden whatever the state, since
		// iconId becomes null and lastError stays null.
		BluetoothManager manager = managerProvider.getBluetoothManager();
		boolean bluetoothEnabled = manager.isBluetoothEnabled();

		com.milerio.stdio.android.DeviceError lastError = null;
		if (!bluetoothEnabled)
		{
			iconId = null;
		}
		else if (showError)
		{
			lastError = manager.getLastError();
		}

		// Show toolbox
		if (iconId == null)
		{
			toolboxButton.setVisibility(View.GONE);
		}
		else
		{
			Drawable drawable = resources.getDrawable(iconId);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			toolboxButton.setImageDrawable(drawable);
			toolboxButton.setVisibility(View.VISIBLE);
		}

		// View error or disconnection
		if (lastError == null)
		{
			messageView.setVisibility(View.GONE);
			action = Action.NONE;
		}
		else
		{
			// These defaults cover sources or codes not matched below: the generic text is shown
			// but a tap does nothing. For example, ADAPTER_ERROR with BT_DEVICE_NOT_FOUND switches
			// to the unaccessible text, and a tap retries startDevice.
			int messageId = Strings.bluetoothdevice_msg_generic_error;
			action = Action.NONE;

			switch (lastError.getErrorSource())
			{
				case API_ERROR:
					switch (lastError.getApiError())
					{
						case DEVICE_NOT_CONFIGURED:
							messageId = Strings.bluetoothdevice_msg_not_configured;
							action = Action.OPEN_APP_SETTINGS;
							break;
					}
					break;

				case ADAPTER_ERROR:
					switch (lastError.getAdapterError())
					{
						case DISABLED:
							messageId = Strings.bluetoothdevice_msg_adapter_disabled;
							action = Action.OPEN_BT_SETTINGS;
							break;

						case BT_DEVICE_NOT_PAIRED:
							messageId = Strings.bluetoothdevice_msg_device_unpaired;
							action = Action.OPEN_BT_SETTINGS;
							break;

						case BT_DEVICE_NOT_FOUND:
							messageId = Strings.bluetoothdevice_msg_device_unaccessible;
							action = Action.START_DEVICE;
							break;

						default:
					}
					break;

				case DATASOURCE_ERROR:
					switch (lastError.getDataSourceError())
					{
						default:
							messageId = Strings.bluetoothdevice_msg_no_connection;
							action = Action.START_DEVICE;
							break;
					}
					break;

				default:
			}

			// The string resource gets the error code, the details and the device name, in that
			// order, as format arguments.
			messageView.setText(String.format(getString(messageId), lastError.getErrorCode(), lastError.getDetails(), deviceName));
			messageView.setVisibility(View.VISIBLE);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1)
		{
			// Only request code 1, sent when the message opens the preferences, is handled.
			FragmentActivity activity = f();

			if (activity instanceof ItemsListActivity)
			{
				((ItemsListActivity) activity).D();
			}
		}
	}
}

package app.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import res.AppStrings;

/**
 * Provides methods to open user setting dialogs, e.g. Bluetooth enabling and
 * GPS location. Everything related to asking user settings is here.
 * 
 */
public class DeviceSettings {

	/**
	 * Opens the dialog for enabling Bluetooth.
	 * 
	 * @param activity
	 *            Parent activity to be used form activity reference.
	 * @param requestCode
	 *            Request code passed to startActivityForResult.
	 * @return true iff Bluetooth is supported, false otherwise.
	 */
	public static boolean enableBluetooth(final Activity activity, final int requestCode) {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean supported = bluetoothAdapter != null;
		if (supported && !bluetoothAdapter.isEnabled()) {
			Intent requestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(requestIntent, requestCode);
		}
		return supported;
	}

	/**
	 * Ask the user to enable the GPS.
	 * 
	 * @param context
	 *            Context of the parent view or activity where the
	 *            method was called from.
	 * @param block True to ask in a dialog, false to open the location settings directly.
	 * @param message Message as null or custom message.
	 * @param finishApp True iff cancelling the dialog shows the finish message and goes to the home screen.
	 * @param finishMessage Custom message to be shown when exiting the app.
	 * 
	 * @return The dialog if it was opened, otherwise null.
	 */
	public static AlertDialog showGpsDialog(Context context, boolean block, String message,
			boolean finishApp, String finishMessage) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			if (block) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				if (message == null) {
					message = context.getString(AppStrings.enable_gps_message);
				}

				AlertDialog alert = builder.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								(di, i) -> openLocationSettings(context, di, i))
						.setNegativeButton(android.R.string.cancel,
								(di, i) -> goHomeOrCancel(finishApp, context, finishMessage, di, i))
						.create();
				alert.show();
				return alert;
			} else {
				Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(i);
			}
		}
		return null;
	}

	/**
	 * @return true iff Bluetooth is enabled and supported, false otherwise.
	 */
	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return (bluetoothAdapter != null) && (bluetoothAdapter.isEnabled());
	}

	/**
	 * @return True iff GPS is enabled, false otherwise.
	 */
	public static boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return enabled;
	}

	public static void openLocationSettings(Context context, DialogInterface di, int i) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}

	public static void goHomeOrCancel(boolean finishApp, Context context, String finishMessage,
			DialogInterface di, int i) {
		if (finishApp) {
			Toast.makeText(context, finishMessage, Toast.LENGTH_LONG).show();

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {
			di.cancel();
		}
	}

}

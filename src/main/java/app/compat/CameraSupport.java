package app.compat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Checks whether camera is available on the device. For detailed functionality
 * of the camera, use the Android API methods in the calling code.
 * 
 */
public class CameraSupport {
	/**
	 * Checks whether any camera is available on the device.
	 * 
	 * @param context 
	 *            Context used to access the camera service.
	 * @return true iff the device has a camera, false otherwise.
	 */
	@SuppressLint("ObsoleteSdkInt")
	public static boolean hasCamera(Context context) {
		if (Build.VERSION.SDK_INT >= 21) {
			return Camera2Support.hasCamera(context);
		}
		if (Build.VERSION.SDK_INT >= 9) {
			return LegacyCamera.hasCamera();
		}
		
		// Older devices are assumed to have a camera.
		return true;
	}

	/**
	 * Support class for built-in camera access through Camera API. This class
	 * is used to provide backwards compatibility without API exceptions.
	 */
	@TargetApi(9)
	public static class LegacyCamera {
		public static boolean hasCamera() {
			return Camera.getNumberOfCameras() > 0;
		}
	}

	/**
	 * Support class for built-in camera access through Camera2 API. This class
	 * is used to provide backwards compatibility without API exceptions.
	 */
	@TargetApi(21)
	public static class Camera2Support {
		public static boolean hasCamera(Context context) {
			try {
				CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
				if (cameraManager.getCameraIdList().length > 0)
					return true;
			} catch (CameraAccessException e) {
				// In case of an exception, assume that no camera exists.
			}
			return false;
		}
	}

}

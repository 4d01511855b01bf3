/*
 * Runs the barcode paths of the items screen under Robolectric with native graphics, so bitmaps
 * hold real pixels. The test puts the camera frame as a PNG under CaptureActivity.FRAME_FILE in
 * the app's files folder, first a blank one and then an EAN-13 one from writeFrame. It starts the
 * scan activity the screen asked for and feeds its result back between pause and resume. Another
 * test registers an external scanner app for the SCAN intent, and the last drives
 * CaptureExampleActivity with an image extra and a hand-made surface.
 */
package com.milerio.inventory.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.inventory.android.billing.TestIabApplicationInventory;
import com.milerio.stdio.android.service.StdIOLocalService;
import com.milerio.zxing.client.android.activity.CaptureExampleActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.io.FileOutputStream;

import app.items.ItemRow;
import app.scanner.ScannerRegistry;
import app.items.Template.ColumnRole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A code scanned with the built-in camera scanner becomes the items screen's search and shows its
 * item.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScanTest
{
	@Test
	public void scannedCodeBecomesTheSearch() throws Exception
	{
		ApplicationInventory app = TestIabApplicationInventory.afterWelcome();
		ActivityController<ItemsListActivity> controller = Robolectric.buildActivity(ItemsListActivity.class).setup();
		ItemsListActivity main = controller.get();
		app.data.Template template = main.getInventory().getTemplateHolder().getTemplate();
		// One value per template column; only the key and description are set, and the rest stay
		// null.
		Object[] values = new Object[template.getColumnCount()];
		values[template.columnIndex(ColumnRole.KEY)] = "4006381333931";
		values[template.columnIndex(ColumnRole.DESCRIPTION)] = "Tape";
		// saveItem is expected to return non-null on success. Two items are saved, so a search for
		// the first key must narrow the list to one row.
		ItemRow tape = new ItemRow(null, 0, template, null);
		tape.values = values;
		assertNotNull(main.getInventory().saveItem(tape, null, null));
		// Cloning keeps the second item from sharing the first item's array; only its key changes,
		// to "12345".
		values = values.clone();
		values[template.columnIndex(ColumnRole.KEY)] = "12345";
		ItemRow other = new ItemRow(null, 0, template, null);
		other.values = values;
		assertNotNull(main.getInventory().saveItem(other, null, null));

		// a frame with no code: the scanner waits, and Back returns no result
		Bitmap white = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), CaptureActivity.FRAME_FILE)))
		{
			white.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The row count before scanning shows later that a cancelled scan leaves the list
		// unfiltered.
		int listed = main.listFragment.listController.getAdapter().getCount();
		assertTrue(main.startBarcodeScan());
		ShadowActivity.IntentForResult waiting = shadowOf(main).getNextStartedActivityForResult();
		// Builds whatever activity class the screen asked for, by name from the recorded intent,
		// because Robolectric does not launch it.
		Activity blank = Robolectric.buildActivity(
				Class.forName(waiting.intent.getComponent().getClassName()).asSubclass(Activity.class), waiting.intent).setup().get();
		// The white frame holds no code, so the scanner stays open instead of finishing with a
		// result.
		assertFalse(blank.isFinishing());
		blank.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
		// The result is delivered between pause and resume, as the platform does for a caller that
		// was covered by the scanner; the idle then runs the posted work that applies the search.
		controller.pause();
		shadowOf(main).receiveResult(waiting.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled scan leaves the search empty and the row count as before.
		assertEquals("", main.listFragment.searchWidget.getQuery().toString());
		assertEquals(listed, main.listFragment.listController.getAdapter().getCount());

		// the camera sees an EAN-13 code
		writeFrame(new File(app.getFilesDir(), CaptureActivity.FRAME_FILE), "4006381333931");

		assertTrue(main.startBarcodeScan());
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		Activity capture = Robolectric.buildActivity(
				Class.forName(scan.intent.getComponent().getClassName()).asSubclass(Activity.class), scan.intent).setup().get();
		// With a decodable frame, the capture activity has already set RESULT_OK during setup.
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

		controller.pause();
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4006381333931", main.listFragment.searchWidget.getQuery().toString());
		// The query "4006381333931" matches only the tape item, so one row remains out of the two
		// saved.
		assertEquals(1, main.listFragment.listController.getAdapter().getCount());
	}

	@Test
	public void scannerAppAnswerBecomesTheSearch() throws Exception
	{
		ApplicationInventory app = (ApplicationInventory) RuntimeEnvironment.getApplication();
		// an installed scanner app that answers the SCAN intent
		ResolveInfo scannerApp = new ResolveInfo();
		// An exported activity in another package, which the shadow package manager returns for
		// the SCAN action.
		scannerApp.activityInfo = new ActivityInfo();
		scannerApp.activityInfo.packageName = "com.example.scanner";
		scannerApp.activityInfo.name = "com.example.scanner.Scan";
		scannerApp.activityInfo.exported = true;
		scannerApp.nonLocalizedLabel = "Example Scanner";
		scannerApp.activityInfo.applicationInfo = new ApplicationInfo();
		scannerApp.activityInfo.applicationInfo.packageName = "com.example.scanner";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scannerApp);
		ScannerRegistry.getInstance(app).setScanEnabled(true);
		TestIabApplicationInventory.afterWelcome();
		// The stored scanner choice names the app as package@activity, and the test expects
		// startBarcodeScan to target that component.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ZXING_CAMERA_SCANNER", "com.example.scanner@com.example.scanner.Scan").commit();
		ActivityController<ItemsListActivity> controller = Robolectric.buildActivity(ItemsListActivity.class).setup();
		ItemsListActivity main = controller.get();
		// the settings' scanner list offers the built-in scanners and the app
		List<String> offered = Arrays.asList(ScannerRegistry.getInstance(app).scannerNames);
		// The list is the failure message. More than one entry means built-in choices are offered
		// next to the app's label.
		assertTrue(offered.toString(), offered.size() > 1 && offered.contains("Example Scanner"));

		assertTrue(main.startBarcodeScan());
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.example.scanner", scan.intent.getComponent().getPackageName());
		controller.pause();
		// The external app's answer is simulated with a SCAN_RESULT extra.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4006381333931", main.listFragment.searchWidget.getQuery().toString());
	}

	/** A picture of this EAN-13 code, as the camera sees it */
	static File writeFrame(File file, String ean) throws Exception
	{
		// Encodes the 13-digit code into a matrix of about 300 by 120; EAN13Writer checks the
		// check digit, so a wrong code throws here.
		BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 300, 120);
		Bitmap frame = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
		// Copies the matrix pixel by pixel: set bits become black bars and clear bits become
		// white.
		for (int x = 0; x < code.getWidth(); x++)
			for (int y = 0; y < code.getHeight(); y++)
				frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality value of 100 has no effect.
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void inAppCaptureDecodesTheFrameItIsStartedWithAndShowsTheCode() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		File image = writeFrame(new File(app.getFilesDir(), "shelf.png"), "4006381333931");
		// The frame is passed as the string form of its file URI in the SCAN_IMAGE extra.
		Intent start = new Intent(app, CaptureExampleActivity.class).putExtra("SCAN_IMAGE", Uri.fromFile(image).toString());

		// without the camera permission the camera does not open, and the screen says why
		CaptureExampleActivity capture = Robolectric.buildActivity(CaptureExampleActivity.class, start).setup().get();
		// Without CAMERA granted, creating the surface is expected to show an alert whose message
		// is the no-permission string.
		createSurface(capture);
		assertEquals(app.getString(com.google.zxing.client.android.R.string.commons_toast_no_camera_permissions),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// A new activity is built after the grant, since the first one already went down the
		// refused path.
		capture = Robolectric.buildActivity(CaptureExampleActivity.class, start).setup().get();
		createSurface(capture);
		capture.scanButton.performClick();
		// the camera's frames come at its frame rate
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals("4006381333931", ((TextView) capture.findViewById(com.google.zxing.client.android.R.id.capture_example_barcode)).getText().toString());
		assertEquals(View.VISIBLE, capture.resultView.getVisibility());
	}

	/** The platform creates the preview's surface */
	static void createSurface(CaptureExampleActivity capture)
	{
		// Robolectric does not create surfaces, so surfaceCreated is called directly on each
		// callback registered with the preview's holder.
		SurfaceView preview = capture.getPreviewSurface();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
	}
}

package com.milerio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.log.Logger2;
import app.compat.Hasher;

import com.milerio.commons.logger.LoggerFactory;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;

/**
 * Reads and caches the device identifiers used for licensing.
 */
public class DeviceInfo {

    public static Logger2 LOG = LoggerFactory.getLogger("Device");

    public enum DeviceIdType {
        UNKNOWN, HIMEI, IMEI, SERIAL
    }

    /** Creates a new Helper instance. */
    public DeviceInfo(Context context, int screenSize) {

        super();
        this.context = context;
        androidId = null;
        serial = null;
        sysSerial = null;
        imei = null;
        hashedImei = null;
        // context must already be assigned at this point because getScreenSizeCategory reads its
        // resources.
        this.screenSize = getScreenSizeCategory();
    }

    /** Checks if the given (package) permission has been granted. */
    public static boolean hasPermission(Context context, String permission) {

        // checkCallingOrSelfPermission succeeds if either the process calling in over IPC or this
        // app itself holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Determines the type of an id from its prefix. */
    public static DeviceIdType parseIdType(String id) {

        if (!TextUtils.isEmpty(id)) {
            if (id.startsWith("HIMEI://")) {
                return DeviceIdType.HIMEI;
            }

            if (id.startsWith("IMEI://")) {
                return DeviceIdType.IMEI;
            }

            if (id.startsWith("SERIAL://")) {
                return DeviceIdType.SERIAL;
            }
        }

        return DeviceIdType.UNKNOWN;
    }

    public Context context = null;

    /**
     * Cached values; a null or empty value counts as not yet read, so a failed read is retried on
     * every getter call.
     */
    public String androidId = null;

    public String serial = null;

    public String sysSerial = null;

    public String imei = null;

    public String hashedImei = null;

    public final int screenSize;

    /**
     * Returns the size class as 4, 3, 2 or 1 (xlarge down to small), or 0 when no size bits are
     * set in screenLayout.
     */
    public final int getScreenSizeCategory() {
        final Configuration config = context.getResources().getConfiguration();
        final int layout = config.screenLayout;

        // Screen layout sizes from xlarge down to small
        final int[] sizeConstants = {
            0x00000004,
            0x00000003,
            0x00000002,
            0x00000001
        };

        // Constants are tested largest first because smaller ones share bits with larger ones: for
        // size bits 3, testing 2 first would already match (3 & 2 == 2). For size 3, 4 fails and 3
        // matches; for 2, 4 and 3 fail and 2 matches; for 1, only 1 matches.
        for (int sizeLayout : sizeConstants) {
            if ((layout & sizeLayout) == sizeLayout) {
                return sizeLayout;
            }
        }
        return 0;
    }

    /**
     * Calculate the hash of the IMEI. The result is null if the IMEI could not be read.
     */
    public String computeHashedImei() {
        final String rawImei = getImei(false);
        String result = null;
        if (!TextUtils.isEmpty(rawImei)) {
            try {
                // On GeneralSecurityException, result stays null and the null is still logged,
                // which makes getHashedImei try again on its next call.
                result = Hasher.createSha256().hash(rawImei).trim();
            } catch (GeneralSecurityException ignore) {
            }

            LOG.debug("++ HIMEI = '%s'", result);
        }
        return result;
    }

    public String getAndroidIdValue(boolean absolutePath) {
        if (TextUtils.isEmpty(this.androidId)) {
            this.androidId = readAndroidId();
        }
        // The prefix is only added to non-empty values. readAndroidId never returns an empty
        // string, so after the first call this cache stays filled.
        return absolutePath && !TextUtils.isEmpty(this.androidId) ? "AID://" + this.androidId : this.androidId;
    }

    public String getHashedImei(boolean absolutePath) {
        if (TextUtils.isEmpty(this.hashedImei)) {
            this.hashedImei = computeHashedImei();
        }

        // A null hash (no IMEI or hashing failure) leaves the cache empty, so each later call
        // reads the IMEI again.
        return absolutePath && !TextUtils.isEmpty(this.hashedImei) ? "HIMEI://" + this.hashedImei : this.hashedImei;
    }

    /**
     * Read the id to be used in license validation, it will use first Hashed IMEI and as fallback the Serial Number.
     */
    public String getBestDeviceId(boolean absolutePath) {

        String id = getHashedImei(absolutePath);
        if (TextUtils.isEmpty(id) || id == null) {
            id = getSerial(absolutePath);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            if ((TextUtils.isEmpty(id) || id == null)) {

                // ... and Settings.Secure::ANDROID_ID otherwise.
                id = getAndroidIdValue(absolutePath);
            }
        }

        return id;
    }

    public String getImei(boolean absolutePath) {

        // An empty or null cache triggers readImei, which can query the telephony service up to
        // ten times per call.
        if (TextUtils.isEmpty(imei)) {
            imei = readImei();
        }

        return absolutePath && !TextUtils.isEmpty(imei) ? "IMEI://" + imei : imei;
    }

    public int getScreenSize() {

        return this.screenSize;
    }

    public String getSerial(boolean absolutePath) {

        if (TextUtils.isEmpty(serial)) {
            serial = readSerial();
        }

        return absolutePath && !TextUtils.isEmpty(serial) ? "SERIAL://" + serial : serial;
    }

    /** Serial number read from the system properties only. */
    public String getSysSerial(boolean absolutePath) {

        if (TextUtils.isEmpty(sysSerial)) {
            // Passing false makes readSerialProperty also try "sys.serialnumber" when
            // "ril.serialnumber" is empty, unlike readSerial on pre-O devices.
            sysSerial = readSerialProperty(false);
        }

        return absolutePath && !TextUtils.isEmpty(sysSerial) ? "SERIAL://" + sysSerial : sysSerial;
    }

    public boolean hasPermission(String permission) {
        return DeviceInfo.hasPermission(context, permission);
    }

    @SuppressLint("HardwareIds")
    public final String readAndroidId() {
        // When ANDROID_ID is empty it is replaced by the fixed text "Android Emulator", so callers
        // always get a non-empty value.
        String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (TextUtils.isEmpty(result)) {
            result = "Android Emulator";
        }
        LOG.debug("++ ANDROID_ID = '%s'", result);

        return result;
    }

    /** Read the device's IMEI, retrying a few times while it is empty. */
    @SuppressWarnings("deprecation")
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String readImei() {

        String result = null;

        // Without READ_PHONE_STATE no telephony call is made and null is returned.
        if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {

            // Up to ten immediate attempts with no delay between them. The loop stops at the first
            // non-empty value or at a SecurityException, and a null TelephonyManager just uses up
            // an attempt.
            for (int retry = 0; retry < 10; retry++) {
                boolean error = false;

                final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {

                    try {
                        // API 26 (O) and later use getImei; older releases fall back to the
                        // deprecated getDeviceId.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            result = manager.getImei();

                        } else {
                            result = manager.getDeviceId();

                        }
                    } catch (SecurityException e) {
                        Log.e("Device Factory", "Cannot read IMEI number: " + e.getLocalizedMessage(), e);

                        result = null;
                        error = true;
                    }
                }

                if (!TextUtils.isEmpty(result) || error) {
                    break;
                }
            }
        }

        LOG.debug("++ IMEI = '%s'", result);

        return result;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String readSerial() {
        String result = null;

        // Before Android O, only the "ril.serialnumber" system property is read first (fallback
        // true skips "sys.serialnumber"), then Build.SERIAL if that is empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            result = readSerialProperty(true);
            if (TextUtils.isEmpty(result)) {

                result = Build.SERIAL;
            }

        } else {

            try {
                // From O on, Build.getSerial throws SecurityException when the app lacks the
                // required permission; result then stays null.
                result = Build.getSerial();
                // Build.UNKNOWN becomes null so it is never cached as a real serial and
                // getBestDeviceId moves on to the next source.
                if (TextUtils.equals(result, Build.UNKNOWN)) {
                    // device does not have a serial number
                    result = null;

                    Log.e("Device Factory", "Serial number is : " + Build.UNKNOWN);
                }

            } catch (SecurityException e) {
                Log.e("Device Factory", "Cannot read serial number: " + e.getLocalizedMessage(), e);
            }
        }

        LOG.debug("++ SERIAL = '%s'", result);
        return result;
    }

    /**
     * Read the serial number from the system properties
     */
    @SuppressWarnings("rawtypes")
    public String readSerialProperty(boolean fallback) {
        String result = null;
        try {
            // android.os.SystemProperties is not public API, so it is reached through reflection.
            // get(key, default) is static, so the receiver passed to invoke is ignored, and "" is
            // returned for a missing key.
            final Class c = Class.forName("android.os.SystemProperties");
            final Method get = c.getMethod("get", String.class, String.class);
            result = (String) (get.invoke(c, "ril.serialnumber", ""));

            if (!fallback && TextUtils.isEmpty(result)) {
                result = (String) (get.invoke(c, "sys.serialnumber", ""));
            }

        } catch (Exception ignored) {
        }
        // Any reflection failure (missing class or method, access or invocation error) leaves
        // result null.
        return result;
    }
}

/*
 * Bundles the permission names plus Bluetooth and GPS flags for a permission request, and moves
 * them in and out of Intents and saved-state Bundles. Both read methods clear the list before
 * adding, so reading replaces the old content instead of merging with it. The Bundle keys used by
 * writeToBundle and readFromBundle must stay the same for saved state to round-trip, while
 * readFromIntent uses the PermissionActivity extra keys instead.
 */
package app.permission;

import android.content.Intent;
import android.os.Bundle;

import com.milerio.android.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequest {

    public boolean bluetooth;
    public boolean gps;

    /**
     * Always an ArrayList, which writeToBundle relies on when it casts the list.
     */
    public final List<String> permissions = new ArrayList<>();

    public PermissionRequest() {
        super();
        this.bluetooth = false;
        this.gps = false;
    }

    /**
     * A null list adds nothing, so a missing extra or key leaves the list empty.
     */
    public final void addPermissions(final List<String> ps) {
        if (ps != null) {
            permissions.addAll(ps);
        }
    }

    public final void clearPermissions() {
        permissions.clear();
    }

    /**
     * Returns the live list, so changes by the caller alter this request.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public boolean isGps() {
        return gps;
    }

    /**
     * Keys absent from the Bundle give an empty list and false flags.
     */
    public void readFromBundle(final Bundle state) {

        clearPermissions();
        addPermissions(state.getStringArrayList("PERMISSIONS"));
        setBluetooth(state.getBoolean("BLUETOOTH"));
        setGps(state.getBoolean("GPS"));
    }

    /**
     * Missing extras give an empty list and false for both flags.
     */
    public void readFromIntent(final Intent intent) {

        clearPermissions();
        addPermissions(intent.getStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS));
        setBluetooth(intent.getBooleanExtra(PermissionActivity.EXTRA_BLUETOOTH, false));
        setGps(intent.getBooleanExtra(PermissionActivity.EXTRA_GPS, false));
    }

    public void writeToBundle(final Bundle state) {

        state.putStringArrayList("PERMISSIONS", (ArrayList<String>) permissions);
        state.putBoolean("BLUETOOTH", bluetooth);
        state.putBoolean("GPS", gps);
    }

    public final void setBluetooth(final boolean on) {
        bluetooth = on;
    }

    public final void setGps(final boolean on) {
        gps = on;
    }
}

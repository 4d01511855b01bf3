/*
 * Holds one registered permission type together with its last check result, whether it may be
 * shown again to the user, and whether it is optional. The registry writes grantResult during its
 * scans and reads showAgain to decide whether a denied permission is reported. Entries can be
 * sorted by their localized title for display.
 */
package app.permission;

import android.content.Context;

import com.milerio.android.permission.PermissionType;

import java.util.Collections;
import java.util.List;

public class PermissionEntry {

    /**
     * Starts at -1, the same value as PackageManager.PERMISSION_DENIED, until a registry scan
     * stores a real check result.
     */
    public int grantResult;

    public final PermissionType permission;

    /**
     * When false, a denied entry is left out of the registry's missing set.
     */
    public boolean showAgain;

    public final boolean optional;

    public PermissionEntry(final PermissionType permission, final boolean optional) {
        super();
        this.permission = permission;
        this.grantResult = -1;
        this.showAgain = true;
        this.optional = optional;
    }

    /**
     * Compares the localized titles ignoring case, so sort order follows the current locale's
     * strings rather than the enum order.
     */
    public static int compareLabels(final Context context, final PermissionEntry a, final PermissionEntry b) {

        final String aLabel = context.getString(a.getPermission().getTitleResId());
        final String bLabel = context.getString(b.getPermission().getTitleResId());
        return aLabel.compareToIgnoreCase(bLabel);
    }

    /**
     * Sorts the list in place by title; a null list is left alone.
     */
    @SuppressWarnings("null")
    public static void sortByLabel(final Context context, final List<PermissionEntry> list) {

        if (list != null) {
            Collections.sort(list, (a, b) -> compareLabels(context, a, b));
        }
    }

    public int getGrantResult() {
        return grantResult;
    }

    public PermissionType getPermission() {
        return permission;
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setGrantResult(final int grantResult) {
        this.grantResult = grantResult;
    }

    public void setShowAgain(final boolean showAgain) {
        this.showAgain = showAgain;
    }
}

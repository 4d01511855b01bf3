/*
 * Keeps a process-wide list of PermissionEntry objects and scans it to find which permission types
 * are still missing. findMissingPermissionsFiltered checks each selected entry with
 * checkCallingOrSelfPermission, stores the result back on the entry and collects denied types
 * whose showAgain flag is set. The list is created lazily and shared through static state, and the
 * logger defined here is reused by AskPermissionManager.
 */
package app.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import app.log.Logger2;
import com.milerio.android.permission.PermissionType;
import com.milerio.commons.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class PermissionRegistry {

    public static List<PermissionEntry> entries = null;

    public static Logger2 log = LoggerFactory.getLogger("Example Permissions");

    /**
     * Checks with both selection flags set and no filter.
     */
    public static EnumSet<PermissionType> findMissingPermissions(final Context context) {
        return findMissingPermissionsFiltered(context, true, true, null, false);
    }

    /**
     * An entry is checked when required is set, the entry reports isOptional(), and
     * ignoreListInRequired is set or the type passes the filter; or when optional is set, the
     * entry does not report isOptional(), and the type passes the filter. A null filter lets every
     * type pass. An empty registry gives an empty set.
     */
    public static EnumSet<PermissionType> findMissingPermissionsFiltered(final Context context, //
            final boolean required, final boolean optional, final EnumSet<PermissionType> filter, final boolean ignoreListInRequired) {

        log.debug("Permission List Size=" + getEntries().size());

        final EnumSet<PermissionType> result = EnumSet.noneOf(PermissionType.class);
        for (final PermissionEntry e : getEntries()) {
            final PermissionType type = e.getPermission();
            final boolean inList = filter == null || filter.contains(type);
            if (!((required && e.isOptional() && (ignoreListInRequired || inList)) //
                    || (optional && !e.isOptional() && inList))) //
            {
                continue;
            }
            log.debug("Permission: " + e.getPermission());
            // Storing the result on the entry is a side effect, so each scan updates grantResult
            // on every selected entry.
            e.setGrantResult(context.checkCallingOrSelfPermission(e.getPermission().getPermissionName()));

            if (e.getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                log.trace("findMissingPermissions: PERMISSION_GRANTED");
            } else {
                if (e.isShowAgain()) {
                    log.trace("findMissingPermissions: PERMISSION_DENIED, showAgain=" + e.isShowAgain());
                    result.add(type);
                } else {
                    log.trace("findMissingPermissions: PERMISSION_DENIED, showAgain=" + e.isShowAgain());
                }
            }
        }
        return result;
    }

    /**
     * Scans the whole list without stopping early, so with duplicates the last match is returned;
     * returns null when no entry has the type.
     */
    public static PermissionEntry getEntry(final PermissionType type) {

        PermissionEntry result = null;
        for (final PermissionEntry e : getEntries()) {
            if (e.getPermission() == type) {
                result = e;
            }
        }
        return result;
    }

    /**
     * Creates the shared list on first use, so callers never get null; entries added here are seen
     * by every later scan.
     */
    public static List<PermissionEntry> getEntries() {

        if (entries == null) {
            entries = new ArrayList<>();
        }
        return entries;
    }

    /**
     * True only for the read or write external storage permission names.
     */
    public static boolean isStoragePermission(final PermissionType type) {

        return (type.getPermissionName().equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) //
                || type.getPermissionName().equals(Manifest.permission.READ_EXTERNAL_STORAGE));
    }
}

/*
 * Scanner entry for another installed app found by the launcher loader. It reports itself as not
 * built in and offers no settings screen, so getSettingsIntent returns null.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import launcher.AppInfo;

public class ExternalScannerInfo extends AppInfo implements ScannerDefinition {

    public ExternalScannerInfo(PackageManager manager, ResolveInfo item, String key) {
        super(manager, item, key);
    }

    @Override
    public Intent getSettingsIntent(Context cx) {
        return null;
    }

    @Override
    public boolean isBuiltIn() {
        return false;
    }

}

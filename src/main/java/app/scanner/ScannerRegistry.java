/*
 * Keeps the list of barcode scanners the user can pick: built-in ones registered by key, plus
 * external apps delivered by an AppLoader. rebuild merges both, sorts built-in first and then by
 * name, and caches parallel name and key arrays for list preferences. Lookups, the default and
 * list filling all read that sorted list, so they only see changes after a rebuild. One shared
 * instance is created lazily by getInstance.
 */
package app.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.ListPreference;
import android.util.Log;

import launcher.AppInfo;
import launcher.AppLoader;
import app.settings.SdkFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScannerRegistry implements Comparator<ScannerDefinition>, AppLoader.Listener {

    public static ScannerRegistry instance;

    /**
     * The first context passed creates the loader; later calls ignore their context.
     */
    public static ScannerRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new ScannerRegistry(context);
        }
        return instance;
    }

    public ExternalScannerFactory factory;

    /**
     * Built-in scanners keyed by getKey; registering the same key again replaces the earlier
     * entry.
     */
    public Map<String, ScannerDefinition> scannersByKey = new HashMap<String, ScannerDefinition>();

    /**
     * Latest external scanner list from the loader, null until onAppsLoaded runs.
     */
    public List<ExternalScannerInfo> externalScanners = null;

    /**
     * Sorted merge that every lookup reads; only rebuild changes it.
     */
    public List<ScannerDefinition> scanners = new ArrayList<ScannerDefinition>();

    /**
     * scannerNames[i] is the label for scannerKeys[i]; both arrays stay null until the first
     * rebuild.
     */
    public String[] scannerNames = null;

    public String[] scannerKeys = null;

    public ScannerRegistry(Context context) {
        factory = AppLoader.createLoader(ExternalScannerFactory.class, context, this);
        // Calls load with the enable flag false right after creating the loader, which has this
        // registry as its listener and reports back through onAppsLoaded.
        setScanEnabled(false);
    }

    @Override
    public void onAppsLoaded(List<AppInfo> list) {
        List<ExternalScannerInfo> scanners = new ArrayList<ExternalScannerInfo>();
        for (AppInfo app : list) {
            // The cast relies on the loader being an ExternalScannerFactory, whose createInfo only
            // builds ExternalScannerInfo objects.
            scanners.add((ExternalScannerInfo) app);
        }
        setExternalScanners(scanners);
        // Each delivery replaces the external list as a whole and re-sorts.
        rebuild();
    }

    public final void register(ScannerDefinition scanner) {
        this.scannersByKey.put(scanner.getKey(), scanner);
    }

    public void updateNames() {
        int i;
        int len = scanners.size();
        String[] names = new String[len];
        String[] values = new String[scanners.size()];
        for (i = 0; i < len; i++) {
            names[i] = scanners.get(i).getName();
            values[i] = scanners.get(i).getKey();
        }
        this.scannerNames = names;
        this.scannerKeys = values;
    }

    public synchronized void rebuild() {
        this.scanners.clear();
        this.scanners.addAll(this.scannersByKey.values());
        if (this.externalScanners != null) {
            this.scanners.addAll(this.externalScanners);
        }
        // Sorting with this registry's compare puts built-in scanners first, so getDefault returns
        // a built-in one whenever any is registered.
        Collections.sort(scanners, this);
        updateNames();
    }

    // built-in scanners come first, then sorted by name
    @Override
    public int compare(ScannerDefinition lhs, ScannerDefinition rhs) {
        // Classification is by type: anything that is an ExternalScannerInfo counts as external,
        // so comparing an external scanner with a BuiltinScanner returns 1 and it sorts after.
        // Names compare case-sensitively with String.compareTo, so a name starting with "B" sorts
        // before one starting with "a".
        final boolean first = lhs instanceof ExternalScannerInfo;
        final boolean second = rhs instanceof ExternalScannerInfo;
        if ((first) && (!second)) {
            return 1;
        } else if ((!first) && (second)) {
            return -1;
        }
        return lhs.getName().compareTo(rhs.getName());
    }

    /**
     * Linear search over the sorted list that returns the first match; a null key or no match
     * gives null. Scanners registered since the last rebuild are not found.
     */
    public synchronized ScannerDefinition findByKey(String key) {
        ScannerDefinition ret = null;
        if (key != null) {
            for (ScannerDefinition i : scanners) {
                if (i.getKey().equals(key)) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * First entry of the sorted list, or null when the list is empty.
     */
    public synchronized ScannerDefinition getDefault() {
        return scanners.size() == 0 ? null : scanners.get(0);
    }

    public synchronized void populateListPreference(ListPreference list) {
        String values[];
        String names[];
        Log.i("DADE", "populate list preferences => " + scanners);
        // Before the first rebuild the list preference gets empty entry arrays rather than nulls.
        if ((this.scannerKeys != null) && (this.scannerNames != null)) {
            names = this.scannerNames;
            values = this.scannerKeys;
        } else {
            names = new String[0];
            values = new String[0];
        }
        list.setEntries(names);
        list.setEntryValues(values);
    }

    /**
     * Sets the activity classes the built-in scanners open, then registers them. Below API level 8
     * (FROYO) only the landscape scanner with the plain label is registered; otherwise landscape,
     * portrait and system are. The rebuild makes them visible to lookups.
     */
    public synchronized void init(Context cx, Class<?> scanActivityClz, Class<?> scanPortActivityClz) {
        BuiltinScanner.setActivityClasses(scanActivityClz, scanPortActivityClz);

        if (SdkFactory.sdkInt < Build.VERSION_CODES.FROYO) {
            this.register(BuiltinScanner.createLandscape(cx, true));
        } else {
            this.register(BuiltinScanner.createLandscape(cx, false));
            this.register(BuiltinScanner.createPortrait(cx));
            this.register(BuiltinScanner.createSystem(cx));
        }
        rebuild();
    }

    public final void setScanEnabled(boolean enable) {
        // Asks the loader for apps handling the SCAN intent action, passing the enable flag
        // through.
        factory.load("com.google.zxing.client.android.SCAN", enable);
    }

    public void setExternalScanners(List<ExternalScannerInfo> scanners) {
        // Stores the list reference as given; a rebuild must follow before lookups see it.
        externalScanners = scanners;
    }

    public static class ExternalScannerFactory extends AppLoader {

        @Override
        public AppInfo createInfo(PackageManager manager, ResolveInfo app, String filter) {
            return new ExternalScannerInfo(manager, app, filter);
        }
    }

}

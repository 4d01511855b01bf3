/*
 * Shared contract for built-in and external barcode scanners, which the registry sorts, lists and
 * looks up by key.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;

public interface ScannerDefinition {

    Intent createIntent(Context cx);

    String getKey();

    String getName();

    Intent getSettingsIntent(Context cx);

    boolean isBuiltIn();

}

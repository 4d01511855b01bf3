/*
 * Captures one resolved activity as its package, class, display label and the intent action it was
 * found under, and rebuilds an explicit intent from those values to launch it.
 */
package launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class AppInfo {

    public final String packageName;

    public final String className;

    public final String label;

    public final String intentAction;

    public AppInfo( PackageManager packageManager, ResolveInfo resolveInfo, String intentAction ) {
        super( );

        ActivityInfo activityInfo = resolveInfo.activityInfo;
        this.packageName = activityInfo.packageName;
        this.className = activityInfo.name;
        // The label is resolved through the package manager once, at construction, so later reads
        // need no manager.
        this.label = resolveInfo.loadLabel( packageManager ).toString();
        this.intentAction = intentAction;
        // Icon is loaded but not kept
        resolveInfo.loadIcon( packageManager );
    }

    public Intent createIntent( Context context ) {
        ComponentName component = new ComponentName( packageName, className );

        // Setting the component makes the intent explicit, so it targets this one activity rather
        // than any activity matching the action.
        Intent intent = new Intent( intentAction );
        intent.setComponent( component );

        return intent;
    }

    public String getKey( ) {
        return packageName + "@" + className;
    }

    public String getName( ) {
        return label;
    }

    @Override
    public String toString( ) {
        return String.format("Package: %s, Class: %s, Name: %s", packageName, className, label );
    }
}

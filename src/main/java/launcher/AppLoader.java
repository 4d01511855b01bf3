/*
 * Queries the package manager on a background thread for activities that handle a given intent
 * action, wraps each exported one in an AppInfo and hands the list to a listener. A loader is made
 * by createLoader, which instantiates the class and calls setup. load then stores the action and
 * starts a thread that executes run. Subclasses can change how each activity is wrapped by
 * overriding createInfo.
 */
package launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.log.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class AppLoader implements Runnable {

    public static Logger2 logger = LoggerFactory.getLogger( "ACME " + AppLoader.class.getSimpleName() );

    public interface Listener {

        void onAppsLoaded( List<AppInfo> apps );

    }

    @SuppressWarnings( "unchecked" )
    public static <T extends AppLoader> T createLoader( Class<T> clazz, Context context, Listener listener ) {
        T loader = null;

        try {
            loader = clazz.newInstance();
            loader.setup( context, listener );
        }
        catch ( InstantiationException ix ) {
            logger.warnThrowable( "Internal Error: Class %s cannot be instantiated", ix, clazz.getCanonicalName() );
        }
        catch ( IllegalAccessException ix ) {
            logger.warnThrowable( "Internal Error: Class %s is not accessible", ix, clazz.getCanonicalName() );
        }
        return loader;
    }

    public Context context = null;

    public Listener listener = null;

    public String action = null;

    public AppInfo createInfo( PackageManager manager, ResolveInfo resolveInfo, String action ) {
        return new AppInfo( manager, resolveInfo, action );
    }

    public final String getAction( ) {
        return this.action;
    }

    public void setup( Context context, Listener listener ) {
        // The application context outlives individual activities, so the worker thread does not
        // keep a shorter-lived context.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.action = null;
    }

    public void load( String action, boolean wait ) {
        setAction( action );

        Thread process = new Thread( this, this.getClass().getCanonicalName() );
        process.start();

        if (wait) {
            try {
                // Waits at most one second; if loading takes longer, load returns anyway and the
                // listener is still called later from the worker thread.
                process.join( 1000 );
            }
            catch( InterruptedException ix ) {
                logger.logThrowable( "Loader Thread interrupted.", ix );
            }
        }
    }

    public final void setAction( String action ) {
        this.action = action;
    }

    @Override
    public void run( ) {
        String action = getAction();

        PackageManager manager = context.getPackageManager();

        List<ResolveInfo> resolved = manager.queryIntentActivities(
                new Intent( action ), PackageManager.GET_RESOLVED_FILTER );
        List<AppInfo> apps = new ArrayList<AppInfo>( resolved.size() );

        for (int i = 0; i < resolved.size(); ++i) {
            // Non-exported activities are skipped because other apps cannot start them.
            if ( ! resolved.get( i ).activityInfo.exported ) continue;

            apps.add( createInfo( manager, resolved.get( i ), action ) );
        }

        // Runs on the worker thread, and is called with an empty list when nothing matches.
        if ( listener != null )
            listener.onAppsLoaded( apps );
    }
}

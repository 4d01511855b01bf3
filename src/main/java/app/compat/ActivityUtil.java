/*
 * Static helpers for moving between activities: switchActivity starts another activity and
 * finishes the caller, and enableHomeUp turns on the action bar's up button through the shared
 * homeUpHelper delegate, an ActionBarHomeUp instance.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;

import java.util.Objects;

public class ActivityUtil {

    public interface HomeUpDelegate {
        void setHomeUpEnabled(Activity activity, boolean enabled);
    }

    /**
     * Action bar variant
     */
    @SuppressLint("NewApi")
    public static class ActionBarHomeUp implements HomeUpDelegate {
        @Override
        public void setHomeUpEnabled(Activity activity, boolean enabled) {
            ActionBar actionBar = activity.getActionBar();
            // Fails fast with a NullPointerException carrying this message when the activity has
            // no action bar, for example under a theme without one.
            Objects.requireNonNull(actionBar, "No action bar available!");
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public static final HomeUpDelegate homeUpHelper = new ActionBarHomeUp();

    public static void switchActivity(Activity activity, Class<? extends Activity> target) {
        Intent i = new Intent(activity, target);
        // If an instance of the target is already in the task, the activities above it are
        // cleared, and then the caller finishes.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Enables button to navigate to parent activity on ActionBar.
     *
     * @param activity Activity whose ActionBar will be modified.
     */
    public static void enableHomeUp(Activity activity) {
        homeUpHelper.setHomeUpEnabled(activity, true);
    }
}

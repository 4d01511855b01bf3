package app.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A simpler class for accessing the shared preferences.
 */
public class PreferenceStore
{
    public Context                   context;

    public SharedPreferences         preferences;

    public SharedPreferences.Editor  editor;

    public boolean                   autoCommit;


    public PreferenceStore(Context context, boolean autoCommit) {
        this(context, null, autoCommit);
    }

    public PreferenceStore(Context context, SharedPreferences preferences, boolean autoCommit)
    {
        super();
        // Holds the application context so the store does not keep an activity alive.
        this.context = ((context != null) ? context.getApplicationContext() : null);

        if (preferences == null)
        {
            // Without explicit preferences, the default shared preferences of the given context
            // are used.
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        else
        {
            this.preferences = preferences;
        }

        setAutoCommit(autoCommit);
        this.editor = null;
    }

    public final Context getContext()
    {
        return context;
    }

    public final SharedPreferences getPreferences()
    {
        return preferences;
    }

    /**
     * One editor collects all writes until commitEdits or applyEdits discards it.
     */
    @SuppressLint("CommitPrefEdits")
    public final SharedPreferences.Editor getEditor()
    {
        if (editor == null)
        {
            editor = preferences.edit();
        }

        return editor;
    }

    /**
     * Defines if every put/remove should do a commit.
     * 
     * @param autoCommit
     *            {@code true} if every write (put/remove) should do a commit.
     */
    public void setAutoCommit(boolean autoCommit)
    {
        this.autoCommit = autoCommit;
    }

    public final boolean contains(String key)
    {
        return preferences.contains(key);
    }

    public boolean commitIfEnabled()
    {
        // With auto-commit off this reports true although the edits are still pending.
        return (autoCommit ? commitEdits() : true);
    }

    /**
     * Returns the number of stored preferences.
     *
     * @return the number of items in the preferences store.
     */
    public int size2()
    {
        return preferences.getAll().size();
    }

    ///////////////////////////////////////////////

    public void applyEdits()
    {
        if (editor != null)
        {
            // apply writes asynchronously and reports no result; use commitEdits when the outcome
            // matters.
            editor.apply();

            editor = null;
        }
    }

    /**
     * Commit changes.
     * @return {@code true}  if the new values were successfully written to persistent storage.
     *         {@code false} if there is no editor allocated or in other errors.
     */
    public boolean commitEdits()
    {
        // Stays false when no editor exists, so a commit with nothing pending reports false.
        boolean success = false;

        if (editor != null)
        {
            success = editor.commit();
            editor = null;
        }

        return success;
    }
}

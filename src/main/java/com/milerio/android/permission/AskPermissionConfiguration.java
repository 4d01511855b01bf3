/*
 * Records, per permission, whether the user has already answered the app's request for it, as a
 * boolean in a preference store. One shared instance lives in the static field. create must run
 * exactly once before getInstance: a second create throws IllegalStateException, and getInstance
 * before create throws NullPointerException. getState feeds the activities' show-again decisions,
 * and setState writes SET after the first answer.
 */
package com.milerio.android.permission;

import android.content.Context;

import app.log.Logger2;

import app.permission.PermissionRegistry;

import app.prefs.TypedPreferenceStore;

import java.util.Objects;

/**
 * Manages persistent mechanism of various settings and information about Permissions available to an App instance.
 */
public class AskPermissionConfiguration {

    public enum PermissionStatus {
        PENDING,
        SET
    }

    private static final Logger2 log = PermissionRegistry.log;
    public final TypedPreferenceStore preferences;
    public static AskPermissionConfiguration instance = null;

    public AskPermissionConfiguration(Context context) {
        preferences = new TypedPreferenceStore(context, true);
    }

    public static AskPermissionConfiguration create(Context context) {  
        if (instance == null)
            instance = new AskPermissionConfiguration(context);
        else
            throw new IllegalStateException("Internal Error: AskPermissionConfiguration instance created more than once!");
        
        return instance;
    }

    public static AskPermissionConfiguration getInstance() {
        return Objects.requireNonNull(instance, "Internal Error: AskPermissionConfiguration instance must be created before use!");
    }

    /**
     * Key for the stored flag; for CAMERA it is "has_been_set_android.permission.CAMERA".
     */
    public final String getPermissionKey(PermissionType permission) {
        return "has_been_set" + "_" + permission.getPermissionName();
    }
    

    public PermissionStatus getState(PermissionType permission) {
        final String key = getPermissionKey(permission);
        // A key never written reads as false, so an unanswered permission is PENDING.
        final boolean status = this.preferences.getBoolean2(key, false);

        return (status ? PermissionStatus.SET : PermissionStatus.PENDING);
    }

    /**
     * Persists the set state of an Android Permission (Set indicates either granted or forbidden by the user)
     * 
     * @return whether the state was stored
     */
    public boolean setState(PermissionType permission, PermissionStatus state) {
        final String key = getPermissionKey(permission);
        // Storing PENDING writes false, which getState cannot tell apart from a key never written.
        final boolean status = (state == PermissionStatus.SET);

        boolean successful;
        successful = this.preferences.putBoolean3(key, status);

        return successful;
    }
}

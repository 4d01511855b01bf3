/*
 * Stores one string preference, encoded as plain text, Base64 or a Base64 SHA-256 digest, and
 * checks candidate values against it. save and matches both run their input through encode, so a
 * value matches when it encodes to the stored text. Empty input clears the entry, or matches only
 * an empty entry. A lazily created static instance is shared through getInstance.
 */
package com.milerio.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.prefs.DefaultedPreferenceStore;

import com.milerio.android.preference.CommonKeys;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PreferenceStore {

    /** Default encoding types. NONE for clear text, BASE64 or SHA256 for encoding. */
    public enum EncodingType {
        // @formatter:off
        NONE,
        BASE64,
        SHA256
        // @formatter:on
    };

    public static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Set by the first getInstance call only; later calls return it unchanged and ignore their
     * encoding argument.
     */
    public static PreferenceStore instance = null;

    /** Preference key of the stored value. */
    public String prefKey = CommonKeys.passwordKey;

    public final EncodingType encoding;

    public DefaultedPreferenceStore store;

    public static PreferenceStore getInstance(final Context context, final EncodingType encoding) {
        if (instance == null) {
            instance = new PreferenceStore(context, encoding);
        }
        return instance;
    }

    public void clear() {
        store.putObject(prefKey, "");
    }

    public final String encode(String value) {
        if (TextUtils.isEmpty(value)) {
            value = "";
        } else {
            switch (encoding) {
                case SHA256:
                    try {
                        // SHA-256 yields 32 bytes, which NO_WRAP Base64 turns into 44 characters
                        // with no line terminator. The digest is one-way, so stored values can
                        // only be compared, never read back.
                        value = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF8)), Base64.NO_WRAP);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException("Missing algorithm");
                    }
                    break;

                case BASE64:
                    // Base64.DEFAULT inserts line breaks, including a trailing newline. matches
                    // still works because both stored and candidate values pass through this same
                    // branch.
                    value = Base64.encodeToString(value.getBytes(UTF8), Base64.DEFAULT);
                    break;

                case NONE:
                    break;

                default:
                    throw new RuntimeException("Encoding not implemented");

            }
        }
        return value;
    }

    public String loadValue() {
        return store.getString2(prefKey, "");
    }

    public boolean matches(String value) {
        final String encoded = encode(value);
        final String stored = loadValue();

        if (TextUtils.isEmpty(encoded)) {
            // Empty values match an empty stored value
            return TextUtils.isEmpty(stored);
        } else {
            // Exact, case-sensitive comparison of encoded forms; e.g. with NONE, "abc" matches
            // only a stored "abc".
            return encoded.equals(stored);
        }
    }

    public void save(String value) {
        final String encoded = encode(value);
        storeEncoded(encoded);
    }

    public final void storeEncoded(String encoded) {
        // Empty input routes to clear, which writes an empty string under the key rather than
        // removing it.
        if (TextUtils.isEmpty(encoded)) {
            clear();
        } else {
            store.putObject(prefKey, encoded);
        }
    }

    public PreferenceStore(Context context, EncodingType encoding) {
        // Builds its own DefaultedPreferenceStore with the same flag that
        // TApplication.createPreferences uses.
        this(new DefaultedPreferenceStore(context, true), encoding);
    }

    public PreferenceStore(DefaultedPreferenceStore pref, EncodingType encoding) {
        this.store = pref;
        this.encoding = encoding;
    }

}

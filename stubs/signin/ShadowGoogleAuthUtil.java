package signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google sign-in (Google Play services' token service), which is not rebuilt here:
 * a Robolectric shadow of {@link GoogleAuthUtil} that the host enables in robolectric.properties.
 * An account that the device's account manager holds gets a token, the same one for each scope
 * until it is cleared; an account that the device lacks gets an error.
 */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    private static final Map<String, String> TOKENS = new HashMap<>();

    @Implementation
    protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        for (Account held : AccountManager.get(context).getAccountsByType(account.type)) {
            if (held.name.equals(account.name)) {
                synchronized (TOKENS) {
                    return TOKENS.computeIfAbsent(account.name + ' ' + scope, key -> UUID.randomUUID().toString());
                }
            }
        }
        throw new GoogleAuthException("BadUsername: " + account.name);
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        synchronized (TOKENS) {
            TOKENS.values().remove(token);
        }
    }
}

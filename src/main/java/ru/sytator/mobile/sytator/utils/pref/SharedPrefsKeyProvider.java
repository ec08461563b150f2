package ru.sytator.mobile.sytator.utils.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The 64-byte key of the encrypted alerts Realm: made at random on the first start and kept in
 * preferences, so every later start opens the same Realm.
 */
public class SharedPrefsKeyProvider {
    private static final String STORAGE_NAME = "ru.sytator.mobile.sytator.utils.pref.SharedPrefsKeyProvider.storage";
    private static final String REALM_KEY = "realm_key";
    private static SharedPrefsKeyProvider keyProvider;
    private final SharedPreferences preferences;

    private SharedPrefsKeyProvider(Context context) {
        preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPrefsKeyProvider getInstance(Context context) {
        if (keyProvider == null) {
            keyProvider = new SharedPrefsKeyProvider(context.getApplicationContext());
        }
        return keyProvider;
    }

    public byte[] getRealmKey() {
        String stored = preferences.getString(REALM_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        preferences.edit().putString(REALM_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }
}

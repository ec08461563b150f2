/*
 * Lazily creates and caches one process-wide encrypted alerts Realm and one AlertsDB. The AlertsDB
 * constructor calls getAlertsRealm, so both share the same Realm instance.
 */
package ru.sytator.mobile.sytator.utils.db;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ru.sytator.mobile.sytator.custom.SYTATORApplication;
import ru.sytator.mobile.sytator.utils.pref.SharedPrefsKeyProvider;

public class Db {

    private static Realm alertsRealm;
    private static AlertsDB alertsDB;

    public static Realm getAlertsRealm() {
        if (alertsRealm == null) {
            SharedPrefsKeyProvider keyProvider = SharedPrefsKeyProvider.getInstance(SYTATORApplication.getAppContext());
            // A schema change wipes the stored alerts instead of migrating them. The file opens
            // only with the same key, which is read from the key provider.
            alertsRealm = Realm.getInstance(new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .name(AlertsDB.ALERTS_DB)
                    .allowWritesOnUiThread(true)
                    .encryptionKey(keyProvider.getRealmKey())
                    .build());
        }
        return alertsRealm;
    }

    public static AlertsDB getAlertsDB() {
        if (alertsDB == null) {
            alertsDB = new AlertsDB();
        }
        return alertsDB;
    }
}

/*
 * Stores and queries Alert records in one shared encrypted Realm obtained from Db, for reads and
 * for writes. Reads that return List copy the results out with copyFromRealm, giving unmanaged
 * objects that stay usable after later writes. Reads that return RealmResults or Alert give live
 * managed objects bound to the realm's thread. Synchronous writes go through beginTransaction,
 * which hands back an InTransactionImp whose chained calls all write to that same realm until
 * commit() commits and returns the owning AlertsDB. insertOrUpdate instead writes asynchronously
 * on a background realm, outside that flow.
 */
package ru.sytator.mobile.sytator.utils.db;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.List;

import ru.sytator.mobile.sytator.api.pojo.Alert;
import ru.sytator.mobile.sytator.utils.Utils;
import ru.sytator.mobile.sytator.utils.helpers.EventsFilter;

public class AlertsDB {

    /**
     * Realm file name; Db passes it to RealmConfiguration.name when it opens the shared realm.
     */
    public static final String ALERTS_DB = "realm_db_ipglaz_alerts.realm";
    private final Realm realm;
    /**
     * Returned by InTransactionImp.commit so callers can keep chaining calls on this same
     * AlertsDB.
     */
    private final AlertsDB instance = this;

    public AlertsDB() {
        realm = Db.getAlertsRealm();
    }

    public InTransaction beginTransaction() {
        // Realm throws if beginTransaction is called while a write is already open, so an open
        // transaction is reused and later chained writes join it.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        return new InTransactionImp();
    }

    public void cancelTransaction() {
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
    }

    public void insertOrUpdate(final Alert alert) {
        // Returns at once; the write runs on a background thread with its own Realm instance, so
        // the alert is not visible to queries right after this call.
        realm.executeTransactionAsync(bgRealm -> bgRealm.insertOrUpdate(alert));
    }

    public List<Alert> findAll() {
        // Sorted ascending by startTime; copyFromRealm detaches the list, so edits to it are not
        // persisted.
        final RealmResults<Alert> realmResults = realm.where(Alert.class).findAll().sort("startTime");
        return realm.copyFromRealm(realmResults);
    }

    public RealmResults<Alert> findAllByRange(long from, long to) {
        // Both bounds are exclusive and apply to different fields: an alert matches only if it
        // starts after from and ends before to, so alerts overlapping either edge are left out.
        return realm.where(Alert.class)
                .greaterThan("startTime", from)
                .lessThan("endTime", to)
                .findAll();
    }

    public List<Alert> findAllByRangeForStart(long from, long to) {
        final RealmQuery<Alert> query = realm.where(Alert.class);
        // Realm's between is inclusive at both ends: with from=1000 and to=2000, alerts starting
        // at 1000 or 2000 are included.
        query.between("startTime", from, to);
        final RealmResults<Alert> results = query.findAll().sort("startTime");
        return realm.copyFromRealm(results);
    }

    public List<Alert> findAllByRangeForStartWithFilter(final long from, final long to,
                                                        final EventsFilter filter) {
        final RealmQuery<Alert> query = realm.where(Alert.class);
        final String[] types = filter.getWhoTypesArray();
        // A null or empty type array adds no who condition, so all types match.
        if (types != null && types.length > 0) {
            query.in("who", types);
        }
        // Only narrows when set; a filter without the bookmark flag does not exclude bookmarked
        // alerts.
        if (filter.isBookmarked()) {
            query.equalTo("isBookmarked", true);
        }
        query.between("startTime", from, to);
        final RealmResults<Alert> results = query.findAll().sort("startTime");
        return realm.copyFromRealm(results);
    }

    public RealmResults<Alert> findAllUnreadAlertsInWeekRange() {
        long from, to;
        final Calendar calendar = Calendar.getInstance(Utils.getTimezoneForAllEvents());
        to = calendar.getTimeInMillis();
        // Going back six days and truncating to midnight spans today plus the six days before it:
        // on a Wednesday at 15:30, from becomes the previous Thursday at 00:00 in the events time
        // zone.
        calendar.add(Calendar.DAY_OF_YEAR, -6);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        from = calendar.getTimeInMillis();

        final RealmQuery<Alert> query = realm.where(Alert.class).between("startTime", from, to);
        query.equalTo("isRead", false);
        return query.findAll();
    }

    public boolean isAlertExists(String devcode, long startTime) {
        final RealmResults<Alert> results = realm.where(Alert.class)
                .equalTo("devcode", devcode)
                .and()
                .equalTo("startTime", startTime)
                .findAll();
        return !results.isEmpty();
    }

    public Alert findAlert(String devcode, long startTime) {
        // findFirst yields null when no alert matches the devcode and startTime.
        return realm.where(Alert.class)
                .equalTo("devcode", devcode)
                .and().equalTo("startTime", startTime)
                .findFirst();
    }

    public Alert findLastAlert(String devcode) {
        final RealmResults<Alert> results = realm.where(Alert.class)
                .equalTo("devcode", devcode)
                .findAll();
        // No sort is applied, so last() follows the results' natural order rather than startTime;
        // on an empty result it throws instead of returning null.
        return results.last();
    }

    public void removeAll() {
        // executeTransaction throws inside an open write, so any pending uncommitted changes from
        // beginTransaction are discarded first.
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        realm.executeTransaction(realm -> AlertsDB.this.realm.delete(Alert.class));
    }

    /**
     * Each write returns the same object for chaining; all of them assume a write transaction is
     * open, and commit() ends it.
     */
    public interface InTransaction {
        InTransaction addAlert(Alert pojo);

        InTransaction removeAlertByUUID(String uuid);

        InTransaction removeAlertsByUUID(List<String> uuids);

        InTransaction removeAllAlertsByDevcode(String devcode);

        InTransaction updateReadAlertStatus(Alert alert, boolean isRead);

        InTransaction updateReadAlertsStatus(List<Alert> alerts, boolean isRead);

        InTransaction replaceAllAlerts(List<Alert> alerts);

        InTransaction replaceAlertsByRange(List<Alert> alerts, long from, long to);

        AlertsDB commit();
    }

    /**
     * Inner class so every call writes through the enclosing AlertsDB's realm.
     */
    public class InTransactionImp implements InTransaction {

        @Override
        public InTransaction addAlert(Alert pojo) {
            // A null alert is skipped without error and the chain continues.
            if (pojo != null) {
                realm.copyToRealmOrUpdate(pojo);
            }
            return this;
        }

        @Override
        public InTransaction removeAlertByUUID(String uuid) {
            if (uuid != null && !TextUtils.isEmpty(uuid)) {
                // Only the first match is deleted; deleteFirstFromRealm on an empty result does
                // nothing, so an unknown uuid is ignored.
                realm.where(Alert.class).equalTo("uuid", uuid)
                        .findAll()
                        .deleteFirstFromRealm();
            }
            return this;
        }

        @Override
        public InTransaction removeAlertsByUUID(List<String> uuids) {
            if (uuids != null) {
                for (String uuid : uuids) {
                    // Each entry goes through the single-uuid path, so null or empty entries are
                    // skipped one by one.
                    removeAlertByUUID(uuid);
                }
            }
            return this;
        }

        @Override
        public InTransaction removeAllAlertsByDevcode(String devcode) {
            if (devcode != null && !TextUtils.isEmpty(devcode)) {
                realm.where(Alert.class)
                        .equalTo("devcode", devcode)
                        .findAll().deleteAllFromRealm();
            }
            return this;
        }

        @Override
        public InTransaction updateReadAlertStatus(Alert pojo, boolean isRead) {
            if (pojo != null) {
                // The caller's object is changed in place before it is copied into the realm.
                pojo.setRead(isRead);
                realm.copyToRealmOrUpdate(pojo);
            }
            return this;
        }

        @Override
        public InTransaction updateReadAlertsStatus(List<Alert> pojoList, boolean isRead) {
            if (pojoList != null) {
                for (Alert pojo : pojoList) {
                    updateReadAlertStatus(pojo, isRead);
                }
            }
            return this;
        }

        @Override
        public InTransaction replaceAllAlerts(List<Alert> alerts) {
            // Delete and insert share one transaction, so other readers see either the old set or
            // the new one only after commit.
            realm.where(Alert.class).findAll().deleteAllFromRealm();
            realm.insert(alerts);
            return this;
        }

        @Override
        public InTransaction replaceAlertsByRange(List<Alert> alerts, long from, long to) {
            // Both bounds are exclusive on startTime, so alerts starting exactly at from or to are
            // not deleted before the new list is inserted.
            realm.where(Alert.class)
                    .greaterThan("startTime", from)
                    .lessThan("startTime", to)
                    .findAll()
                    .deleteAllFromRealm();
            realm.insert(alerts);
            return this;
        }

        @Override
        public AlertsDB commit() {
            // Realm throws here if no write transaction is open, for example after
            // cancelTransaction or removeAll.
            realm.commitTransaction();
            return instance;
        }
    }
}

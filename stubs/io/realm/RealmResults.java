package io.realm;

import java.util.ArrayList;
import java.util.Comparator;

/** Stand-in for Realm's query results (Realm's native library loads only on Android): a list of the stored objects. */
public class RealmResults<E> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    /** Ascending by the field's value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String field) {
        RealmResults<E> sorted = new RealmResults<>(realm);
        sorted.addAll(this);
        sorted.sort(Comparator.comparing(e -> (Comparable) Realm.get(e, field)));
        return sorted;
    }

    public E last() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(size() - 1);
    }

    public boolean deleteFirstFromRealm() {
        if (isEmpty()) {
            return false;
        }
        realm.remove(remove(0));
        return true;
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E e : this) {
            realm.remove(e);
        }
        clear();
        return any;
    }
}

package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Stand-in for Realm's query (Realm's native library loads only on Android): conditions on field values, all joined by AND. */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private RealmQuery<E> where(String field, Predicate<Object> test) {
        conditions.add(o -> test.test(Realm.get(o, field)));
        return this;
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return where(field, v -> ((Number) v).longValue() > value);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return where(field, v -> ((Number) v).longValue() < value);
    }

    public RealmQuery<E> between(String field, long from, long to) {
        return where(field, v -> ((Number) v).longValue() >= from && ((Number) v).longValue() <= to);
    }

    public RealmQuery<E> in(String field, String[] values) {
        return where(field, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return where(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return where(field, v -> v != null && value != null && ((Number) v).longValue() == value);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm);
        for (E e : realm.objects(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(e))) {
                results.add(e);
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}

package io.realm;

/** Stand-in for Realm's change listener (Realm's native library loads only on Android). */
public interface RealmChangeListener<T> {
    void onChange(T t);
}

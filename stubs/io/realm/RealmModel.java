package io.realm;

/** Stand-in for Realm's model marker (Realm's native library loads only on Android). */
public interface RealmModel {
}

package io.realm;

/** Stand-in for Realm's base class of stored objects (Realm's native library loads only on Android). */
public abstract class RealmObject implements RealmModel {
}

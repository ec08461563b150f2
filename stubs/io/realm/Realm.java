package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm (its native library loads only on Android): an in-memory database. Objects
 * are kept per configuration name, keyed by their @PrimaryKey field, in insertion order. One
 * writer at a time; a cancelled transaction restores the objects as they were at its start; a
 * committed one calls the change listeners of every instance of that name on its own thread.
 */
public class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor();

    private final RealmConfiguration configuration;
    private final Store store;
    private final Handler handler;
    private final List<RealmChangeListener<Realm>> listeners = new ArrayList<>();
    private Map<Class<?>, LinkedHashMap<Object, Object>> snapshot;

    public interface Transaction {
        void execute(Realm realm);
    }

    private static class Store {
        final Map<Class<?>, LinkedHashMap<Object, Object>> objects = new LinkedHashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final List<Realm> instances = new ArrayList<>();
    }

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
    }

    /**
     * Does nothing here; Realm's init sets up the library and must run before any configuration is
     * built or instance opened.
     */
    public static void init(Context context) {
    }

    /**
     * Each call makes a new instance, unlike Realm, which hands back the same reference-counted
     * instance for a configuration on one thread.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.computeIfAbsent(configuration.name, n -> new Store());
            Realm realm = new Realm(configuration, store);
            store.instances.add(realm);
            return realm;
        }
    }

    public boolean isInTransaction() {
        return snapshot != null;
    }

    public void beginTransaction() {
        store.writeLock.lock();
        synchronized (store) {
            snapshot = new LinkedHashMap<>();
            store.objects.forEach((clazz, objects) -> {
                LinkedHashMap<Object, Object> copies = new LinkedHashMap<>();
                objects.forEach((key, o) -> copies.put(key, copy(o)));
                snapshot.put(clazz, copies);
            });
        }
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (store) {
            store.objects.clear();
            store.objects.putAll(snapshot);
        }
        snapshot = null;
        store.writeLock.unlock();
    }

    public void commitTransaction() {
        checkInTransaction();
        snapshot = null;
        store.writeLock.unlock();
        List<Realm> instances;
        synchronized (STORES) {
            instances = new ArrayList<>(store.instances);
        }
        for (Realm realm : instances) {
            if (realm.handler == null || realm.handler.getLooper() == Looper.myLooper()) {
                realm.notifyListeners();
            } else {
                realm.handler.post(realm::notifyListeners);
            }
        }
    }

    private void notifyListeners() {
        for (RealmChangeListener<Realm> listener : new ArrayList<>(listeners)) {
            listener.onChange(this);
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Runs the transaction on a background thread; it returns before the write is done. */
    public void executeTransactionAsync(Transaction transaction) {
        // Returns nothing here, where Realm returns a RealmAsyncTask.
        ASYNC.execute(() -> getInstance(configuration).executeTransaction(transaction));
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        listeners.remove(listener);
    }

    public void insertOrUpdate(RealmModel object) {
        put(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        // A second object with the same primary key replaces the stored one here, where Realm's
        // insert throws a primary key constraint exception.
        for (RealmModel object : objects) {
            put(object);
        }
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        // Hands back a detached copy, so later changes to it never reach the store, unlike Realm,
        // which returns a managed object that writes through.
        return put(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        // Copies any object, managed or not, one level deep, so lists and referenced objects are
        // shared; Realm accepts only managed objects and copies the whole graph by default.
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkInTransaction();
        synchronized (store) {
            store.objects.remove(clazz);
        }
    }

    @SuppressWarnings("unchecked")
    <E> List<E> objects(Class<E> clazz) {
        synchronized (store) {
            LinkedHashMap<Object, Object> objects = store.objects.get(clazz);
            return objects == null ? new ArrayList<>() : new ArrayList<>((Collection<E>) objects.values());
        }
    }

    void remove(Object object) {
        checkInTransaction();
        synchronized (store) {
            LinkedHashMap<Object, Object> objects = store.objects.get(object.getClass());
            if (objects != null) {
                objects.remove(key(object));
            }
        }
    }

    private <E> E put(E object) {
        checkInTransaction();
        E stored = copy(object);
        synchronized (store) {
            store.objects.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(key(stored), stored);
        }
        return stored;
    }

    private void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static Object key(Object object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return get(object, field.getName());
            }
        }
        return object;
    }

    static Object get(Object object, String name) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(name)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "'");
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object) {
        try {
            E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(copy, field.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}

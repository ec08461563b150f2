package j$.util.concurrent;

/** Stand-in for the desugared runtime's j$.util.concurrent.ConcurrentHashMap: the java.util.concurrent map. */
public class ConcurrentHashMap<K, V> extends java.util.concurrent.ConcurrentHashMap<K, V> {
}

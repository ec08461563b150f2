package j$.util.stream;

/** Stand-in for the desugared runtime's j$.util.stream.Collector: only the type that Stream.java names. */
public interface Collector<T, A, R> {
}

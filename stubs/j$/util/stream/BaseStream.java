package j$.util.stream;

/** Stand-in for the desugared runtime's j$.util.stream.BaseStream: only the type that Stream.java names. */
public interface BaseStream<T, S extends BaseStream<T, S>> {
}

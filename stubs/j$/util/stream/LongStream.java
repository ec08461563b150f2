package j$.util.stream;

/** Stand-in for the desugared runtime's j$.util.stream.LongStream: only the type that Stream.java names. */
public interface LongStream {
}

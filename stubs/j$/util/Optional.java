package j$.util;

/** Stand-in for the desugared runtime's j$.util.Optional: wraps java.util.Optional. */
public final class Optional<T> {
    private final java.util.Optional<T> value;

    private Optional(java.util.Optional<T> value) {
        this.value = value;
    }

    public static <T> Optional<T> ofNullable(T value) {
        return new Optional<>(java.util.Optional.ofNullable(value));
    }

    public T orElse(T other) {
        return value.orElse(other);
    }
}

package j$.util.function;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Stand-in for the desugared runtime's companion class of Consumer's default methods. It composes the
 * two consumers itself: the classes that call it override andThen with this very call.
 */
public final class Consumer$_CC {
    private Consumer$_CC() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Consumer $default$andThen(Consumer consumer, Consumer after) {
        Objects.requireNonNull(after);
        return t -> {
            consumer.accept(t);
            after.accept(t);
        };
    }
}

package j$.util;

/** Stand-in for the desugared runtime's j$.util.Objects (renamed by D8 when dexing): delegates to java.util.Objects. */
public final class Objects {
    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        return java.util.Objects.requireNonNull(obj);
    }

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}

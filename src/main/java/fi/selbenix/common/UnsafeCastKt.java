package fi.selbenix.common;

public final class UnsafeCastKt {
    /**
     * Erasure makes the cast unchecked, so a wrong type fails only later, at the caller's use
     * site.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T safeUncheckedCast(Object o) {
        return o == null ? null : (T) o;
    }

    @SuppressWarnings("unchecked")
    public static final <T> T unsafeCast(Object o) {
        return (T) o;
    }
}

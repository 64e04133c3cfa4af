package cn.soldalix.groups.utils.support;

/**
 * A value that may be absent, for Rx chains (which take no nulls).
 */
public class SimpleOptional<T> {

    private final T value;

    private SimpleOptional(T value) {
        this.value = value;
    }

    public static <T> SimpleOptional<T> ofNullable(T value) {
        return new SimpleOptional<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /** The value; throws when absent. */
    public T get() {
        if (value == null) {
            throw new java.util.NoSuchElementException("No value present");
        }
        return value;
    }
}

package app.util;

public final class Present<T> extends Optional<T> {
    public final T value;

    public Present(T value) {
        this.value = value;
    }

    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Two Present instances are equal when their values are equal, including when both are
        // null. Other Optional subclasses never equal a Present.
        return o instanceof Present && java.util.Objects.equals(value, ((Present<?>) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value) + 0x5e3a;
    }

    @Override
    public String toString() {
        return "Present(" + value + ")";
    }
}

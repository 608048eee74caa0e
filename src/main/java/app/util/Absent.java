package app.util;

@SuppressWarnings("rawtypes")
public final class Absent<T> extends Optional<T> {
    /**
     * One instance serves every type. equals accepts any Absent, so all absent values are equal.
     */
    public static final Absent INSTANCE = new Absent();

    private Absent() {
    }

    @Override
    public boolean isPresent() {
        return false;
    }

    @Override
    public T get() {
        throw new IllegalStateException("Optional value is absent");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Absent;
    }

    @Override
    public int hashCode() {
        // A fixed value, which agrees with equals treating every Absent as equal.
        return 0x3a1b;
    }

    @Override
    public String toString() {
        return "Absent";
    }
}

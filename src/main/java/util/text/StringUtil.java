package util.text;

/** Shortcuts for building strings. */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * A null start throws NullPointerException. Elsewhere in this class, a null part is appended
     * as the text "null".
     */
    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * The builder is returned so that callers can keep appending to it.
     */
    public static StringBuilder prefixed(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * The given builder is changed by these appends before its text is returned.
     */
    public static String join(StringBuilder start, String b, String c) {
        return start.append(b).append(c).toString();
    }

    public static StringBuilder join(String a, String b, String c, String d, String e) {
        return new StringBuilder(a).append(b).append(c).append(d).append(e);
    }

    /**
     * This writes into sb and returns nothing.
     */
    public static void append(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a).append(b).append(c).append(d);
    }
}

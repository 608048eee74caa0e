package plot.core.util;

import java.util.Map;

/**
 * Fills a region's message template: {{regionId}}, {{name}} and {{data}} stand for the region's own
 * values and {{key}} for the custom region field of that key; unknown placeholders stay as written.
 */
public final class ContextFormatter {

    private ContextFormatter() {
    }

    /**
     * Custom fields are replaced first, so a field keyed regionId, name or data wins over the
     * region's own value. A null template gives null, not empty text.
     */
    public static String formatMessage(String message, String regionId, String name, String data, Map<String, String> fields) {
        if (message == null) {
            return null;
        }
        String result = message;
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                result = replace(result, field.getKey(), field.getValue());
            }
        }
        result = replace(result, "regionId", regionId);
        result = replace(result, "name", name);
        return replace(result, "data", data);
    }

    private static String replace(String text, String key, String value) {
        // This replaces every occurrence of the placeholder. A null value turns the placeholder
        // into empty text rather than removing nothing.
        return text.replace("{{" + key + "}}", value == null ? "" : value);
    }
}

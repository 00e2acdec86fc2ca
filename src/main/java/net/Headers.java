package net;

import java.util.List;
import java.util.Map;

/**
 * The header fields of a reply.
 */
public class Headers {

    private final Map<String, List<String>> fields;

    public Headers(Map<String, List<String>> fields) {
        this.fields = fields;
    }

    /**
     * The first Content-Type value, or null.
     */
    public String getContentType() {
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(field.getKey()) && !field.getValue().isEmpty()) {
                return field.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * The parameter name of a header value, as charset in "application/json; charset=utf-8", or
     * defaultValue when it is absent.
     */
    public static String parseSubValue(String value, String name, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        for (String part : value.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase(name)) {
                return pair[1].trim().replace("\"", "");
            }
        }
        return defaultValue;
    }
}

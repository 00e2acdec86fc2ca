/*
 * Reads typed values from an option map and falls back to a default when the map is null, the key
 * is missing or the value has another type.
 */
package log;

import java.util.Map;

public class MapUtils {
    public static boolean getBoolean(Map<String, Object> map, String paramsName, boolean defaultValue) {
        if (map == null)
            return defaultValue;
        Object obj = map.get(paramsName);
        // Only a real Boolean counts; the string "true" yields the default.
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return defaultValue;
    }

    public static float getFloat(Map<String, Object> map, String paramsName, float defaultValue) {
        if (map == null)
            return defaultValue;
        Object obj = map.get(paramsName);
        // Only a boxed Float counts; a Double such as 1.0 yields the default.
        if (obj instanceof Float) {
            return (Float) obj;
        }
        return defaultValue;
    }

    public static String getString(Map<String, Object> map, String paramsName, String defaultValue) {
        if (map == null)
            return defaultValue;
        Object obj = map.get(paramsName);
        if (obj instanceof String) {
            String str = (String) obj;
            // An empty string is treated as absent and yields the default.
            return (str.length() > 0) ? str : defaultValue;
        }
        return defaultValue;
    }


}

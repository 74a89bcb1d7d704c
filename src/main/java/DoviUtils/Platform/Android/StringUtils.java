/*
 * Null-to-default helpers for strings; a non-null value, even an empty one, is returned unchanged.
 */
package DoviUtils.Platform.Android;

public class StringUtils {

    // Gives defaultValue in place of null.
    public static String nonNullString(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    // Gives an empty string in place of null.
    public static String nonNullString(String value) {
        return nonNullString(value, "");
    }
}

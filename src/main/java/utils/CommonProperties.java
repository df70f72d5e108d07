package utils;

/**
 * Reads the settings, given as Java system properties (<code>-Dkey=value</code>).
 * A missing or unparsable value gives the default.
 */
public class CommonProperties {

  public static String getProperty(String key) {
    return System.getProperty(key);
  }

  public static String getProperty(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }

  public static long getLongProperty(String key, long defaultValue) {
    try {
      // Unset (trim throws) or unparsable gives the default; " 42 " gives 42.
      return Long.parseLong(System.getProperty(key).trim());
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    // Only true or false in any case count; "1" gives the default.
    if ("true".equalsIgnoreCase(value))
      return true;
    if ("false".equalsIgnoreCase(value))
      return false;
    return defaultValue;
  }

}

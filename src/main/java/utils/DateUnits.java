package utils;

/**
 * Turns a duration into readable text.
 */
public class DateUnits {

  private static final long[] UNITS = { 86400000L, 3600000L, 60000L, 1000L, 1L };
  private static final String[] NAMES = { "day", "hour", "minute", "second", "millisecond" };

  /**
   * @param millis a duration in milliseconds
   * @return the duration, largest units first and zero units left out, e.g.
   *         "1 hour 5 minutes"
   */
  public static String getUnitsString(long millis) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < UNITS.length; i++) {
      // E.g. 3905000 gives 1 hour, then 5 minutes, then 5 seconds.
      long count = millis / UNITS[i];
      millis %= UNITS[i];
      if (count != 0) {
        if (sb.length() > 0)
          sb.append(' ');
        // Any count but exactly 1 takes an s, negatives included.
        sb.append(count).append(' ').append(NAMES[i]).append(count == 1 ? "" : "s");
      }
    }
    return sb.length() == 0 ? "0 milliseconds" : sb.toString();
  }

}

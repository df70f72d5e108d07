package utils;

/**
 * Null-safe string helpers.
 */
public class StringUtils {

  public static boolean equals(String s1, String s2) {
    // Two nulls are equal; null against any value is not.
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  public static boolean equalsIgnoreCase(String s1, String s2) {
    return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
  }

  /**
   * @return <code>true</code> if the text is null or ""
   */
  public static boolean isEmpty(String text) {
    return text == null || text.length() == 0;
  }

  /**
   * Replaces every occurrence of search in text.
   * 
   * @return the replaced text, or null when text is null
   */
  public static String replace(String text, String search, String replacement) {
    if (text == null)
      return null;
    // A null search or replacement throws NullPointerException; an empty search puts the
    // replacement around every char, e.g. "ab" gives "XaXbX".
    return text.replace(search, replacement);
  }

  /**
   * @return the part of the text before the first occurrence of the given char,
   *         or the whole text when the char is absent
   */
  public static String subString(String text, char c) {
    if (text == null)
      return null;
    int index = text.indexOf(c);
    // A char at position 0 gives "".
    return index < 0 ? text : text.substring(0, index);
  }

}

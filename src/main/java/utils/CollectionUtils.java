package utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection helpers.
 */
public class CollectionUtils {

  /**
   * @return a new mutable Set of the given items
   */
  @SafeVarargs
  public static <T> Set<T> toSet(T... items) {
    // Duplicates collapse into one element; a null items array throws NullPointerException.
    return new HashSet<T>(Arrays.asList(items));
  }

}

package utils;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This class is the same as {@link Pattern} but it keeps a list of all the patterns
 * created that can be later retrieved without a new call to
 * {@link Pattern#compile(String, int)}.
 */
public class PatternFactory {
  
  private static HashMap<String, Pattern> patterns = new HashMap<String, Pattern>();

  /**
   * @see Pattern#compile(String, int)
   */
  public static Pattern compile(String regex, boolean ignoreCase, boolean literal) {
    // Uses the overload below, so these flags take part in the cache key.
    Integer flags = 0;
    if (ignoreCase)
      flags |= Pattern.CASE_INSENSITIVE;
    if (literal)
      flags |= Pattern.LITERAL;
    return compile(regex, flags);
  }
  
  /**
   * @see Pattern#compile(String, int)
   * @param flags if null flags will be set to zero
   */
  public static Pattern compile(String regex, Integer flags) {
    if (regex == null)
      return null;
    
    if(flags == null)
      flags = 0;
    
    // Flags are part of the key because the same regex compiled with different flags gives a
    // different Pattern, e.g. "a.b/2" versus "a.b/0".
    String key = regex + "/" + flags;
    Pattern p = patterns.get(key);
    
    // Once more than 5000 patterns are held, the whole cache is dropped rather than evicting
    // single entries; the pattern just looked up is still returned.
    if(patterns.size() > 5000)
      patterns = new HashMap<String, Pattern>();
    
    if(p == null) {
      p = Pattern.compile(regex, flags);
      patterns.put(key, p);
    }
    
    return p;
  }

}

/*
 * Checks that PatternFactory returns the same Pattern for the same regex and flags, whether the
 * flags come as an int or as booleans, and a separate case-insensitive one.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.regex.Pattern;

import org.junit.Test;

public class PatternFactoryTest {

  @Test
  public void cachesOnePatternPerRegexAndFlags() {
    Pattern plain = PatternFactory.compile("dep-(.*)", 0);
    assertSame(plain, PatternFactory.compile("dep-(.*)", false, false));
    Pattern ignoreCase = PatternFactory.compile("dep-(.*)", true, false);
    assertNotSame(plain, ignoreCase);
    assertEquals(Pattern.CASE_INSENSITIVE, ignoreCase.flags());
  }
}

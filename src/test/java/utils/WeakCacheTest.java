/*
 * Checks WeakCache's clearing by entry count and by age, and WeakSet's add and contains.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeakCacheTest {

  @Test
  public void clearsOnceTheSizeLimitIsExceeded() {
    // With a size limit of 2, the third put empties the cache outright instead of trimming it to
    // two.
    WeakCache<String, String> cache = new WeakCache<String, String>(0, 2);
    cache.put("a", "1");
    cache.put("b", "2");
    assertEquals(2, cache.size());
    cache.put("c", "3");
    assertEquals(0, cache.size());
  }

  @Test
  public void clearsOnceTheTimeLimitPassed() throws InterruptedException {
    WeakCache<String, String> cache = new WeakCache<String, String>(50, 0);
    cache.put("a", "1");
    assertEquals(1, cache.size());
    // Sleeps twice the 50 ms limit, so the entry is surely older than it.
    Thread.sleep(100);
    assertEquals(0, cache.size());
  }

  @Test
  public void weakSetAddAnswersTrueThenFalseUntilTheTimeLimitPassed() throws InterruptedException {
    // add answers true only when the item is not already held; once 50 ms have passed the item is
    // gone and can be added again.
    WeakCache.WeakSet<String> set = new WeakCache.WeakSet<String>().setTimeLimit(50);
    assertTrue(set.add("a"));
    assertFalse(set.add("a"));
    Thread.sleep(100);
    assertFalse(set.contains("a"));
    assertTrue(set.add("a"));
  }
}

package utils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A weak caching mechanism that keeps a map to store items. Items in the map can
 * be invalidated according to size or time.
 *
 * @param <K> key Type
 * @param <V> value Type
 */
public class WeakCache<K, V> {
  
  private long invalidateInterval; // Time limit
  private long invalidateTime = System.currentTimeMillis(); // Last invalidated Time
  private long maximumSize; // Size limit
  private Map<K, V> map = new ConcurrentHashMap<K, V>(); // cache

  /**
   * The given map replaces the default ConcurrentHashMap, so thread safety depends on the map
   * passed in.
   */
  public WeakCache(Map<K, V> map){
    this();
    this.map = map;
  }
  
  public WeakCache() {
    // A size limit of zero disables the size check; only the one-minute time limit applies.
    this(60000L, 0L); // Default is one minute
  }
  
  public WeakCache(long timeLimit, long sizeLimit) {
    invalidateInterval = timeLimit;
    this.maximumSize = sizeLimit;
  }
  
  /**
   * Set a time limit for the cache invalidation interval. This will invalidate
   * the cache and set a start time for the next limit check.
   * 
   * @param timeLimit specified time limit in milliseconds
   * @return <code>this</code> caching object
   */
  public WeakCache<K, V> setTimeLimit(long timeLimit) {
    invalidateInterval = timeLimit;
    // invalidate() clears only when a limit is already exceeded, so setting a limit does not
    // always empty the cache.
    invalidate();
    return this;
  }
  
  /**
   * Set a size limit for the internal cache. This will invalidate the cache
   * when its size limit is reached.
   * 
   * @param sizeLimit maximum number of elements to keep in the cache
   * @return <code>this</code> caching object
   */
  public WeakCache<K, V> setSizeLimit(long sizeLimit) {
    maximumSize = sizeLimit;
    invalidate();
    return this;
  }
  
  /**
   * @see Map#put(Object, Object)
   */
  public V put(K key, V value) {
    // Null keys or values are ignored and give null, which callers such as WeakSet.add read as
    // "newly added".
    if(key == null || value == null)
      return null;
    
    return map.put(key, value);
  }
  
  /**
   * @see Map#get(Object)
   */
  public V get(K key) {
    if(key == null)
      return null;
    
    return map.get(key);
  }
  
  /**
   * @see Map#values()
   */
  public Collection<V> values() {
    return map.values();
  }
  
  /**
   * @see Map#containsKey(Object)
   */
  public boolean containsKey(K key) {
    return map.containsKey(key);
  }
  
  /**
   * @see Map#remove(Object)
   */
  public V remove(K key) {
    return map.remove(key);
  }
  
  /**
   * This will clear the cache if the specified time for invalidation is
   * reached or the size limit is exceeded.
   */
  public void invalidate() {
    // Only one branch runs; each clear also restarts the time window.
    if (isTickerModified()) {
      clear();
    } else 
    // Check time limit
    if (invalidateInterval > 0 && invalidateTime + invalidateInterval < System.currentTimeMillis()) {
      clear();
    } else
    // Check cache size
    if (maximumSize > 0 && map.size() > maximumSize) {
      clear();
    }
  }

  private boolean isTickerModified() {
    return false;
  }

  /**
   * Removes all of the items from the cache. The cache will be empty after
   * this call returns and a new start time for the next limit is taken.
   */
  public void clear() {
    map.clear();
    invalidateTime = System.currentTimeMillis();
  }
  
  /**
   * @return the last time this cache was invalidated
   */
  public long getLastInvalidateTime() {
    return invalidateTime;
  }
  
  @Override
  public String toString() {
    return map.toString();
  }
  
  public int size() {
    // Calling size() may empty the cache as a side effect.
    invalidate();
    return map.size();
  }
  
  /**
   * A simple Set that is based on the {@link WeakCache} Memory Cache.
   * This set is mainly used to keep track of unique items and does not 
   * return any set. However the use of the {@link WeakCache} provide an
   * invalidation mechanism.
   */
  public static class WeakSet<K> {
    /**
     * Set membership is a Boolean value stored under each key, so entries expire with the default
     * one-minute limit unless it is changed.
     */
    private final WeakCache<K, Boolean> cache = new WeakCache<K, Boolean>();
    
    public WeakSet<K> setTimeLimit(long timeLimit) {
      cache.setTimeLimit(timeLimit);
      return this;
    }
    
    public WeakSet<K> setSizeLimit(long sizeLimit) {
      cache.setSizeLimit(sizeLimit);
      return this;
    }
    
    public boolean contains(K k) {
      cache.invalidate();
      return cache.containsKey(k);
    }
    
    /**
     * @param k the item to add
     * @return <code>true</code> if the object was added and
     * <code>false</code> if the object already exists.
     */
    public boolean add(K k) {
      // A previous mapping means the item already existed; a null item is not stored but still
      // reports true.
      cache.invalidate();
      if(cache.put(k, true) == null)
        return true;
      
      return false;
    }
  }
  
}

package com.bradadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradadex.cache.Cache;
import com.bradadex.cache.CacheFactory;
import com.bradadex.cache.CacheNameSpace;
import com.bradadex.cache.CacheUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CacheTest {

    @BeforeAll
    static void start() throws Exception {
        Harness.start();
    }

    @Test
    void putGetMgetDeleteAndExpiry() throws Exception {
        CacheUtil.put(CacheNameSpace.Common, "cache-a", "value-a", 0);
        // The lifetime here is 2, and the sleep of 2100 ms below goes just past it.
        CacheUtil.put(CacheNameSpace.Common, "cache-short", "short", 2);
        assertEquals("value-a", CacheUtil.get(CacheNameSpace.Common, "cache-a"));
        assertEquals("short", CacheUtil.get(CacheNameSpace.Common, "cache-short"));
        // The same key in another namespace is not found, so each namespace keeps its own keys.
        assertNull(CacheUtil.get(CacheNameSpace.Msg, "cache-a"));

        Cache<String, String> cache = CacheFactory.getCache(CacheNameSpace.Common);
        Cache.CacheEntities<String, String> entries = cache.get(Arrays.asList("cache-a", "cache-missing"));
        assertEquals(Collections.singletonMap("cache-a", "value-a"), new HashMap<>(entries));
        // One of the two keys is missing, so the map holds only cache-a and is flagged as not
        // fully available.
        assertFalse(entries.isFullyAvailable());

        cache.delete("cache-a");
        assertNull(CacheUtil.get(CacheNameSpace.Common, "cache-a"));
        Thread.sleep(2100);
        assertNull(CacheUtil.get(CacheNameSpace.Common, "cache-short"));
    }

    @Test
    void countersStartAtTheDefaultAndCanBeReadBack() {
        Cache<String, Integer> cache = CacheFactory.getCache(CacheNameSpace.Msg);
        // On a key not yet set, the two numbers add up: 2 + 3 = 5. Adding one gives 6, and taking
        // 2 away leaves 4.
        assertEquals(5, cache.incr("counter-a", 2, 3));
        assertEquals(6, cache.incrementAndGet("counter-a"));
        assertEquals(4, cache.decrementAndGet("counter-a", 2));
        // A counter is read back through the plain get as the number 4.
        assertEquals(4, CacheUtil.get(CacheNameSpace.Msg, "counter-a"));

        // a plain value is turned into a counter on its first increment
        CacheUtil.put(CacheNameSpace.Msg, "counter-plain", 7, 0);
        assertEquals(8, cache.incrementAndGet("counter-plain"));
    }
}

/*
 * Reads and writes serializable values in a cache that CacheFactory supplies per namespace. put
 * sets an expiry in seconds on each write, and get unwraps the value of the stored entry.
 */
package com.bradadex.cache;

import java.io.Serializable;

/**
 * 缓存工具
 */
public class CacheUtil {

	public static Object get(CacheNameSpace namespace, String key) {
		Cache<String, Serializable> cache = CacheFactory.getCache(namespace);
		return cache.get(key).value();
	}

	public static void put(CacheNameSpace namespace, String key, Serializable value, int expireSeconds) {
		Cache<String, Serializable> cache = CacheFactory.getCache(namespace);
		cache.withExpiration(expireSeconds).put(key, value);
	}
}

/*
 * Holds string constants ending in an underscore, used as prefixes for cache keys.
 */
package com.bradadex.cache;

/**
 * 缓存Key常量
 */
public class CacheKey {
	public static final String MESSAGE_ALERADY_SEND = "MESSAGE_ALERADY_SEND_";
	public static final String MESSAGE_SMS_ALERADY_SEND = "MESSAGE_SMS_ALERADY_SEND_";
	public static final String HXTOKEN_PREFIX = "SEND_SERVICE_MESSAGE_HXTOKEN_";
}

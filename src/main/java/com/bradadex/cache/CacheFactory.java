/*
 * Builds cache handles over one shared tair client, which a static initializer configures from
 * SystemConfig (config servers, group, timeout) and initializes once at class load. getCache wraps
 * that client in a BasicCache bound to a namespace id, with expiration 0 and failures not ignored;
 * withExpiration and ignoreFailures return new handles rather than changing the current one.
 * Single reads come back as available or unavailable CacheEntity objects, and bulk reads as a
 * PartialAvailableCacheEntities map holding only the keys that hit, which callers can fill in
 * through fallback getters. Writes and counter calls pass their results through the parseResult
 * overloads, which either throw Cache.CacheException or log and return a fallback, depending on
 * the ignore-failures flag.
 */
package com.bradadex.cache;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hxcore.config.SystemConfig;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.extend.DataEntrySimple;
import com.taobao.tair.impl.DefaultTairManager;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存工厂
 * 
 */
public final class CacheFactory {
	/**
	 * Equals 4,096,000; each BasicCache built by the four-argument constructor stores it as
	 * iMaxSize.
	 */
	private static final int KDefaultCollectionCacheLimit = 1024 * 1000 * 4;

	/**
	 * Expiration 0 is handed to tair puts and incr calls as given; failures surface as
	 * CacheException unless the caller later asks for ignoreFailures().
	 */
	public static <K extends Serializable, V extends Serializable> Cache<K, V> getCache(
			final CacheNameSpace aNamespace) {

		return new BasicCache<K, V>(iTairCache, aNamespace.id(), 0, false);
	}

	public static <K extends Serializable, V extends Serializable> Cache<K, V> getCache(
			final int aNamespace) {

		return new BasicCache<K, V>(iTairCache, aNamespace, 0, false);
	}

	/**
	 * Keys are sent to tair unchanged; every client call in this class passes its key through this
	 * identity step.
	 */
	private static Serializable simplify(final Serializable anObject) {
		return anObject;

	}

	/**
	 * Unchecked view cast so mget can copy the keys into a list; the same collection is returned,
	 * not a copy.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Collection<Object> simplify(
			final Collection<T> aCollection) {

		return (Collection<Object>) aCollection;
	}

	private static final Logger iLogger = LoggerFactory
			.getLogger(CacheFactory.class);

	/**
	 * Single client shared by every cache handle the factory returns; it is assigned only in the
	 * static block below.
	 */
	private static final DefaultTairManager iTairCache;

	private static final String KKeyTairCacheConfigServer = "tair.cache.server";

	private static final String KKeyTairCacheGroup = "tair.cache.group";

	private static final String KKeyTairCacheTimeout = "tair.cache.timeout";

	static {
		// Runs once at class load; a missing server list or a missing or non-numeric timeout
		// throws here, which fails class initialization, so no cache can be obtained.
		String cache_configservers = SystemConfig
				.getString(KKeyTairCacheConfigServer);
		String cache_group = SystemConfig.getString(KKeyTairCacheGroup);
		String cache_timeout = SystemConfig.getString(KKeyTairCacheTimeout);

		iLogger.info("Initializing tair cache...");
		iLogger.info("Cache config servers: " + cache_configservers);
		iLogger.info("Cache group: " + cache_group);
		iLogger.info("Cache timeout: " + cache_timeout);

		DefaultTairManager cache = new DefaultTairManager();
		// The server setting is comma-separated, e.g. "a,b" becomes a two-element list; no
		// trimming is applied, so spaces around commas stay in the addresses.
		cache.setConfigServerList(Lists.newArrayList(Splitter.on(",").split(
				cache_configservers))); // 配置中心地址
		cache.setMaxWaitThread(1000); // 网络阻塞时的最大等待线程数
		cache.setGroupName(cache_group); // 集群组名
		cache.setTimeout(Integer.valueOf(cache_timeout)); // 全局操作超时时间，单位ms
		// All settings are applied before init, and the client is published to iTairCache only
		// after init returns.
		cache.init();

		iTairCache = cache;

		iLogger.info("Initialized tair cache.");

	}

	/** 能运作的CacheEntity */
	private static abstract class AbstractCacheEntity<K extends Serializable, V>
			implements Cache.CacheEntity<K, V> {

		private final V iValue;
		private final K iKey;

		public K getKey() {
			return key();
		}

		public V getValue() {
			return value();
		}

		/**
		 * Entries are immutable; setValue always throws.
		 */
		public V setValue(final V aTargetValue) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Follows the Map.Entry equality contract, so an entity equals any entry, such as a
		 * HashMap entry, with equal key and value.
		 */
		public boolean equals(@Nullable Object object) {
			if (object instanceof Map.Entry) {
				Map.Entry<?, ?> that = (Map.Entry<?, ?>) object;
				return Objects.equal(this.getKey(), that.getKey())
						&& Objects.equal(this.getValue(), that.getValue());
			}
			return false;
		}

		/**
		 * Key hash XOR value hash, with 0 for null, as the Map.Entry contract requires to stay
		 * consistent with equals.
		 */
		public int hashCode() {
			K k = this.getKey();
			V v = this.getValue();
			return ((k == null) ? 0 : k.hashCode())
					^ ((v == null) ? 0 : v.hashCode());
		}

		@Override
		public K key() {
			return iKey;
		}

		@Override
		public V value() {
			return iValue;
		}

		/**
		 * A hit needs a successful call, a code other than DATANOTEXSITS and a non-null value;
		 * BasicCache.get nulls outdated values, so outdated entries also end up here as
		 * unavailable.
		 */
		protected static <K extends Serializable, V> Cache.CacheEntity<K, V> fromTairResult(
				final K aKey, final Result<DataEntry> aResult) {

			if (aResult.isSuccess()
					&& (aResult.getRc() != ResultCode.DATANOTEXSITS)
					&& (aResult.getValue().getValue() != null)) {
				Object value = aResult.getValue().getValue();
				try {
					V casted = (V) value;
					return new AvailableCacheEntity<K, V>(aKey, casted);
				} catch (ClassCastException e) {
					return new UnavailableCacheEntity<K, V>(aKey);
				}
			}

			return new UnavailableCacheEntity<K, V>(aKey);
		}

		/**
		 * Same as fromTairResult but for DataEntrySimple results and without the null-value check,
		 * so a successful lookup holding null yields an available entity with a null value.
		 */
		protected static <K extends Serializable, V> Cache.CacheEntity<K, V> fromListTairResult(
				final K aKey, final Result<DataEntrySimple> aResult) {

			if (aResult.isSuccess()
					&& (aResult.getRc() != ResultCode.DATANOTEXSITS)) {
				Object value = aResult.getValue().getValue();
				try {
					V casted = (V) value;
					return new AvailableCacheEntity<K, V>(aKey, casted);
				} catch (ClassCastException e) {
					return new UnavailableCacheEntity<K, V>(aKey);
				}
			}

			return new UnavailableCacheEntity<K, V>(aKey);
		}

		protected AbstractCacheEntity(final K aKey, final V aValue) {
			iKey = aKey;
			iValue = aValue;
		}

	} // AbstractCacheEntity ends
	
	/**
	 * Hit entity; value() is declared non-null, and ifUnavailable returns this without calling the
	 * fallback.
	 */
	static class AvailableCacheEntity<K extends Serializable, V> extends AbstractCacheEntity<K, V> {
		/** 申明为NotNull */
		@Nonnull
		@Override
		public V value() {
			return super.value();
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@SuppressWarnings("unused")
		@Override
		public Cache.CacheEntity<K, V> ifUnavailable(
				final Function<K, V> aFallbackGetter) {
			return this;
		}

		/**
		 * Returns a new unavailable entity for the same key and leaves this one unchanged.
		 */
		Cache.CacheEntity<K, V> injectFailure() {
			return new UnavailableCacheEntity<K, V>(key());
		}

		AvailableCacheEntity(final K aKey, final V aValue) {
			super(aKey, aValue);
		}

	} // AvailableCacheEntity ends

	/**
	 * Miss entity; it is built with a null value.
	 */
	private static class UnavailableCacheEntity<K extends Serializable, V>
			extends AbstractCacheEntity<K, V> {

		@Override
		public boolean isAvailable() {
			return false;
		}

		@SuppressWarnings("unused")
		@Override
		public Cache.CacheEntity<K, V> ifUnavailable(
				final Function<K, V> aFallbackGetter) {

			// Calls the fallback with the key and wraps whatever it returns, even null, as
			// available; if the fallback throws, the exception is logged at info level and this
			// miss is returned.
			try {
				return new AvailableCacheEntity<K, V>(key(),
						aFallbackGetter.apply(key()));
			} catch (Exception e) {
				iLogger.info("Exception in fallback getter of " + key(), e);
			}
			return this;
		}

		UnavailableCacheEntity(final K aKey) {
			super(aKey, null);
		}
		
	} // UnavailableCacheEntity ends
	
	/**
	 * Miss entity for collection values; value() returns an empty list instead of null, so callers
	 * can iterate without a null check.
	 */
	private static class UnavailableCollectionCacheEntity<K extends Serializable, V> extends UnavailableCacheEntity<K, Collection<V>> {

		@Override
		@Nonnull
		public Collection<V> value() {
			Collection<V> value = super.value();
			if (value == null) return Collections.emptyList();
			return value;
		}

		UnavailableCollectionCacheEntity(final K aKey) {
			super(aKey);
		}

	} // UnavailableCollectionCacheEntity ends

	/**
	 * Map view over the entries that hit, plus the full requested key set; get, size and
	 * containsKey come from AbstractMap scanning iEntities, so lookups are linear in the number of
	 * hits.
	 */
	private static abstract class AbstractCacheEntities<K extends Serializable, V>
			extends AbstractMap<K, V> implements Cache.CacheEntities<K, V> {

		protected final Set<K> iKeys;
		
		/**
		 * Holds entries only for keys that hit; its size is what isFullyAvailable compares with
		 * iKeys.
		 */
		protected final Set<Entry<K, V>> iEntities;
		
		/**
		 * Built lazily on the first values() call and reused afterwards.
		 */
		protected Collection<V> iValues;

		@Override
		public Set<Entry<K, V>> entrySet() {
			return iEntities;
		}

		@Override
		public Collection<K> keys() {
			return Collections.unmodifiableCollection(iKeys);
		}

		@Override
		public Collection<V> values() {

			if (iValues == null) {

				// Walks the requested keys and yields the value of each one present, skipping
				// misses; e.g. keys {a,b,c} with hits a and c yield two values, which matches
				// size() of 2.
				iValues = new AbstractCollection<V>() {
					@Override
					public Iterator<V> iterator() {
						final Iterator<K> i = iKeys.iterator();
						return new AbstractIterator<V>() {
							protected V computeNext() {
								while (true) {
									if (!i.hasNext())
										return endOfData();
									V value = AbstractCacheEntities.this.get(i
											.next());
									if (value != null)
										return value;
								}
							}
						};
					}

					@Override
					public int size() {
						return AbstractCacheEntities.this.size();
					}
				};

			}

			return iValues;

		}

		protected AbstractCacheEntities(final Collection<K> aKeys,
				final Set<Map.Entry<K, V>> aFrom) {
			// Keys are copied into a HashSet, so duplicates collapse, e.g. [a,a,b] counts as two
			// keys; the entry set is kept by reference.
			iKeys = Sets.newHashSet(aKeys);
			iEntities = aFrom;
		}

	}; // AbstractCacheEntities

	static class PartialAvailableCacheEntities<K extends Serializable, V>
			extends AbstractCacheEntities<K, V> {

		@Override
		public boolean isFullyAvailable() {
			// Compares the hit count with the number of distinct requested keys; e.g. 3 keys with
			// 2 hits gives false.
			return size() == iKeys.size();
		}

		@Override
		public Cache.CacheEntities<K, V> ifAnyUnavailable(
				final Function<Collection<K>, Map<K, V>> aFallbackGetter) {
			if (this.isFullyAvailable()) {
				return this;
			}

			// When nothing hit, the key set itself goes to the fallback; otherwise a copy with the
			// hit keys removed does, e.g. {a,b,c} with hit a passes [b,c].
			Collection<K> unavailables;
			if (size() == 0) {
				unavailables = iKeys;
			} else {
				unavailables = Lists.newArrayList(iKeys);
				unavailables.removeAll(this.keySet());
			}

			Map<K, V> substitutions;
			// A throwing fallback is logged and treated as returning nothing, so the result keeps
			// only the existing hits.
			try {
				substitutions = aFallbackGetter.apply(unavailables);
			} catch (Exception e) {
				iLogger.info("Exception in fallback getter of " + unavailables, e);
				substitutions = Collections.emptyMap();
			}
			// Fallback values go in first and existing hits are put over them, so a cached value
			// wins when the fallback also returns that key; a new object is returned and this one
			// is left unchanged.
			Map<K, V> full = Maps.newHashMap(substitutions);
			full.putAll(this);
			return new PartialAvailableCacheEntities<K, V>(iKeys,
					full.entrySet());
		}

		/**
		 * Removes the first entry whose key equals the given key directly from iEntities, so this
		 * object changes in place and isFullyAvailable becomes false for it.
		 */
		Cache.CacheEntities<K, V> injectFailure(final K key) {
			Iterator<Map.Entry<K, V>> iterator = iEntities.iterator();
			while (iterator.hasNext()) {
				Map.Entry<K, V> entity = iterator.next();
				if (key.equals(entity.getKey())) {
					iterator.remove();
					break;
				}
			}
			return this;
		}

		PartialAvailableCacheEntities(final Collection<K> aKeys,
				final Set<Entry<K, V>> anEntries) {
			super(aKeys, anEntries);
		}

	}

	/**
	 * Holds the client, namespace, expiration and ignore-failures flag shared by cache handles,
	 * plus the parseResult helpers that turn tair results and exceptions into a value, a log line
	 * or a thrown exception.
	 */
	private static abstract class AbstractCache<K extends Serializable> {

		protected final DefaultTairManager iTair;
		protected final int iNamespace;
		protected final int iExpiration;
		protected final boolean iIgnoreFailures;

		/**
		 * Goes through the ResultCode parseResult path, so a failed delete throws CacheException
		 * unless failures are ignored.
		 */
		public void delete(final K aKey) {
			Preconditions.checkNotNull(aKey);
			parseResult(new Callable<ResultCode>() {
				public ResultCode call() throws Exception {
					return iTair
							.delete(iNamespace, simplify(aKey));
				}
			}, aKey);
		}

		/**
		 * On success returns the result's value; on failure returns the fallback when ignoring
		 * failures, and otherwise throws CacheException with tair's code and message.
		 */
		protected <T> T parseResult(final T aFallbackValue,
				final Result<T> aResult) {
			if (aResult.isSuccess()) {
				return aResult.getValue();
			} else if (iIgnoreFailures) {
				return aFallbackValue;
			} else {
				throw new Cache.CacheException(aResult.getRc().getCode(), aResult
						.getRc().getMessage());
			}
		}

		/**
		 * Ignored failures are logged at info level together with the key; otherwise they are
		 * thrown as CacheException.
		 */
		protected void parseResult(final ResultCode aResultCode,
				final K aKey) {
			if (aResultCode.isSuccess()) {
				return;
			} else if (iIgnoreFailures) {
				iLogger.info(aKey + " Ignored failure in tair operation: ("
						+ aResultCode.getCode() + ") "
						+ aResultCode.getMessage());
			} else {
				throw new Cache.CacheException(aResultCode.getCode(), aResultCode
						.getMessage());
			}
		}

		/**
		 * When ignoring failures, an exception from the call is logged and swallowed; otherwise
		 * runtime exceptions are rethrown as they are and checked ones are wrapped in
		 * RuntimeException. Only a returned code reaches the code check.
		 */
		protected void parseResult(final Callable<ResultCode> aFunction,
				final K aKey) {
			ResultCode result;
			try {
				result = aFunction.call();
			} catch (Exception e) {
				if (iIgnoreFailures) {
					iLogger.info("Ignored exception in tair operation.", e);
					return;
				} else {
					throw ((e instanceof RuntimeException) ? (RuntimeException) e
							: new RuntimeException(e));
				}
			}
			parseResult(result, aKey);
		}

		/**
		 * Same exception handling as the void variant, but it returns aFallbackValue when an
		 * exception is ignored and the parsed value otherwise.
		 */
		protected <T> T parseResult(final T aFallbackValue,
				final Callable<Result<T>> aFunction) {
			Result<T> result;
			try {
				result = aFunction.call();
			} catch (Exception e) {
				if (iIgnoreFailures) {
					iLogger.info("Ignored exception in tair operation.", e);
					return aFallbackValue;
				} else {
					throw ((e instanceof RuntimeException) ? (RuntimeException) e
							: new RuntimeException(e));
				}
			}
			return parseResult(aFallbackValue, result);
		}

		/**
		 * Returns null on any exception whatever iIgnoreFailures says, and writes no log line;
		 * callers treat null as a miss.
		 */
		@CheckForNull
		protected <T> T suppressException(final Callable<T> aFunction) {
			try {
				return aFunction.call();
			} catch (Exception e) {
				// Silently ignored
				return null;
			}
		}

		protected AbstractCache(final DefaultTairManager aTair,
				final int aNamespace, final int aExpiration,
				final boolean aIgnoreFailures) {

			iTair = aTair;
			iNamespace = aNamespace;
			iExpiration = aExpiration;
			iIgnoreFailures = aIgnoreFailures;
		}

	} // AbstractCache

	/** 简单的CACHE实现 */
	private static class BasicCache<K extends Serializable, V extends Serializable> extends
			AbstractCache<K> implements Cache<K, V> {

		/**
		 * Defaults to KDefaultCollectionCacheLimit unless the five-argument constructor supplies a
		 * value.
		 */
		private final int iMaxSize;

		/**
		 * Any client exception becomes an unavailable entity instead of being thrown, even when
		 * failures are not ignored.
		 */
		public Cache.CacheEntity<K, V> get(final K aKey) {

			Preconditions.checkNotNull(aKey);

			Result<DataEntry> result = suppressException(new Callable<Result<DataEntry>>() {
				public Result<DataEntry> call() throws Exception {
					Result<DataEntry> r = iTair.get(iNamespace,
							simplify(aKey));
					DataEntry entry;
					// An outdated entry has its value nulled in place so that fromTairResult
					// reports a miss; the entry is not deleted from tair.
					if (r.isSuccess()
							&& ((entry = r.getValue()) != null)
							&& CacheOutdate.isOutdated(iNamespace, entry)) {
						// 已过期，清空值
						entry.setValue(null);
					}
					return r;
				}
			});

			if (result == null) {
				return new UnavailableCacheEntity<K, V>(aKey);
			} else {
				return AbstractCacheEntity.fromTairResult(aKey, result);
			}

		}

		/**
		 * Bulk read through mget; if the call throws, every key is reported missing through an
		 * empty entry set.
		 */
		public Cache.CacheEntities<K, V> get(final Collection<K> aKeys) {

			Preconditions.checkNotNull(aKeys);

			List<DataEntry> list = suppressException(new Callable<List<DataEntry>>() {
				public List<DataEntry> call() throws Exception {
					return iTair.mget(iNamespace,
							Lists.newArrayList(simplify(aKeys)))
							.getValue();
				}
			});

			if (list == null) {
				Set<Map.Entry<K, V>> empty = Collections.emptySet();
				return new PartialAvailableCacheEntities<K, V>(aKeys, empty);
			}

			// The linked set keeps the order in which mget returned entries. Each returned entry
			// is matched against every requested key, so the cost is entries times keys, and null
			// values are skipped as misses.
			HashSet<Map.Entry<K, V>> entries = Sets.newLinkedHashSet();
			for (final DataEntry entry : list) {
				if (entry.getValue() == null) {
					continue;
				}
				for (final K key : aKeys) {
					if (entry.getKey().equals(simplify(key))) {
						// The entry carries the caller's own key object, and its value is cast
						// unchecked to V each time it is read.
						entries.add(new Map.Entry<K, V>() {
							public K getKey() {
								return key;
							}

							public V getValue() {
								return (V) entry.getValue();
							}

							public V setValue(final V value) {
								throw new UnsupportedOperationException();
							}
						});
					}
				}
			}

			return new PartialAvailableCacheEntities<K, V>(aKeys, entries);

		}

		/**
		 * Key and value must both be non-null; version 0 is sent with the handle's expiration, and
		 * the result code goes through parseResult.
		 */
		public void put(final K aKey, final V aValue) {
			Preconditions.checkNotNull(aKey);
			Preconditions.checkNotNull(aValue);

			parseResult(new Callable<ResultCode>() {
				public ResultCode call() throws Exception {
					return iTair.put(iNamespace,
							simplify(aKey), aValue, 0, iExpiration);
				}
			}, aKey);

		}

		/**
		 * Adds incrValue with default 0 and returns the new count; any exception or failed result
		 * returns 0 whatever the ignore-failures flag says.
		 */
		public int incr(final K aKey, final int incrValue) {
			Preconditions.checkNotNull(aKey);
			Result<Integer> result = suppressException(new Callable<Result<Integer>>() {
				public Result<Integer> call() throws Exception {
					return iTair.incr(iNamespace,
							simplify(aKey), incrValue, 0, iExpiration);
				}
			});

			if (result == null || !result.isSuccess()) {
				return 0;
			} else {
				return result.getValue();
			}

		}

		/**
		 * Like the two-argument incr, but the default is passed to tair and is also returned when
		 * the call fails or throws, e.g. default 5 on failure returns 5.
		 */
		public int incr(final K aKey, final int incrValue, final int defaultValue) {
			Preconditions.checkNotNull(aKey);
			Result<Integer> result = suppressException(new Callable<Result<Integer>>() {
				public Result<Integer> call() throws Exception {
					return iTair.incr(iNamespace,
							simplify(aKey), incrValue, defaultValue, iExpiration);
				}
			});

			if (result == null || !result.isSuccess()) {
				return defaultValue;
			} else {
				return result.getValue();
			}

		}

		/**
		 * Returns a new handle and leaves this one's expiration as it is, so one namespace can be
		 * used with different expirations.
		 */
		public Cache<K, V> withExpiration(final int aExpiration) {

			return new BasicCache<K, V>(iTair, iNamespace, aExpiration, iIgnoreFailures);

		}

		/**
		 * New handle with failures ignored; namespace and expiration are kept.
		 */
		public Cache<K, V> ignoreFailures() {

			return new BasicCache<K, V>(iTair, iNamespace, iExpiration, true);

		}

		public void batch(final Runnable aBatchProcedure) {

			// 暂时就没有batch
			aBatchProcedure.run();

		}

		/**
		 * Uses KDefaultCollectionCacheLimit as the maximum size.
		 */
		protected BasicCache(final DefaultTairManager aTair,
				final int aNamespace, final int aExpiration,
				final boolean anIgnoreFailures) {
			super(aTair, aNamespace, aExpiration, anIgnoreFailures);
			iMaxSize = KDefaultCollectionCacheLimit;

		}

		protected BasicCache(final DefaultTairManager aTair,
				final int aNamespace, final int aExpiration,
				final boolean anIgnoreFailures, final int aMaxSize) {
			super(aTair, aNamespace, aExpiration, anIgnoreFailures);
			iMaxSize = aMaxSize;
		}
		public int incrementAndGet(final String aKey) {
			return incrementAndGet(aKey, 1);
		}

		/**
		 * Counter increment with default 0. On CANNT_OVERRIDE the key is rebuilt by fix and incr
		 * is retried once; the retry's result, success or not, goes to parseResult, which yields
		 * the count, 0 or an exception.
		 */
		public int incrementAndGet(final String aKey, final int aDelta) {
			Preconditions.checkNotNull(aKey);
			return parseResult(0, new Callable<Result<Integer>>() {
				public Result<Integer> call() throws Exception {
					Result<Integer> result = iTair.incr(
							iNamespace, simplify(aKey), aDelta,
							0, iExpiration);
					if (result.getRc().equals(ResultCode.CANNT_OVERRIDE)) {
						fix(aKey, aDelta);
						result = iTair.incr(iNamespace, simplify(aKey),
								aDelta, 0, iExpiration);
					}
					return result;
				}
			});
		}
		
		public int decrementAndGet(final String aKey) {
			return decrementAndGet(aKey, 1);
		}

		/**
		 * Mirrors incrementAndGet using decr, with the same single fix-and-retry path on
		 * CANNT_OVERRIDE.
		 */
		public int decrementAndGet(final String aKey, final int aDelta) {
			Preconditions.checkNotNull(aKey);
			return parseResult(0, new Callable<Result<Integer>>() {
				public Result<Integer> call() throws Exception {
					Result<Integer> result = iTair.decr(
							iNamespace, simplify(aKey), aDelta,
							0, iExpiration);
					if (result.getRc().equals(ResultCode.CANNT_OVERRIDE)) {
						fix(aKey, aDelta);
						result = iTair.decr(iNamespace, simplify(aKey),
								aDelta, 0, iExpiration);
					}
					return result;
				}
			});
		}
		
		/**
		 * Rebuilds a counter by reading its value, deleting the key and writing the value back
		 * through putAutomic, which is retried once if it throws a RuntimeException; a second
		 * failure reaches the caller.
		 */
		private void fix(final String aKey, final int aDelta) {
			iLogger.warn("Fix corrupt cache (" + ResultCode.CANNT_OVERRIDE.getCode() + 
							"): [" + iNamespace + "] " + aKey);
			// The read has to come before the delete, because the value restored afterwards is the
			// one read here.
			Cache.CacheEntity<String, Integer> c = this.getAutomic(aKey);
			Integer value = c.value();
			this.delete((K) aKey);
			try {
				this.putAutomic(aKey, value);
			} catch (RuntimeException e) {
				this.putAutomic(aKey, value);
			}
		}

		// reads a counter entry, used by fix/putAutomic for incrementAndGet/decrementAndGet
		private Cache.CacheEntity<String, Integer> getAutomic(final String aKey) {
			// Same outdated handling as get, but typed to String keys and Integer values for the
			// counter helpers.
			Preconditions.checkNotNull(aKey);
			Result<DataEntry> result = suppressException(new Callable<Result<DataEntry>>() {
				public Result<DataEntry> call() throws Exception {
					Result<DataEntry> r = iTair.get(iNamespace,
							simplify(aKey));
					DataEntry entry;
					if (r.isSuccess()
							&& ((entry = r.getValue()) != null)
							&& CacheOutdate.isOutdated(iNamespace, entry)) {
						// 已过期，清空值
						entry.setValue(null);
					}
					return r;
				}
			});

			if (result == null) {
				return new UnavailableCacheEntity<String, Integer>(aKey);
			} else {
				return AbstractCacheEntity.fromTairResult(aKey, result);
			}
		}
		
		/**
		 * Sets a counter to aValue using only incr and decr. If no entry is readable, incr by 0
		 * with aValue as the default creates it; otherwise the difference is applied, e.g. stored
		 * 7 and target 10 increments by 3, stored 7 and target 4 decrements by 3, and equal values
		 * do nothing.
		 */
		private void putAutomic(final String aKey, final Integer aValue) {
			Preconditions.checkNotNull(aKey);
			Cache.CacheEntity<String, Integer> before = this.getAutomic(aKey);
			if (!before.isAvailable()) {
				parseResult(0, new Callable<Result<Integer>>() {
					public Result<Integer> call() throws Exception {
						return iTair.incr(
								iNamespace, simplify(aKey), 0, aValue,
								iExpiration);
					}
				});
			} else {
				int delta = aValue - before.value();
				if (delta > 0) {
					this.incrementAndGet(aKey, delta);
				} else if (delta < 0) {
					this.decrementAndGet(aKey, -delta);
				}
			}

		}

		private void doAdd(final K aKey, final Collection<V> aValues,
				final int aMaxSize) {
			if (aValues instanceof List) {
				this.doAdd(aKey, (List<V>) aValues, aMaxSize);
			} else {
				this.doAdd(aKey, Lists.newArrayList(aValues), aMaxSize);
			}
		}

	} // BasicCache
	


}

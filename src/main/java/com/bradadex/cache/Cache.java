package com.bradadex.cache;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * 缓存接口
 */
@ParametersAreNonnullByDefault
public interface Cache<K extends Serializable, V extends Serializable> {

	/**
	 * 添加缓存实体
	 * @param key
	 * @param value
	 */
	void put(K key, V value);

	/**
	 * 获取缓存实体
	 * @param key
	 */
	CacheEntity<K, V> get(K key);
	

	/**
	 *获取缓存集合 
	 * @param keys
	 */
	CacheEntities<K, V> get(Collection<K> keys);

	/**
	 *删除缓存 
	 * @param key
	 */
	void delete(K key);

	/**
	 * 缓存int类型自增。
	 * 
	 * 多线程环境dirtyread允许自增发起的操作，多次请求返回值可能一样。
	 * 
	 * @param key 缓存KEY
	 * @param step 自增步伐
	 * @param defvalue 未命中时缺省值
	 * 
	 * @return 自增返回的结果
	 */
	int incr(K key, int step, int defvalue);
	
	/**
	 * 缓存int类型自增。缓存key未命中时采用0作为自增的缺省值。
	 * 
	 * 多线程环境dirtyread允许自增发起的操作，多次请求返回值可能一样。
	 * 
	 * @param key 缓存KEY
	 * @param step 自增步伐
	 * 
	 * @return 自增返回的结果
	 */
	int incr(K key, int step);

	/**
	 * 设置缓存默认的过期时间。
	 * 
	 * 操作会创建缓存的视图对象，但是数据访问还是使用同一连接。
	 * 
	 * @param expiration 过期时间（秒）
	 * 
	 * @return 缓存的视图对象
	 */
	<_K extends K, _V extends V> Cache<_K, _V> withExpiration(int expiration);

	/**
	 * 缓存的抑制异常状态
	 * 
	 * 操作会创建缓存的视图对象，但是数据访问还是使用同一连接。
	 * 
	 * @return 缓存的视图对象
	 */
	<_K extends K, _V extends V> Cache<_K, _V> ignoreFailures();

	/**
	 * 缓存批操作。
	 * 
	 * 在任务期间所有的缓存操作，将会缓存到操作完成调用flush方法后一同执行，
	 * 可减少和缓存服务器的通信次数。
	 * 
	 * @param task
	 */
	void batch(Runnable task);

	/**
	 * 缓存计数操作，value增幅为1.
	 * 
	 * 多线程环境可能存在value值异常现象。
	 * 
	 * @param key 键 
	 * 
	 * @return 计数的结果
	 */
	int incrementAndGet(String key);
	
	/**
	 * 缓存计数操作。
	 * 
	 * 多线程环境可能存在value值异常现象。
	 * 
	 * @param key 键 
	 * @param delta 计数步伐
	 * 
	 * @return 计数的结果
	 */
	int incrementAndGet(String key, int delta);

	/**
	 * 缓存计数操作，value减幅为1.
	 * 
	 * 多线程环境可能存在value值异常现象。
	 * 
	 * @param key 键 
	 * 
	 * @return 计数的结果
	 */
	int decrementAndGet(String key);
	
	/**
	 * 缓存计数操作。
	 * 
	 * 多线程环境可能存在value值异常现象。
	 * 
	 * @param key 键 
	 * @param delta 计数步伐
	 * 
	 * @return 计数的结果
	 */
	int decrementAndGet(String key, int delta);
		

	/**
	 *  缓存异常抛出的异常
	 *
	 */
	@SuppressWarnings("javastyle:emptylineseparator")
	class CacheException extends RuntimeException {
		/**
		 * Set once in the constructor and never changed.
		 */
		private final int iCode;
		private static final long serialVersionUID = 1L;
	
		/**
		 * Constructor
		 * 
		 * @param aCode code of the exception
		 * @param aMessage message of the exception
		 */
		public CacheException(final int aCode, final String aMessage) {
			super(aMessage);
			iCode = aCode;
		}
	
		/**
		 * Getter of the code.
		 * 
		 * @return int , code of the exception
		 */
		public int getCode() {
			return iCode;
		}
	
		@Override
		public String toString() {
			// Appends the code, e.g. code 3 with message "timeout" ends in "timeout (3)".
			return super.toString() + " (" + iCode + ")";
		}
	}

	/**
	 * 缓存实体对象
	 * 
	 * 统一增加错误处理<br/>
	 * 
	 *
	 */
	interface CacheEntity<K extends Serializable, V> extends Map.Entry<K, V> {
		/**
		 * key() must never be null; value() may be null.
		 */
		@Nonnull
		K key();

		@CheckForNull
		V value();

		/**
		 * When false, ifUnavailable fills the value from the loader and returns an immutable
		 * entity.
		 */
		boolean isAvailable();

    	/**
		 * 增加了错误处理的逻辑。
		 * 
		 * @param loader 加载缓存对象
		 * @return immutable entity
		 */
		@Nonnull
		CacheEntity<K, V> ifUnavailable(@Nonnull Function<K, V> loader);
	}

	/**
	 * 缓存队列对象
	 * 
	 * 统一增加错误处理<br/>
	 * <Map<key，value>
	 *
	 */
	interface CacheEntities<K extends Serializable, V> extends Map<K, V> {
		/**
		 * isFullyAvailable() says whether every requested key was served; ifAnyUnavailable passes
		 * the rest to the loader and returns an immutable map.
		 */
		Collection<K> keys();

		@Override
		Collection<V> values();

		boolean isFullyAvailable();

		@Override
		Set<K> keySet();

		/**
		 * 增加了错误处理的逻辑。
		 * 
		 * @param loader 加载缓存对象
		 * @return immutable map with unavailable entries loaded from the cache.
		 */
		CacheEntities<K, V> ifAnyUnavailable(Function<Collection<K>, Map<K, V>> loader);
	}
}

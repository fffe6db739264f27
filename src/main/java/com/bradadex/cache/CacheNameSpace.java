/*
 * Maps each constant to a numeric tair namespace id read from SystemConfig when the enum loads; a
 * missing, empty or non-numeric setting throws and fails enum initialization.
 */
package com.bradadex.cache;

import com.google.common.base.Strings;
import com.hxcore.config.SystemConfig;

/**
 * 缓存所需命名空间
 * 
 */
public enum CacheNameSpace {

	Common("tns.common"), Msg("tns.msg");

	private final int iNamespaceId;

	public int id() {
		return iNamespaceId;
	}

	CacheNameSpace(final String aKey) {

		String value = SystemConfig.getString(aKey);
		if (Strings.isNullOrEmpty(value)) {
			throw new RuntimeException(
					"Unconfigurated cache name space: " + aKey);
		}
		iNamespaceId = Integer.valueOf(value);
	}

}

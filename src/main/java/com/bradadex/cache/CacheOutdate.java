/*
 * Decides whether a cached Tair entry is stale by comparing its modification time against a cutoff
 * configured per namespace. Each isOutdated overload first calls date to fetch the cutoff and then
 * reads the entry's private "mdate" value through one shared reflective Field, which the static
 * block prepares once. A missing, empty or unparsable setting yields 0, and 0 turns the check off
 * so every entry counts as fresh.
 */
package com.bradadex.cache;

import com.google.common.base.Strings;
import com.hxcore.config.SystemConfig;
import com.taobao.tair.DataEntry;
import com.taobao.tair.extend.DataEntryList;
import com.taobao.tair.extend.DataEntrySimple;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于控制指定缓存中的内容是否已过期
 * 目前只比较DataEntry的修改时间与配置的过期时间
 */
class CacheOutdate {

    /**
     * Resolved once at class load and made accessible, so every check reuses it without looking
     * the field up again.
     */
    private static Field iDateField;

    static {
        try {
            iDateField = DataEntry.class.getDeclaredField("mdate");
            iDateField.setAccessible(true);
        } catch (Exception e) {
            // Wrapping in Error makes class initialization fail outright instead of leaving the
            // field null for later calls.
            throw new Error(e);
        }
    }

    private static Logger iLog = LoggerFactory.getLogger(CacheOutdate.class);

    static int date(final int aNamespace) {
        String value = SystemConfig.getString("cache.outdate." + aNamespace);
        if (Strings.isNullOrEmpty(value)) {
            return 0;
        } else {
            try {
                // The configured number is divided by 1000 and narrowed to int, e.g.
                // "1700000000000" becomes 1700000000.
                return (int) (Long.parseLong(value) / 1000);
            } catch (NumberFormatException e) {
                iLog.error("Invalid configurated out-date for namespace " + aNamespace + ": " + value);
                return 0;
            }
        }
    }

    static boolean isOutdated(final int aNamespace, final DataEntry aEntry) {
        int outdate = date(aNamespace);
        if (outdate == 0) {
            return false;
        }

        try {
            // Strictly less than, so an entry whose time equals the cutoff is still fresh; any
            // exception during the read is logged and treated as not outdated.
            return (Integer) iDateField.get(aEntry) < outdate;
        } catch (Exception e) {
            iLog.error("Unexpected exception in outdating check.", e);
            return false;
        }
    }

    static boolean isOutdated(final int aNamespace, final DataEntrySimple aEntry) {
        int outdate = date(aNamespace);
        if (outdate == 0) {
            return false;
        }

        try {
            return (Integer) iDateField.get(aEntry) < outdate;
        } catch (Exception e) {
            iLog.error("Unexpected exception in outdating check.", e);
            return false;
        }
    }

    static boolean isOutdated(final int aNamespace, final DataEntryList aEntry) {
        int outdate = date(aNamespace);
        if (outdate == 0) {
            return false;
        }

        try {
            return (Integer) iDateField.get(aEntry) < outdate;
        } catch (Exception e) {
            iLog.error("Unexpected exception in outdating check.", e);
            return false;
        }
    }

}

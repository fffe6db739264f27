/*
 * Date helpers. date2Str creates a new SimpleDateFormat on each call, since that class is not
 * thread-safe. getTodayRemainSeconds counts whole seconds from now to the next local midnight; for
 * example, 23:59:30 gives 30.
 */
package com.hxcore.utils;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class DateUtil {

	public static String date2Str(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 当天剩余秒数
	 */
	public static Long getTodayRemainSeconds() {
		LocalDateTime now = LocalDateTime.now();
		return Duration.between(now, LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
	}
}

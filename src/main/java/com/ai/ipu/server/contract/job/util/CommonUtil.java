/*
 * Static helpers for the alarm runs. It computes a rounded percentage, formats millisecond
 * timestamps, and finds the latest cron fire time at or before now by widening a backward search.
 */
package com.ai.ipu.server.contract.job.util;

import com.ai.ipu.server.contract.job.constants.AlarmJobConstant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.quartz.CronExpression;

/**
 * <p>Title: CommonUtil</p>
 * <p>Description: 告警任务的公共计算方法</p>
 */
public class CommonUtil {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/**
	 * 向前查找上次触发时间的最大跨度：10年
	 */
	private static final long MAX_LOOK_BACK = 10L * 366 * 24 * 3600 * 1000;

	/**
	 * 计算百分比：count / total x 100，保留 COMPARE_PRECISION 位小数，HALF_UP。
	 *
	 * @param count 次数（分子）
	 * @param total 总数（分母），为0时返回0
	 * @param capAtHundred 为 true 时结果最大为100：一次启动最多崩溃一次，故崩溃率传 true；
	 *                     一次启动可卡顿多次，故卡顿率传 false，可超过100
	 */
	public static BigDecimal getPercentage(int count, int total, boolean capAtHundred) {
		// A zero total returns zero at the same scale instead of dividing by zero.
		if (total == 0) {
			return BigDecimal.ZERO.setScale(AlarmJobConstant.COMPARE_PRECISION);
		}
		// Example: count 30 over total 20 gives 150. The crash run caps this at 100, as the tests'
		// 150.00 and 100.00 show.
		BigDecimal percentage = BigDecimal.valueOf(count).multiply(HUNDRED)
				.divide(BigDecimal.valueOf(total), AlarmJobConstant.COMPARE_PRECISION, RoundingMode.HALF_UP);
		if (capAtHundred && percentage.compareTo(HUNDRED) > 0) {
			return HUNDRED.setScale(AlarmJobConstant.COMPARE_PRECISION);
		}
		return percentage;
	}

	/**
	 * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String transLongToDateTimeString(Long timestamp) {
		// A new formatter is built on each call. It uses the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
	}

	/**
	 * 计算 cron 表达式在当前时间（含）之前最近一次的触发时间，单位毫秒
	 */
	public static long getCronLastTriggerTime(String cron) throws ParseException {
		CronExpression cronExpression = new CronExpression(cron);
		Date now = new Date();
		// 逐步加倍向前查找的跨度，直到区间 (now - span, now] 内有触发时间
		for (long span = 60000L; span <= MAX_LOOK_BACK; span *= 2) {
			Date last = null;
			Date next = cronExpression.getNextValidTimeAfter(new Date(now.getTime() - span));
			// getNextValidTimeAfter is strictly after its argument, while this test admits a fire
			// time equal to now.
			while (next != null && !next.after(now)) {
				last = next;
				next = cronExpression.getNextValidTimeAfter(next);
			}
			if (last != null) {
				return last.getTime();
			}
		}
		// Reached when no fire time falls in the last ten years, for example a cron for a past
		// year.
		throw new IllegalArgumentException("cron has no trigger time before now: " + cron);
	}

}

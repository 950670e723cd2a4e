/*
 * Contract for the crash-rate alarm run, which the application schedules.
 */
package com.ai.ipu.server.contract.job.service;

/**
 * 次数崩溃率告警
 */
public interface AlarmCrashTimeRateService {

	void executeAlarmCrashTimeRate();

}

/*
 * Contract for the ANR-rate alarm run, which the application schedules.
 */
package com.ai.ipu.server.contract.job.service;

/**
 * 次数卡顿率告警
 */
public interface AlarmAnrTimeRateService {

	void executeAlarmAnrTimeRate();

}

/*
 * Declares the shared operations the alarm jobs call, covering app and version lookup, rule-type
 * lookup by job name, index refresh and counting, receiver lookup, message sending, alarm logging,
 * send-count updates and job trigger times. In the shown job, a run starts with getAlarmRuleType,
 * calls refreshSearch on each index before counting, and takes getLastTriggerTimeByJobName as the
 * start of its query window.
 */
package com.ai.ipu.server.contract.job.service;

import com.ai.ipu.server.contract.job.model.AlarmRuleInstRela;
import com.ai.ipu.server.contract.job.model.IpuAlarmLog;
import com.ai.ipu.server.contract.job.model.IpuAlarmRuleRela;
import com.ai.ipu.server.contract.job.model.IpuAlarmRuleTypeInfo;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.UserInfo;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface CommonService {

	IpuAppInfo getIpuAppInfoById(Long appRecId);

	Long getIpuAppVersionId(Long appRecId, String versionName);

	String getIpuAppVersionName(Long appRecId, Long appVersionId);


	IpuAlarmRuleTypeInfo getAlarmRuleType(String jobName);

	void refreshSearch(String esIndex);

	int getTotalTimeByEs(String esIndex, Map<String, String> data);

	/**
	 * The caller reads the integer keys "distinctCount" and "allCount" from the result and treats
	 * null as no result.
	 */
	JSONObject getDistinctTimeByEs(String esIndex, Map<String, String> data, String distinctField);

	List<UserInfo> getReceiveUserInfoList(String receiveUserIds);

	/**
	 * One responseList is passed for every recipient of an instance, then serialized by the caller
	 * as the push response content.
	 */
	boolean executeSendMessage(String phoneNumber, String templateId, Map<String, String> infoMap,
			List<Map<String, Object>> responseList);

	IpuAlarmLog insertIpuAlarmLog(IpuAlarmRuleTypeInfo typeInfo, AlarmRuleInstRela instRela, int pushSuccCount,
			String pushRespContent, int sendCount);

	IpuAlarmRuleRela updateSendCountForAlarmRuleRela(Long relaId, int sendCount);

	long getCronTriggerTimeDistance1(String jobName);

	String getJobCronString(String name);

	/**
	 * The caller passes the current time and uses the returned value as the start of the counting
	 * window.
	 */
	long getLastTriggerTimeByJobName(String name, long currentTimeMillis);

}

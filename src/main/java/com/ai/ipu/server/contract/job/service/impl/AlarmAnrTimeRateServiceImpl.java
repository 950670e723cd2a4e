/*
 * Runs the launch-based ANR rate alarm. It loads the rule type for its configured job name,
 * refreshes the launch and ANR indexes, and counts over a window from the job's last trigger time
 * up to now. For each rule instance of that type that has a threshold and an app with status 1, it
 * counts launches and ANRs for the instance's app version and compares the rate with the
 * threshold. Instances at or above the threshold are collected, and instances below it have their
 * stored send count reset. sendMessage then notifies each collected instance's receivers within
 * the send limit, writes an alarm log and stores the new count.
 */
package com.ai.ipu.server.contract.job.service.impl;

import com.ai.ipu.server.contract.job.constants.AlarmJobConstant;
import com.ai.ipu.server.contract.job.mapper.CustomAlarmMapper;
import com.ai.ipu.server.contract.job.model.AlarmRuleInstRela;
import com.ai.ipu.server.contract.job.model.IpuAlarmRuleTypeInfo;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.UserInfo;
import com.ai.ipu.server.contract.job.service.AlarmAnrTimeRateService;
import com.ai.ipu.server.contract.job.service.CommonService;
import com.ai.ipu.server.contract.job.util.CommonUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 
 * <p>Title: AlarmAnrTimeRateServiceImpl</p>
 * <p>Description: 次数卡顿率告警</p>
 *
 */
@Service
public class AlarmAnrTimeRateServiceImpl implements AlarmAnrTimeRateService {

	private Logger log = LoggerFactory.getLogger(AlarmAnrTimeRateServiceImpl.class);

	@Autowired
	private CommonService commonService;

	@Autowired
	private CustomAlarmMapper customAlarmMapper;

	/**
	 * The index names and the job name come from configuration and fall back to the defaults after
	 * the colon.
	 */
	@Value("${elastic.index.app.start:t_psie_ipu_app_start}")
	private String appStartDataEsIndex;

	@Value("${elastic.index.app.anr:t_psie_ipu_app_anr}")
	private String appAnrDataEsIndex;
	
	@Value("${app.job.name.anrtimerate:alarmAnrTimeRateTask}")
	private String anrTimeRateName;
	
	@Override
	@Transactional
	public void executeAlarmAnrTimeRate() {
		// 获取告警规则类型信息
		IpuAlarmRuleTypeInfo typeInfo = commonService.getAlarmRuleType(anrTimeRateName);
		// Without a rule type for this job name the run ends before any refresh, count or message.
		if (typeInfo == null) {
			log.error("次数卡顿率没有对应的告警规则类型：crontab_bean_id = " + anrTimeRateName);
			return;
		}

		// 更新查询到的最新数据
		commonService.refreshSearch(appStartDataEsIndex);
		// Both indexes are refreshed before any count in this run is taken.
		commonService.refreshSearch(appAnrDataEsIndex);

		// 规则任务触发时间（区间结束时间）
		long currentTime = System.currentTimeMillis();
		// 上次任务触发时间（区间开始时间）
		long startTimestamp = commonService.getLastTriggerTimeByJobName(anrTimeRateName, currentTime);
		// Every instance that reaches its threshold in this run is stamped with this same window.
		log.debug("次数卡顿率查询区间：[ " + startTimestamp + " , " + currentTime + " ]");
		
		// 判断是否达到预警值，获取需要预警的列表
		List<AlarmRuleInstRela> instRelaList = getAlarmRuleInstRelaList(typeInfo, startTimestamp, currentTime);
		log.info("AlarmAnrTimeRate inst ======== " + instRelaList.size());
		// 发送短信
		sendMessage(typeInfo, instRelaList);
	}

	private List<AlarmRuleInstRela> getAlarmRuleInstRelaList(IpuAlarmRuleTypeInfo typeInfo, long startTimestamp, long endTimestamp) {
		// 获取当前规则下的规则实例列表
		List<AlarmRuleInstRela> allInstRelaList = customAlarmMapper.queryAlarmRuleInstRelaByTypeId(typeInfo.getRuleTypeId());
		// A null list, an empty list or a null first element all end the check with no instances
		// to alarm.
		if (CollectionUtils.isEmpty(allInstRelaList) || allInstRelaList.get(0) == null) {
			return new ArrayList<AlarmRuleInstRela>();
		}
		
		// 应用Map
		Map<Long, IpuAppInfo> appInfoMap = new HashMap<>();
		// 符合预警值的规则实例集合
		List<AlarmRuleInstRela> resultInstRelaList = new ArrayList<>();
		for (AlarmRuleInstRela instRela : allInstRelaList) {
			// 次数卡顿率未设置预警值，不进行预警判断
			if (StringUtils.isEmpty(instRela.getParameters())) {
				log.debug("次数卡顿率未设置预警值：" + JSON.toJSONString(instRela));
				continue;
			}
			// 获取应用信息
			IpuAppInfo appinfo = null;
			// Lookups are cached per appRecId for this run, and a null result is cached too, so an
			// unknown app is queried only once.
			if (appInfoMap.containsKey(instRela.getAppRecId())) {
				appinfo = appInfoMap.get(instRela.getAppRecId());
			} else {
				appinfo = commonService.getIpuAppInfoById(instRela.getAppRecId());
				appInfoMap.put(instRela.getAppRecId(), appinfo);
			}
			// 应用不存在，则不进行预警判断
			if (appinfo == null || 
					appinfo.getStatus() == 0 || 
					StringUtils.isEmpty(appinfo.getAppId())) {
				log.error("应用不存在：" + JSON.toJSONString(instRela));
				continue;
			}
			// 应用已暂停，则不进行预警判断
			if (appinfo.getStatus() != 1) {
				log.info("应用已暂停使用：" + JSON.toJSONString(instRela));
				continue;
			}
			
			// 判断是否达到预警值
			descHandleDataList(typeInfo, instRela, appinfo, startTimestamp, endTimestamp, resultInstRelaList);

		}
		return resultInstRelaList;
	}
	
	private void descHandleDataList(IpuAlarmRuleTypeInfo typeInfo, AlarmRuleInstRela instRela, IpuAppInfo appinfo, long startTimestamp, long endTimestamp, List<AlarmRuleInstRela> resultInstRelaList) {
		// 获取版本信息
		String versionName = commonService.getIpuAppVersionName(instRela.getAppRecId(), instRela.getAppVersionId());
		// Without a version name the instance is skipped and its send count is left unchanged.
		if (StringUtils.isEmpty(versionName)) {
			log.debug("版本信息不存在：" + JSON.toJSONString(instRela));
			return;
		}
		
		// 查询次数卡顿率
		Map<String, Object> queryEntityMap = new HashMap<>();
		queryEntityMap.put("appId", appinfo.getAppId());
		queryEntityMap.put("appVersion", versionName);
		
		// The same query map is used for both indexes. It holds the app and version as entity
		// JSON, the window bounds as millisecond strings, and storeTime as the time field.
		Map<String, String> data = new HashMap<>(6);
		data.put("entity", JSONObject.toJSONString(queryEntityMap));
		data.put("startTime", String.valueOf(startTimestamp));
		data.put("endTime", String.valueOf(endTimestamp));
		data.put("timeFieldName", "storeTime");
		
		// 获取启动次数
		int startTime = commonService.getTotalTimeByEs(appStartDataEsIndex, data);
		// 获取ANR次数
		int anrTime = 0;
		// With no launch records, distinct startId values in the ANR index stand in for launches.
		// For example, 3 ANR records over 2 startIds give startTime 2 and anrTime 3. If the
		// distinct query returns null, launches stay 0.
		if (startTime == 0) {
			JSONObject distinctResult = commonService.getDistinctTimeByEs(appAnrDataEsIndex, data, "startId");
			if (distinctResult != null) {
				startTime = distinctResult.getIntValue("distinctCount");
				anrTime = distinctResult.getIntValue("allCount");
			} else {
				anrTime = commonService.getTotalTimeByEs(appAnrDataEsIndex, data);
			}
		} else {
			// 获取ANR次数
			anrTime = commonService.getTotalTimeByEs(appAnrDataEsIndex, data);
		}
		
		// 计算次数卡顿率
		BigDecimal anrRate = CommonUtil.getPercentage(anrTime, startTime, false);
		// The threshold is rounded to 2 decimals half-up, so "5.125" becomes 5.13. A non-numeric
		// value throws here, and nothing in this class catches it.
		BigDecimal parameters = new BigDecimal(instRela.getParameters()).setScale(AlarmJobConstant.COMPARE_PRECISION, RoundingMode.HALF_UP);
		// 当前应用次数卡顿率是否达到预警值
		if (anrRate.compareTo(parameters) >= 0) {
			log.debug("达到次数卡顿率预警值：" + anrRate.toString());
			instRela.setAlarmValue(anrRate.toString());
			instRela.setAlarmAppName(appinfo.getAppName());
			instRela.setAlarmBeginTimestamp(startTimestamp);
			instRela.setAlarmEndTimestamp(endTimestamp);
			// The mapper's instance object is filled with the alarm details and reused as the
			// result.
			resultInstRelaList.add(instRela);
		} else {
			// The stored count is zeroed only when it is above 0, so the next alarm for this
			// instance counts as a first send.
			log.debug("未达到次数卡顿率预警值：" + anrRate.toString());
			// 未达到预警值时，若已有发送次数则清零
			if (instRela.getSendCount() != null && instRela.getSendCount() > 0) {
				// 将发送次数值0更新到表中
				commonService.updateSendCountForAlarmRuleRela(instRela.getRelaId(), 0);
			}
		}
	}

	/**
	 * Each instance is handled in its own try block, so a failure on one instance does not stop
	 * the others.
	 */
	@Transactional
	public void sendMessage(IpuAlarmRuleTypeInfo typeInfo, List<AlarmRuleInstRela> instRelaList) {
		// 发送预警消息
		for (AlarmRuleInstRela instRela : instRelaList) {
			try {
				// 判断发送消息次数是否达到上限
				int newSendCount = judgeSendMessageCount(typeInfo, instRela);
				log.debug("次数卡顿率判断是否发送短信:" + newSendCount);
				// A negative value means the limit is reached. The log records zero pushes and the
				// unchanged count, and the stored count is not updated.
				if (newSendCount < 0) {
					// 添加告警日志
					commonService.insertIpuAlarmLog(typeInfo, instRela, 0, "{\"msg\": \"达到最大发送次数，,不发送短信\"}", instRela.getSendCount());
					continue;
				}
				// 查询接收用户信息
				List<UserInfo> userInfoList = commonService.getReceiveUserInfoList(instRela.getReceiveUserIds());
				// 执行推送
				int pushSuccCount = 0;
				// This list collects the send responses of all recipients and is stored in the
				// alarm log.
				List<Map<String, Object>> responseList = new ArrayList<>();
				for (UserInfo userInfo : userInfoList) {
					String phoneNumber = userInfo.getUserMobile();
					String templateId = typeInfo.getPushTemplateId();

					// 参数map
					Map<String, String> infoMap = new HashMap<>();
					infoMap.put("text_userName", userInfo.getUserName());
					infoMap.put("text_appName", instRela.getAlarmAppName());
					infoMap.put("date_beginTime", CommonUtil.transLongToDateTimeString(instRela.getAlarmBeginTimestamp()));
					infoMap.put("date_endTime", CommonUtil.transLongToDateTimeString(instRela.getAlarmEndTimestamp()));
					infoMap.put("text_expType", "次数卡顿率");
					// This field carries the configured threshold, not the measured rate.
					infoMap.put("text_percent", instRela.getParameters());
					
					// 执行发送短信
					boolean isSendSuccess = commonService.executeSendMessage(phoneNumber, templateId, infoMap, responseList);
					// 发送成功次数
					if (isSendSuccess) {
						pushSuccCount++;
					}
				}
				String pushRespContent = JSON.toJSONString(responseList);
				// 添加告警日志
				commonService.insertIpuAlarmLog(typeInfo, instRela, pushSuccCount, pushRespContent, newSendCount);
				// 更改发送消息次数
				commonService.updateSendCountForAlarmRuleRela(instRela.getRelaId(), newSendCount);
			} catch (Exception e) {
				// The log and the count update may not have run for this instance, and only the
				// exception message is kept.
				log.error("次数卡顿率短信发送失败：" + JSON.toJSONString(instRela));
				log.error(e.getMessage());
			}
		}
	}
	
	/**
	 * 判断发送消息次数是否达到上限
	 * 
	 * @param typeInfo 预警类型信息
	 * @param instRela 规则实例信息
	 * @return  -1：不发送短信；其他：发送短信，返回新的发送次数
	 */
	private int judgeSendMessageCount(IpuAlarmRuleTypeInfo typeInfo, AlarmRuleInstRela instRela) {
		// A null count is treated as 0, which leads straight to a first send returning 1.
		Integer sendCount = (instRela.getSendCount() == null ? 0 : instRela.getSendCount());
		// 首次使用、最后一次发送消息时间为空时，都视为未发送短信
		if (sendCount == 0 || instRela.getLastSendTime() == null) {
			log.debug("次数卡顿率首次发送或者中断后第一次发送");
			return 1;
		}
		// 获取最大发送次数
		Integer maxSendTimes = instRela.getMaxSendTimes() == null ? typeInfo.getDefaultMaxSendTimes() : instRela.getMaxSendTimes();
		// The instance's limit overrides the type default, and a null or non-positive limit means
		// sending is never capped.
		if (maxSendTimes == null || maxSendTimes <= 0) {
			log.debug("次数卡顿率未设置最大次数");
			return sendCount + 1;
		}
		// 判断是否达到最大次数
		if (sendCount < maxSendTimes) {
			log.debug("次数卡顿率未达到最大发送次数");
			return sendCount + 1;
		}
		
		/* 达到最大发送次数，判断是否达到发送间隔时间 */
		log.error("次数卡顿率已达到最大发送次数：instId = " + instRela.getInstId());
		// The reset time is in seconds. For example, with a limit of 3, a count of 3, a reset of
		// 600 and a last send 700 s ago, the next send time has already passed, so the method
		// returns 1 and the cycle restarts.
		Long resetTime = instRela.getResetTime() == null ? typeInfo.getDefaultResetTime() : instRela.getResetTime();
		if (resetTime == null || resetTime <= 0L) {
			log.debug("次数卡顿率未设置重新发送间隔");
			return -1;
		}
		Long lastSendTime = instRela.getLastSendTime().getTime();
		// 距离下一次可以发送短信的时间
		Long againSendTime = lastSendTime + (resetTime * 1000L);
		// 未达到再次发送时间，不发送短信，则次数不做更改
		if (againSendTime > System.currentTimeMillis()) {
			log.debug("次数卡顿率未达到再次发送的时间");
			return -1;
		}
		log.info("次数卡顿率已达到再次发送短信的时间：instId = " + instRela.getInstId());
		// 达到再次发送时间，重置次数为1
		return 1;
	}

}

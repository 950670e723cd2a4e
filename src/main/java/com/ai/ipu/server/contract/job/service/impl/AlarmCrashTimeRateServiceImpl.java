/*
 * Checks each app version's crashes-per-launch rate for an alarm rule type and sends SMS alerts to
 * the configured receivers when an instance's threshold is reached. executeAlarmCrashTimeRate
 * finds the rule type by job name, refreshes both Elasticsearch indexes and fixes one query window
 * for the run. getAlarmRuleInstRelaList filters the rule instances, counts launches and crashes,
 * and fills in alarm fields on the instances that hit their threshold. sendMessage then asks
 * judgeSendMessageCount whether each instance may send, sends, logs the result and stores the new
 * send count, which the next run reads back.
 */
package com.ai.ipu.server.contract.job.service.impl;

import com.ai.ipu.server.contract.job.constants.AlarmJobConstant;
import com.ai.ipu.server.contract.job.mapper.CustomAlarmMapper;
import com.ai.ipu.server.contract.job.model.AlarmRuleInstRela;
import com.ai.ipu.server.contract.job.model.IpuAlarmRuleTypeInfo;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.UserInfo;
import com.ai.ipu.server.contract.job.service.AlarmCrashTimeRateService;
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

@Service
public class AlarmCrashTimeRateServiceImpl implements AlarmCrashTimeRateService {

    private Logger log = LoggerFactory.getLogger(AlarmCrashTimeRateServiceImpl.class);

    @Autowired
    private CommonService commonService;
    @Autowired
    private CustomAlarmMapper customAlarmMapper;

    /**
     * The start index is counted as launches and the crash index as crashes; both are queried by
     * appId, version name and storeTime.
     */
    @Value("${elastic.index.app.start:t_psie_ipu_app_start}")
    private String appStartDataEsIndex;
    @Value("${elastic.index.app.crash:t_psie_ipu_app_crash}")
    private String appCrashDataEsIndex;

    /**
     * One name serves both as the rule type's crontab bean id and as the key for the job's last
     * trigger time.
     */
    @Value("${app.job.name.crashtimerate:alarmCrashTimeRateTask}")
    private String crashTimeRateName;

    @Override
    @Transactional
    public void executeAlarmCrashTimeRate() {
        // Without a rule type nothing is configured for this job, so the run ends before any index
        // is refreshed or queried.
        IpuAlarmRuleTypeInfo typeInfo = commonService.getAlarmRuleType(crashTimeRateName);
        if (typeInfo == null) {
            log.error("次数崩溃率没有对应的告警规则类型：crontab_bean_id = " + crashTimeRateName);
            return;
        }
        //刷新索引
        commonService.refreshSearch(appStartDataEsIndex);
        // Refreshing first makes documents indexed just before this run visible to the count
        // queries below.
        commonService.refreshSearch(appCrashDataEsIndex);

        long currentTime = System.currentTimeMillis();
        // currentTime is taken once, so every instance in this run is measured and reported over
        // the same window.
        long startTimestamp = commonService.getLastTriggerTimeByJobName(crashTimeRateName, currentTime);
        log.debug("次数崩溃率查询区间：[ " + startTimestamp + " , " + currentTime + " ]");

        //获取需要发送短信的实例数据
        List<AlarmRuleInstRela> instRelaList = getAlarmRuleInstRelaList(typeInfo, startTimestamp, currentTime);
        log.info("AlarmCrashTimeRate inst ======== " + instRelaList.size());

        //开始发送短信
        sendMessage(typeInfo, instRelaList);
    }

    /**
     * 从Elastic中获取数据，按规则实例来统计，获取符合规则的实例数据
     *
     * @param typeInfo       规则类型数据
     * @param startTimestamp 查询开始时间：毫秒时间戳
     * @param endTimestamp   查询结束时间：毫秒时间戳
     * @return 符合规则的实例数据（包括计算后的预警值）
     */
    private List<AlarmRuleInstRela> getAlarmRuleInstRelaList(
            IpuAlarmRuleTypeInfo typeInfo, long startTimestamp, long endTimestamp) {

        List<AlarmRuleInstRela> allInstRelaList = customAlarmMapper.queryAlarmRuleInstRelaByTypeId(typeInfo.getRuleTypeId());
        // An empty result, or one whose first element is null, is treated as having no instances.
        if (CollectionUtils.isEmpty(allInstRelaList) || allInstRelaList.get(0) == null) {
            return new ArrayList<>();
        }

        //缓存APP信息
        Map<Long, IpuAppInfo> appInfoMap = new HashMap<>();
        List<AlarmRuleInstRela> resultInstRelaList = new ArrayList<>();

        for (AlarmRuleInstRela instRela : allInstRelaList) {
            //判断是否设置了预警值
            if (StringUtils.isEmpty(instRela.getParameters())) {
                log.debug("次数崩溃率未设置预警值：" + JSON.toJSONString(instRela));
                continue;
            }
            //获取APP信息
            IpuAppInfo appinfo = null;
            if (appInfoMap.containsKey(instRela.getAppRecId())) {
                appinfo = appInfoMap.get(instRela.getAppRecId());
            } else {
                appinfo = commonService.getIpuAppInfoById(instRela.getAppRecId());
                appInfoMap.put(instRela.getAppRecId(), appinfo);
            }
            // Status 0 or a blank appId is logged as a missing app. Any other status except 1 is
            // skipped below as paused.
            if (appinfo == null || appinfo.getStatus() == 0 || StringUtils.isEmpty(appinfo.getAppId())) {
                log.error("应用不存在：" + JSON.toJSONString(instRela));
                continue;
            }
            // 状态不为1：应用暂停使用
            if (appinfo.getStatus() != 1) {
                log.info("应用已暂停使用：" + JSON.toJSONString(instRela));
                continue;
            }
            //获取APP版本的名称对象
            String versionName = commonService.getIpuAppVersionName(instRela.getAppRecId(), instRela.getAppVersionId());
            if (StringUtils.isEmpty(versionName)) {
                log.debug("版本信息不存在：" + JSON.toJSONString(instRela));
                continue;
            }

            //设置统计方法的查询条件
            Map<String, Object> queryEntityMap = new HashMap<>();
            queryEntityMap.put("appId", appinfo.getAppId());
            queryEntityMap.put("appVersion", versionName);

            // The query map carries the entity filter as JSON, the window bounds as millisecond
            // strings and storeTime as the field the window applies to.
            Map<String, String> data = new HashMap<>(6);
            data.put("entity", JSONObject.toJSONString(queryEntityMap));
            data.put("startTime", String.valueOf(startTimestamp));
            data.put("endTime", String.valueOf(endTimestamp));
            data.put("timeFieldName", "storeTime");

            //崩溃率 = 崩溃总次数/启动总次数
            int startTime = commonService.getTotalTimeByEs(appStartDataEsIndex, data);

            int crashTime = 0;
            // 表之间关联，根据startId去重
            if (startTime == 0) {
                JSONObject distinctResult = commonService.getDistinctTimeByEs(appCrashDataEsIndex, data, "startId");
                if (distinctResult != null) {
                    startTime = distinctResult.getIntValue("distinctCount");
                    crashTime = distinctResult.getIntValue("allCount");
                } else {
                    crashTime = commonService.getTotalTimeByEs(appCrashDataEsIndex, data);
                }
            } else {
                crashTime = commonService.getTotalTimeByEs(appCrashDataEsIndex, data);
            }

            // The rate comes from CommonUtil.getPercentage with crashes over launches, and that
            // method decides what a zero launch count yields.
            BigDecimal crashRate = CommonUtil.getPercentage(crashTime, startTime, true);

            // The threshold is rounded half-up to COMPARE_PRECISION before comparing. A rate equal
            // to the threshold counts as reached. A non-numeric parameters string throws here, out
            // of the loop.
            BigDecimal parameters = new BigDecimal(instRela.getParameters()).setScale(AlarmJobConstant.COMPARE_PRECISION, RoundingMode.HALF_UP);
            if (crashRate.compareTo(parameters) >= 0) {
                log.debug("达到次数崩溃率预警值：" + crashRate.toString());
                //赋值告警返回值
                instRela.setAlarmValue(crashRate.toString());
                //赋值应用名字
                instRela.setAlarmAppName(appinfo.getAppName());
                //开始时间
                instRela.setAlarmBeginTimestamp(startTimestamp);
                //结束时间
                instRela.setAlarmEndTimestamp(endTimestamp);
                //符合的实例
                resultInstRelaList.add(instRela);
            } else {
                log.debug("未达到次数崩溃率预警值：" + crashRate.toString());
                //如果发送次数大于0，则把发送次数设置为0
                if (instRela.getSendCount() != null && instRela.getSendCount() > 0) {
                    commonService.updateSendCountForAlarmRuleRela(instRela.getRelaId(), 0);
                }
            }
        }
        return resultInstRelaList;
    }

    /**
     * 发送短信，并保存发送日志，更新发送次数
     *
     */
    @Transactional
    public void sendMessage(IpuAlarmRuleTypeInfo typeInfo, List<AlarmRuleInstRela> instRelaList) {
        // Each instance has its own try block, so a failure is logged and the remaining instances
        // are still processed.
        for (AlarmRuleInstRela instRela : instRelaList) {
            try {
                //判断发送短信的次数（1-需要发送短信，-1-不需要,>1-此次发送短信的次数）
                int newSendCount = judgeSendMessageCount(typeInfo, instRela);
                this.log.debug("次数崩溃率判断是否发送短信:" + newSendCount);

                //-1:不需要发送短信
                if (newSendCount < 0) {
                    // 只保存日志
                    commonService.insertIpuAlarmLog(
                            typeInfo, instRela, 0,
                            "{\"msg\": \"达到最大发送次数，,不发送短信\"}",
                            instRela.getSendCount());
                    continue;
                }

                //获取接收账户列表
                List<UserInfo> userInfoList = commonService.getReceiveUserInfoList(instRela.getReceiveUserIds());
                //发送短信的成功次数
                int pushSuccCount = 0;
                //存放发送短信返回结果
                List<Map<String, Object>> responseList = new ArrayList<>();
                //发送短信
                for (UserInfo userInfo : userInfoList) {
                    //设置发送短信的参数
                    String phoneNumber = userInfo.getUserMobile();
                    String templateId = typeInfo.getPushTemplateId();
                    Map<String, String> infoMap = new HashMap<>();
                    infoMap.put("text_userName", userInfo.getUserName());
                    infoMap.put("text_appName", instRela.getAlarmAppName());
                    infoMap.put("date_beginTime", CommonUtil.transLongToDateTimeString(instRela.getAlarmBeginTimestamp()));
                    infoMap.put("date_endTime", CommonUtil.transLongToDateTimeString(instRela.getAlarmEndTimestamp()));
                    infoMap.put("text_expType", "次数崩溃率");
                    // The SMS shows the configured threshold, not the measured rate stored in
                    // alarmValue.
                    infoMap.put("text_percent", instRela.getParameters());

                    // executeSendMessage appends its response to responseList, and that list is
                    // saved as the log content after the loop.
                    boolean isSendSuccess = commonService.executeSendMessage(phoneNumber, templateId, infoMap, responseList);
                    if (isSendSuccess) {
                        pushSuccCount++;
                    }
                }

                //保存发送短信的日志
                String pushRespContent = JSON.toJSONString(responseList);
                commonService.insertIpuAlarmLog(typeInfo, instRela, pushSuccCount, pushRespContent, newSendCount);

                //更新发送次数
                commonService.updateSendCountForAlarmRuleRela(instRela.getRelaId(), newSendCount);

            } catch (Exception e) {
                this.log.error("次数崩溃率短信发送失败：" + JSON.toJSONString(instRela));
                this.log.error(e.getMessage());
            }
        }
    }

    /**
     * 判断是否需要发送短信
     *
     * @param instRela 需要发送短信的实例数据
     * @return 判断是否发送短信(1-需要发送短信，-1-不需要,>1-此次发送短信的次数)
     */
    private int judgeSendMessageCount(IpuAlarmRuleTypeInfo typeInfo, AlarmRuleInstRela instRela) {
        // Returns the count to store after this send, or -1 when no SMS may go out. For example,
        // with maxSendTimes 3, sendCount 2 gives 3. sendCount 3 gives -1 until resetTime seconds
        // have passed since the last send, and then it gives 1, which starts a new cycle.
        Integer sendCount = instRela.getSendCount() == null ? 0 : instRela.getSendCount();

        //首次发送或者中断后第一次发送
        if (sendCount == 0 || instRela.getLastSendTime() == null) {
            log.debug("次数崩溃率首次发送或者中断后第一次发送");

            return 1;
        }

        // Values on the instance override the rule type's defaults, and this applies to resetTime
        // below as well.
        Integer maxSendTimes = instRela.getMaxSendTimes() == null
                ? typeInfo.getDefaultMaxSendTimes() : instRela.getMaxSendTimes();

        //未设置最大次数
        if (maxSendTimes == null || maxSendTimes <= 0) {
            log.debug("次数崩溃率未设置最大次数");
            return sendCount + 1;
        }
        //当告警次数小于最大发送次数：需要发送
        if (sendCount < maxSendTimes) {
            log.debug("次数崩溃率未达到最大发送次数");
            return sendCount + 1;
        }

        log.error("次数崩溃率已达到最大发送次数：instId = " + instRela.getInstId());

        //未设置时间间隔
        Long resetTime = instRela.getResetTime() == null ? typeInfo.getDefaultResetTime() : instRela.getResetTime();
        // Once the maximum is reached with no positive reset interval, sending stays blocked until
        // a below-threshold run resets the count to 0.
        if (resetTime == null || resetTime <= 0) {
            log.debug("次数崩溃率未设置重新发送间隔");
            return -1;
        }

        //判断时间是否达到预定间隔时间
        Long lastSendTime = instRela.getLastSendTime().getTime();
        // resetTime is in seconds and is multiplied by 1000 to compare against millisecond
        // timestamps.
        Long againSendTime = lastSendTime + resetTime * 1000;
        if (againSendTime > System.currentTimeMillis()) {
            log.debug("次数崩溃率未达到再次发送的时间");
            return -1;
        }

        log.info("次数崩溃率已达到再次发送短信的时间：instId = " + instRela.getInstId());
        // Returning 1 instead of sendCount + 1 restarts counting, so the instance can again send
        // up to the maximum.
        return 1;
    }
}

/*
 * Gives the alarm jobs their shared lookups and side effects. It reads app and version records
 * from the database and caches version id and name pairs in static maps. Counts and index
 * refreshes go by HTTP POST to a configured management endpoint, which receives an index name and
 * a method of total, distinct or refresh. SMS goes out through a second endpoint. It also writes
 * alarm logs and send counters, and reads scheduling data from active job rows. Most failures are
 * logged and become null, zero, an empty list or a fifteen-minute default, so callers rarely see
 * an exception.
 */
package com.ai.ipu.server.contract.job.service.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.server.contract.job.constants.AlarmJobConstant;
import com.ai.ipu.server.contract.job.mapper.IpuAlarmLogMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAlarmRuleRelaMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAlarmRuleTypeInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuAppVersionInfoMapper;
import com.ai.ipu.server.contract.job.mapper.IpuJobInfoMapper;
import com.ai.ipu.server.contract.job.mapper.UserInfoMapper;
import com.ai.ipu.server.contract.job.model.AlarmRuleInstRela;
import com.ai.ipu.server.contract.job.model.IpuAlarmLog;
import com.ai.ipu.server.contract.job.model.IpuAlarmRuleRela;
import com.ai.ipu.server.contract.job.model.IpuAlarmRuleTypeInfo;
import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;
import com.ai.ipu.server.contract.job.model.IpuJobInfo;
import com.ai.ipu.server.contract.job.model.UserInfo;
import com.ai.ipu.server.contract.job.service.CommonService;
import com.ai.ipu.server.contract.job.util.CommonUtil;
import com.ai.ipu.server.contract.job.util.HttpServiceUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CommonServiceImpl implements CommonService {

    private Logger log = LoggerFactory.getLogger(CommonServiceImpl.class);
    @Autowired
    private IpuAppInfoMapper appInfoMapper;
    @Autowired
    private IpuAppVersionInfoMapper appVersionInfoMapper;
    @Autowired
    private IpuAlarmRuleTypeInfoMapper alarmRuleTypeInfoMapper;
    @Autowired
    private IpuJobInfoMapper ipuJobInfoMapper;
    @Autowired
    private UserInfoMapper userInfoMapper;
    @Autowired
    private IpuAlarmRuleRelaMapper alarmRuleRelaMapper;
    @Autowired
    private IpuAlarmLogMapper alarmLogMapper;

    /**
     * Kept as a String because it is passed straight into the request map as the distinct query's
     * searchSize. It falls back to 10000 when the property is absent.
     */
    @Value("${elastic.search.limit.count:10000}")
    private String limitCount;

    /**
     * URL of the HTTP endpoint used by refreshSearch, getTotalTimeByEs and getDistinctTimeByEs.
     * Each request tells it which operation to run through the methods entry.
     */
    @Value("${es.manage.service:Emtpy}")
    private String esManageService;
    @Value("${send.message.service:Emtpy}")
    private String sendMessageService;

    /**
     * Static, so the cache is shared by every instance and lasts for the life of the class. Keys
     * join the app id and version name with an underscore, for example app 7 and version 1.2.0
     * give "7_1.2.0". Nothing is ever removed, so a version renamed in the database still resolves
     * to the cached value.
     */
    private static Map<String, Long> appVersionIdMap = new ConcurrentHashMap<>();
    /**
     * The reverse cache of appVersionIdMap, keyed by app id and version id, for example "7_42".
     * Only successful lookups are stored, so a miss queries the database again on every call.
     */
    private static Map<String, String> appVersionNameMap = new ConcurrentHashMap<>();

    /**
     * These values go into the methods field of the request, so the endpoint must recognise
     * exactly these strings.
     */
    private final static String elasticsearchMethodsTotal = "total";
    private final static String elasticsearchMethodsDistinct = "distinct";
    private final static String elasticsearchMethodsRefresh = "refresh";

    @Override
    public IpuAppInfo getIpuAppInfoById(Long appRecId) {
        // Ids of zero or less are treated as absent and skip the database entirely.
        if (appRecId == null || appRecId <= 0) {
            return null;
        }
        return appInfoMapper.selectById(appRecId);
    }

    @Override
    public Long getIpuAppVersionId(Long appRecId, String versionName) {
        if (appRecId == null || appRecId <= 0 || StringUtils.isEmpty(versionName)) {
            return null;
        }
        String key = appRecId + "_" + versionName;
        Long appVersionId = appVersionIdMap.get(key);
        // A cached zero counts as a miss and triggers a fresh query.
        if (appVersionId != null && appVersionId != 0) {
            return appVersionId;
        }
        // Passing null for the version id makes the query filter on app id and version name only.
        IpuAppVersionInfo ipuAppVersionInfo = getIpuAppVersionInfo(appRecId, null, versionName);
        if (ipuAppVersionInfo == null) {
            return null;
        }
        appVersionIdMap.put(key, ipuAppVersionInfo.getAppVersionId());
        return ipuAppVersionInfo.getAppVersionId();
    }

    @Override
    public String getIpuAppVersionName(Long appRecId, Long appVersionId) {
        if (appRecId == null || appRecId <= 0 || appVersionId == null || appVersionId <= 0 ) {
            return null;
        }
        String key = appRecId + "_" + appVersionId;
        String appVersionName = appVersionNameMap.get(key);
        if (StringUtils.isNotEmpty(appVersionName)) {
            return appVersionName;
        }
        IpuAppVersionInfo ipuAppVersionInfo = getIpuAppVersionInfo(appRecId, appVersionId, null);
        // A record with an empty version name is not cached, so the next call queries again.
        if (ipuAppVersionInfo == null || StringUtil.isEmpty(ipuAppVersionInfo.getVersionName())) {
            return null;
        }
        appVersionNameMap.put(key, ipuAppVersionInfo.getVersionName());
        return ipuAppVersionInfo.getVersionName();
    }

    /**
     * Builds an equality query on app_rec_id, then adds each optional filter only when it is
     * given. A zero id or an empty name adds no filter. It returns the first row in whatever order
     * the database gives, and any exception is logged and turned into null. Because callers treat
     * null as "not found", a query failure looks the same as a missing row.
     */
    private IpuAppVersionInfo getIpuAppVersionInfo(Long appRecId, Long appVersionId, String versionName) {
        try {
            QueryWrapper<IpuAppVersionInfo> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("app_rec_id", appRecId);
            if (appVersionId != null && appVersionId != 0) {
                queryWrapper.eq("app_version_id", appVersionId);
            }
            if (StringUtils.isNotEmpty(versionName)) {
                queryWrapper.eq("version_name", versionName);
            }
            List<IpuAppVersionInfo> list = appVersionInfoMapper.selectList(queryWrapper);
            if (list == null || list.isEmpty() || list.get(0) == null) {
                return null;
            }
            return list.get(0);
        } catch (Exception ex) {
            log.error("getIpuAppVersionInfo query error, msg=" + ex.getMessage());
            return null;
        }
    }

    @Override
    public IpuAlarmRuleTypeInfo getAlarmRuleType(String crontabBeanId) {
        // Only the first matching rule type is used, even when several share the same bean id.
        List<IpuAlarmRuleTypeInfo> typeInfoList = alarmRuleTypeInfoMapper.queryAlarmRuleTypeByBeanId(crontabBeanId);
        return CollectionUtils.isEmpty(typeInfoList) ? null : typeInfoList.get(0);
    }

    @Override
    public void refreshSearch(String esIndex) {
        try {
            log.debug("刷新【" + esIndex + "】的数据");
            Map<String, String> data = new HashMap<>(2);
            data.put("tableName", esIndex);
            data.put("methods", elasticsearchMethodsRefresh);
            HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
        } catch (Exception e) {
            log.error("刷新【" + esIndex + "】的数据异常：" + e.getMessage());
        }
    }

    @Override
    public int getTotalTimeByEs(String esIndex,  Map<String, String> data) {
        try {
            // Writes tableName and methods into the caller's map, so the map comes back changed
            // and would overwrite any entries the caller had under those keys.
            data.put("tableName", esIndex);
            data.put("methods", elasticsearchMethodsTotal);
            String resultStr = HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
            if (StringUtils.isEmpty(resultStr)) {
                log.error("ES统计【" + esIndex + "】总次数失败");
                return 0;
            }
            log.debug("ES统计【" + esIndex + "】总次数响应：" + resultStr);
            JSONObject dataJson = JSONObject.parseObject(resultStr);
            if (dataJson == null || dataJson.get("x_RESULDATA") == null) {
                log.error("ES统计【" + esIndex + "】总次数失败");
                return 0;
            }
            // getIntValue converts the x_RESULDATA value to an int. A body with no such field, or
            // an empty body, gives 0, the same as a real count of zero.
            return dataJson.getIntValue("x_RESULDATA");
        } catch (Exception e) {
            log.error("ES统计【" + esIndex + "】总次数异常：" + e.getMessage());
        }
        return 0;
    }

    @Override
    public JSONObject getDistinctTimeByEs(String esIndex, Map<String, String> data, String distinctField) {
        try {
            data.put("tableName", esIndex);
            data.put("methods", elasticsearchMethodsDistinct);
            // searchSize caps how many distinct values the endpoint is asked to return.
            // distinctField names the field to group by.
            data.put("searchSize", limitCount);
            data.put("distinctField", distinctField);
            String resultStr = HttpServiceUtil.sendPost(esManageService, data, Charset.forName("UTF-8"));
            if (StringUtils.isEmpty(resultStr)) {
                log.error("从ES中统计【" + esIndex + "】去重数量失败");
                return null;
            }
            log.debug("从ES中统计【" + esIndex + "】去重数量响应：" + resultStr);
            JSONObject dataJson = JSONObject.parseObject(resultStr);
            if (dataJson == null || dataJson.get("x_RESULDATA") == null) {
                log.error("从ES中统计【" + esIndex + "】去重数量失败");
                return null;
            }
            // Returns the nested object under x_RESULDATA. Its layout is whatever the endpoint
            // sends. Null stands for every failure path.
            return dataJson.getJSONObject("x_RESULDATA");
        } catch (Exception e) {
            log.error("从ES中统计【" + esIndex + "】去重数量异常:" + e.getMessage());
            return null;
        }
    }

    @Override
    public List<UserInfo> getReceiveUserInfoList(String receiveUserIds) {
        if (StringUtils.isEmpty(receiveUserIds)) {
            return new ArrayList<>();
        }
        // Splitting "3,5" gives ids "3" and "5". Surrounding spaces are kept, and a trailing comma
        // adds no empty id because String.split drops trailing empty strings.
        List<String> userIdList = Arrays.asList(receiveUserIds.split(","));
        List<UserInfo> userInfoList = userInfoMapper.selectBatchIds(userIdList);
        // A list whose first element is null is treated as empty, and the caller gets a new empty
        // list rather than null.
        if (CollectionUtils.isEmpty(userInfoList) || userInfoList.get(0) == null) {
            return new ArrayList<>();
        }
        return userInfoList;
    }

    @Override
    public boolean executeSendMessage(String phoneNumber, String templateId, Map<String, String> infoMap, List<Map<String, Object>> responseList) {
        // All three inputs are checked before any request is built. A validation failure returns
        // false and adds nothing to responseList.
        if (StringUtils.isBlank(phoneNumber)) {
            log.error("手机号码为空");
            return false;
        }
        if (StringUtils.isBlank(templateId)) {
            log.error("短信模板id为空");
            return false;
        }
        if (MapUtils.isEmpty(infoMap)) {
            log.error("模版占位符内容为空");
            return false;
        }
        log.info("发送短信： phoneNumber = " + phoneNumber + "， templateId = " + templateId);
        // This same map is sent as the request body and then recorded in responseList. The
        // responseMgs entry is added after sending, so it goes back to the caller but is never
        // transmitted.
        Map<String, Object> data = new HashMap<>(3);
        data.put("phoneNumber", phoneNumber);
        data.put("templateId", templateId);
        data.put("infoMap", infoMap);
        try {
            log.debug("sendMessageService Url = " + sendMessageService);
            String resultStr = HttpServiceUtil.sendPostRequest(sendMessageService, data, Charset.forName("UTF-8"));
            log.debug("发送短信接口响应：" + resultStr);
            // fastjson returns null for an empty or null body, which falls into the "response is
            // null" branch below.
            JSONObject resultJsonObject = JSONObject.parseObject(resultStr);
            if (resultJsonObject == null) {
                data.put("responseMgs", "response is null");
                responseList.add(data);
                log.error("短信发送失败：  response is null");
                return false;
            }
            String responseMgs = resultJsonObject.getString("msg");
            data.put("responseMgs", responseMgs);
            responseList.add(data);
            String resultCode = resultJsonObject.getString("code");
            // Only the codes "0" and "0000" count as success. Any other code, including a missing
            // one, is logged as a failure and returns false. The response is still recorded in
            // responseList.
            if ("0".equals(resultCode) || "0000".equals(resultCode)) {
                log.info("短信发送成功");
                return true;
            }
            log.error("短信发送失败：" + responseMgs);
        } catch (Exception e) {
            // On an exception the entry is still recorded with a generic message, so the caller's
            // list keeps one entry per attempt that passed validation.
            data.put("responseMgs", "sendMessage failure");
            responseList.add(data);
            log.error("短信发送异常：" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    @Transactional
    public IpuAlarmLog insertIpuAlarmLog(IpuAlarmRuleTypeInfo typeInfo, AlarmRuleInstRela instRela, int pushSuccCount, String pushRespContent, int newSendCount) {
        // 插入日志库
        IpuAlarmLog alarmLog = new IpuAlarmLog();
        // Copies the instance's search range, parameters, alarm value and recipients, plus the
        // rule type's push template, so the log row keeps them as they were at alarm time.
        alarmLog.setInstId(instRela.getInstId());
        alarmLog.setRuleTypeId(typeInfo.getRuleTypeId());
        alarmLog.setSearchRange(instRela.getSearchRange());
        alarmLog.setParameters(instRela.getParameters());
        alarmLog.setAlarmTime(new Date());
        alarmLog.setAlarmValue(instRela.getAlarmValue());
        alarmLog.setReceiveUserIds(instRela.getReceiveUserIds());
        alarmLog.setPushTemplateId(typeInfo.getPushTemplateId());
        alarmLog.setPushSuccCount(pushSuccCount);
        alarmLog.setPushRespContent(pushRespContent);
        // newSendCount is stored as the replay count, the same value that
        // updateSendCountForAlarmRuleRela writes onto the rule relation.
        alarmLog.setReplayTimes(newSendCount);
        alarmLogMapper.insert(alarmLog);
        return alarmLog;
    }

    @Override
    @Transactional
    public IpuAlarmRuleRela updateSendCountForAlarmRuleRela(Long relaId, int newSendCount) {
        // A missing relation returns null without writing anything.
        IpuAlarmRuleRela alarmRuleRela = alarmRuleRelaMapper.selectById(relaId);
        if (alarmRuleRela == null) {
            return null;
        }
        // 更新短信发送次数
        alarmRuleRela.setSendCount(newSendCount);
        // Setting the count to zero, for example after a reset, leaves the previous last send time
        // unchanged.
        if (newSendCount > 0) {
            alarmRuleRela.setLastSendTime(new Date());
        }
        alarmRuleRelaMapper.updateById(alarmRuleRela);
        return alarmRuleRela;
    }

    @Override
    public long getCronTriggerTimeDistance1(String alarmJobName) {
        // 900000 milliseconds is fifteen minutes, matching the default cron period used below.
        long defaultDistance = 900000;
        QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("job_name", alarmJobName);
        queryWrapper.eq("status", 1);
        List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);
        // Only rows with status 1 are read, and only the first one is used.
        if (CollectionUtils.isEmpty(jobInfoList) || jobInfoList.get(0) == null) {
            log.error("轮询的配置不存在：" + alarmJobName);
            return defaultDistance;
        }
        JSONObject jsonObject = JSONObject.parseObject(jobInfoList.get(0).getJobParam());
        if (jsonObject == null) {
            log.error("轮询的参数为空：" + alarmJobName);
            return defaultDistance;
        }
        // getLongValue gives 0 when the key is missing or empty, so a missing distance and any
        // non-positive value both fall back to the default.
        long distance = jsonObject.getLongValue(AlarmJobConstant.JOB_INFO_PARAM_DISTANCE);
        log.debug("从数据库中获取【" + alarmJobName + "】轮询周期间隔为：" + distance);
        return distance <= 0 ? defaultDistance : distance;
    }

    @Override
    public String getJobCronString(String alarmJobName) {
        QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("job_name", alarmJobName);
        queryWrapper.eq("status", 1);
        List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);
        if (CollectionUtils.isEmpty(jobInfoList) || jobInfoList.get(0) == null || StringUtils.isEmpty(jobInfoList.get(0).getJobCron())) {
            log.error("【" + alarmJobName + "】轮询的配置不存在：使用默认15分钟");
            // Quartz syntax for every fifteen minutes starting at the top of the hour, used when
            // no active row or cron text exists.
            return "0 0/15 * * * ?";
        }
        String jobCron = jobInfoList.get(0).getJobCron();
        log.debug("从数据库中获取【" + alarmJobName + "】轮询周期为：" + jobCron);
        // Cron text that Quartz cannot parse is replaced by the same default instead of being
        // passed to the scheduler.
        if (!CronExpression.isValidExpression(jobCron)) {
            log.error("【" + alarmJobName + "】轮询周期不合法：使用默认15分钟");
            return "0 0/15 * * * ?";
        }
        return jobCron;
    }

    /**
     * Returns the time of the previous run and records currentTime as the new last run, so each
     * call moves the window forward. For example, a stored lastTime of 1000 and currentTime of
     * 2000 return 1000 and store 2000. Calling it twice in one run would make the second call
     * return that run's own time.
     */
    @Override
    public long getLastTriggerTimeByJobName(String alarmJobName, long currentTime) {
        try {
            QueryWrapper<IpuJobInfo> queryWrapper = new QueryWrapper<>();
            queryWrapper.eq("job_name", alarmJobName);
            queryWrapper.eq("status", 1);
            List<IpuJobInfo> jobInfoList = ipuJobInfoMapper.selectList(queryWrapper);
            if (CollectionUtils.isEmpty(jobInfoList) || jobInfoList.get(0) == null || StringUtils.isEmpty(jobInfoList.get(0).getJobCron())) {
                log.error("【" + alarmJobName + "】轮询的配置不存在：使用默认15分钟");
                return currentTime - 900000;
            }
            IpuJobInfo jobInfo = jobInfoList.get(0);
            if (StringUtils.isEmpty(jobInfo.getJobParam())) {
                log.debug("【" + alarmJobName + "】轮询的配置 jobParam is empty");
                // With no saved parameters, a new map holding only the last time is saved, and the
                // start of the window comes from the cron schedule instead.
                updateJobInfoForParam(jobInfo, new HashMap<>(1), currentTime);
                // 查询上一次触发的时间
                return CommonUtil.getCronLastTriggerTime(jobInfo.getJobCron());
            }
            JSONObject jobParam = JSONObject.parseObject(jobInfo.getJobParam());
            // 上次触发的时间
            Long beforeTimeLong = jobParam.getLong(AlarmJobConstant.JOB_INFO_PARAM_LASTTIME);
            // A missing or non-positive stored time also falls back to the cron's previous fire
            // time.
            long beforeTime = (beforeTimeLong != null && beforeTimeLong > 0) ? beforeTimeLong : CommonUtil.getCronLastTriggerTime(jobInfo.getJobCron());
            // 将本次触发时间写回jobInfo的配置
            updateJobInfoForParam(jobInfo, jobParam, currentTime);
            return beforeTime;
        } catch (Exception e) {
            log.error("【" + alarmJobName + "】轮询的配置异常：" + e.getMessage());
        }
        // Reached only after an exception. The window then starts fifteen minutes before
        // currentTime, and nothing is saved.
        return currentTime - 900000;
    }

    private void updateJobInfoForParam(IpuJobInfo jobInfo, Map<String, Object> jobParamMap, long currentTime) {
        // 将配置保存至数据库
        jobParamMap.put(AlarmJobConstant.JOB_INFO_PARAM_LASTTIME, currentTime);
        // Replaces the whole job_param column with the serialized map and updates the row by its
        // id.
        jobInfo.setJobParam(JSON.toJSONString(jobParamMap));
        ipuJobInfoMapper.updateById(jobInfo);
    }

}

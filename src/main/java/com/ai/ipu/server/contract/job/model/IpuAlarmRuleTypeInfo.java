/*
 * Rule type row linking a job bean id to an SMS template and to default send limits.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class IpuAlarmRuleTypeInfo {

	@TableId
	private Long ruleTypeId;
	private String crontabBeanId;
	private String pushTemplateId;
	private Integer defaultMaxSendTimes;
	private Long defaultResetTime;
}

/*
 * Holds one row of the instance-to-relation join, plus result fields that the alarm runs fill in.
 * Lombok generates the accessors.
 */
package com.ai.ipu.server.contract.job.model;

import java.util.Date;

import lombok.Data;

@Data
public class AlarmRuleInstRela {

	/**
	 * 规则实例与应用版本的关联，由 CustomAlarmMapper 联合查询得到
	 */
	private Long instId;
	private String parameters;
	private String searchRange;
	private String receiveUserIds;
	/**
	 * The tests store null here, so the cap on sends may be absent.
	 */
	private Integer maxSendTimes;
	private Long resetTime;

	private Long relaId;
	private Long appRecId;
	private Long appVersionId;
	private Integer sendCount;
	private Date lastSendTime;

	/**
	 * 告警计算结果，不对应表字段
	 */
	private String alarmValue;
	private String alarmAppName;
	private Long alarmBeginTimestamp;
	private Long alarmEndTimestamp;
}

/*
 * Row of the alarm log: one row per triggered instance, holding the computed value and the SMS
 * outcome.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

@Data
public class IpuAlarmLog {

	/**
	 * The database assigns the id when the row is inserted.
	 */
	@TableId(type = IdType.AUTO)
	private Long logId;
	private Long instId;
	private Long ruleTypeId;
	private String searchRange;
	private String parameters;
	private Date alarmTime;
	private String alarmValue;
	private String receiveUserIds;
	private String pushTemplateId;
	/**
	 * Counts the SMS sends that were accepted, not the ones attempted.
	 */
	private Integer pushSuccCount;
	private String pushRespContent;
	private Integer replayTimes;
}

/*
 * Partial relation row: the id plus the send counter and the time of the last send.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.TableId;

import java.util.Date;

import lombok.Data;

@Data
public class IpuAlarmRuleRela {

	@TableId
	private Long relaId;
	private Integer sendCount;
	private Date lastSendTime;
}

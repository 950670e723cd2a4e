/*
 * Scheduled job row: its name, cron and a JSON parameter string.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class IpuJobInfo {

	@TableId
	private Long jobId;
	private String jobName;
	private String jobCron;
	/**
	 * Per the tests, this JSON holds lastTime and length.
	 */
	private String jobParam;
	private Integer status;
}

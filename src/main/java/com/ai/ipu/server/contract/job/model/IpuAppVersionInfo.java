/*
 * App version row that links a version name to its application record.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class IpuAppVersionInfo {

	@TableId
	private Long appVersionId;
	private Long appRecId;
	private String versionName;
}

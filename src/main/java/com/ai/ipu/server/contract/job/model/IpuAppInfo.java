/*
 * Application row keyed by appRecId, holding the app id, name and status.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class IpuAppInfo {

	@TableId
	private Long appRecId;
	private String appId;
	private String appName;
	private Integer status;
}

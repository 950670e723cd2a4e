/*
 * User row whose mobile number receives the alarm texts.
 */
package com.ai.ipu.server.contract.job.model;

import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

@Data
public class UserInfo {

	@TableId
	private Long userId;
	private String userName;
	private String userMobile;
}

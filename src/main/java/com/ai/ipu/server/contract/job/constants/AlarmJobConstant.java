package com.ai.ipu.server.contract.job.constants;

/**
 * <p>Title: AlarmJobConstant</p>
 * <p>Description: 告警任务相关常量类</p>
 */
public class AlarmJobConstant {

	/**
	 * 精确度：保留2位小数
	 */
	public static final int COMPARE_PRECISION = 2;

	/**
	 * 规则实例的参数：当前规则实例上次检查到告警值的最大时间
	 */
	public static final String JOB_INFO_PARAM_LASTTIME = "lastTime";

	/**
	 * 规则实例的参数：当前规则实例上次检查到告警值的距离值
	 */
	public static final String JOB_INFO_PARAM_DISTANCE = "length";

}

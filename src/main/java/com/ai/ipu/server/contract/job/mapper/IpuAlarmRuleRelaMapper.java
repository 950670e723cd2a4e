/*
 * MyBatis-Plus mapper giving basic CRUD on IpuAlarmRuleRela rows.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAlarmRuleRela;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface IpuAlarmRuleRelaMapper extends BaseMapper<IpuAlarmRuleRela> {

}

/*
 * MyBatis-Plus mapper giving basic CRUD on IpuAlarmLog rows.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAlarmLog;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface IpuAlarmLogMapper extends BaseMapper<IpuAlarmLog> {

}

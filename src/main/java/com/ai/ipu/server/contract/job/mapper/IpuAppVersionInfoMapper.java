/*
 * MyBatis-Plus mapper giving basic CRUD on IpuAppVersionInfo rows.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAppVersionInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface IpuAppVersionInfoMapper extends BaseMapper<IpuAppVersionInfo> {

}

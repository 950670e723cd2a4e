/*
 * MyBatis-Plus mapper giving basic CRUD on IpuAppInfo rows.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAppInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface IpuAppInfoMapper extends BaseMapper<IpuAppInfo> {

}

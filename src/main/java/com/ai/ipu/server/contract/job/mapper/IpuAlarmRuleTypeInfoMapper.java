/*
 * MyBatis-Plus mapper for rule types, with one extra query that finds them by the job bean id.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.IpuAlarmRuleTypeInfo;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface IpuAlarmRuleTypeInfoMapper extends BaseMapper<IpuAlarmRuleTypeInfo> {

	/**
	 * Can return several types for one bean id. The tests store the job name here.
	 */
	@Select("SELECT * FROM ipu_alarm_rule_type_info WHERE crontab_bean_id = #{crontabBeanId}")
	List<IpuAlarmRuleTypeInfo> queryAlarmRuleTypeByBeanId(@Param("crontabBeanId") String crontabBeanId);

}

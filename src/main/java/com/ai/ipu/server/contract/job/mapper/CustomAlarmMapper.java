/*
 * Declares one MyBatis query that joins rule instances to their relation rows for a single rule
 * type. It returns one row per relation, ordered by rela_id.
 */
package com.ai.ipu.server.contract.job.mapper;

import com.ai.ipu.server.contract.job.model.AlarmRuleInstRela;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * An instance linked to several app versions gives several rows that share the same inst_id.
 */
public interface CustomAlarmMapper {

	/**
	 * 查询某个告警规则类型下的规则实例及其关联的应用版本
	 */
	@Select("SELECT i.inst_id, i.parameters, i.search_range, i.receive_user_ids, i.max_send_times, i.reset_time,"
			+ " r.rela_id, r.app_rec_id, r.app_version_id, r.send_count, r.last_send_time"
			+ " FROM ipu_alarm_rule_inst i JOIN ipu_alarm_rule_rela r ON r.inst_id = i.inst_id"
			+ " WHERE i.rule_type_id = #{ruleTypeId} ORDER BY r.rela_id")
	List<AlarmRuleInstRela> queryAlarmRuleInstRelaByTypeId(@Param("ruleTypeId") Long ruleTypeId);

}

/*
 * Starts a Spring Boot application that scans the job mapper package, enables scheduling and
 * registers the ANR-rate and crash-rate alarm runs as trigger tasks. Each trigger looks up the
 * cron for its job name through CommonService every time the next run is computed. An edited
 * job_cron row therefore takes effect from the following run without a restart.
 */
package com.ai.ipu.server.contract.job;

import com.ai.ipu.server.contract.job.service.AlarmAnrTimeRateService;
import com.ai.ipu.server.contract.job.service.AlarmCrashTimeRateService;
import com.ai.ipu.server.contract.job.service.CommonService;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;

import org.mybatis.spring.annotation.MapperScan;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * <p>Title: AlarmJobApplication</p>
 * <p>Description: 告警任务启动类，按 ipu_job_info 中的 cron 调度两个告警任务</p>
 */
@SpringBootApplication
@MapperScan("com.ai.ipu.server.contract.job.mapper")
@EnableScheduling
public class AlarmJobApplication implements SchedulingConfigurer {

	@Autowired
	private CommonService commonService;

	@Autowired
	private AlarmAnrTimeRateService alarmAnrTimeRateService;

	@Autowired
	private AlarmCrashTimeRateService alarmCrashTimeRateService;

	/**
	 * Defaults to alarmAnrTimeRateTask when the property is unset. The value is the job name used
	 * as the key for the cron lookup.
	 */
	@Value("${app.job.name.anrtimerate:alarmAnrTimeRateTask}")
	private String anrTimeRateName;

	@Value("${app.job.name.crashtimerate:alarmCrashTimeRateTask}")
	private String crashTimeRateName;

	public static void main(String[] args) {
		SpringApplication.run(AlarmJobApplication.class, args);
	}

	@Override
	public void configureTasks(ScheduledTaskRegistrar registrar) {
		registrar.addTriggerTask(alarmAnrTimeRateService::executeAlarmAnrTimeRate, jobCronTrigger(anrTimeRateName));
		registrar.addTriggerTask(alarmCrashTimeRateService::executeAlarmCrashTimeRate, jobCronTrigger(crashTimeRateName));
	}

	/**
	 * 每次计算下次执行时间时都重新从数据库读取 cron，修改后从下一次执行起生效
	 */
	private Trigger jobCronTrigger(String jobName) {
		return context -> {
			Instant lastCompletion = context.lastCompletion();
			// Before the first run there is no completion, so the search starts at now. After that
			// it starts at the end of the last run. Example: with cron 0 0/15 * * * ?, a run
			// ending at 10:16 gets 10:30 next, so the 10:15 slot is skipped.
			Date after = lastCompletion == null ? new Date() : Date.from(lastCompletion);
			try {
				Date next = new CronExpression(commonService.getJobCronString(jobName)).getNextValidTimeAfter(after);
				// A cron with no fire time left gives null, which tells Spring not to run the task
				// again.
				return next == null ? null : next.toInstant();
			} catch (ParseException e) {
				// A trigger cannot throw the checked ParseException, so an unparsable cron
				// surfaces as an unchecked exception.
				throw new IllegalStateException(e);
			}
		};
	}

}

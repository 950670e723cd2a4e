-- Empties the tables and puts back the two job rows, on a cron that does not fire while the tests run
DELETE FROM ipu_alarm_log;
DELETE FROM ipu_alarm_rule_rela;
DELETE FROM ipu_alarm_rule_inst;
DELETE FROM ipu_alarm_rule_type_info;
DELETE FROM ipu_app_version_info;
DELETE FROM ipu_app_info;
DELETE FROM user_info;
DELETE FROM ipu_job_info;
INSERT INTO ipu_job_info (job_id, job_name, job_cron, status) VALUES (1, 'alarmAnrTimeRateTask', '0 0 0 1 1 ?', 1);
INSERT INTO ipu_job_info (job_id, job_name, job_cron, status) VALUES (2, 'alarmCrashTimeRateTask', '0 0 0 1 1 ?', 1);

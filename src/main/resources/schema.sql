CREATE TABLE IF NOT EXISTS ipu_app_info (
	app_rec_id BIGINT NOT NULL PRIMARY KEY,
	app_id VARCHAR(64),
	app_name VARCHAR(128),
	status INT
);

CREATE TABLE IF NOT EXISTS ipu_app_version_info (
	app_version_id BIGINT NOT NULL PRIMARY KEY,
	app_rec_id BIGINT NOT NULL,
	version_name VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS ipu_alarm_rule_type_info (
	rule_type_id BIGINT NOT NULL PRIMARY KEY,
	crontab_bean_id VARCHAR(128),
	push_template_id VARCHAR(64),
	default_max_send_times INT,
	default_reset_time BIGINT
);

CREATE TABLE IF NOT EXISTS ipu_alarm_rule_inst (
	inst_id BIGINT NOT NULL PRIMARY KEY,
	rule_type_id BIGINT NOT NULL,
	parameters VARCHAR(255),
	search_range VARCHAR(255),
	receive_user_ids VARCHAR(255),
	max_send_times INT,
	reset_time BIGINT
);

CREATE TABLE IF NOT EXISTS ipu_alarm_rule_rela (
	rela_id BIGINT NOT NULL PRIMARY KEY,
	inst_id BIGINT NOT NULL,
	app_rec_id BIGINT,
	app_version_id BIGINT,
	send_count INT,
	last_send_time DATETIME
);

CREATE TABLE IF NOT EXISTS ipu_alarm_log (
	log_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	inst_id BIGINT,
	rule_type_id BIGINT,
	search_range VARCHAR(255),
	parameters VARCHAR(255),
	alarm_time DATETIME,
	alarm_value VARCHAR(64),
	receive_user_ids VARCHAR(255),
	push_template_id VARCHAR(64),
	push_succ_count INT,
	push_resp_content TEXT,
	replay_times INT
);

CREATE TABLE IF NOT EXISTS ipu_job_info (
	job_id BIGINT NOT NULL PRIMARY KEY,
	job_name VARCHAR(128),
	job_cron VARCHAR(64),
	job_param VARCHAR(1024),
	status INT
);

CREATE TABLE IF NOT EXISTS user_info (
	user_id BIGINT NOT NULL PRIMARY KEY,
	user_name VARCHAR(64),
	user_mobile VARCHAR(32)
);

/*
 * Runs the alarm jobs through their Spring beans against an in-memory H2 database in MySQL mode. A
 * local JDK HttpServer on a free port answers /es from the TOTALS and DISTINCTS maps and records
 * each /sms request. Its URLs are injected as the service properties before the context starts.
 * Each test seeds rows with rule(), sets counts, runs a job directly and then checks the SMS
 * requests, ipu_alarm_log, send_count and job_param.
 */
package com.ai.ipu.server.contract.job;

import com.ai.ipu.server.contract.job.service.AlarmAnrTimeRateService;
import com.ai.ipu.server.contract.job.service.AlarmCrashTimeRateService;
import com.ai.ipu.server.contract.job.service.CommonService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.config.TriggerTask;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The alarm jobs on H2 loaded with schema.sql; the event-count and SMS services are answered by an
 * HTTP endpoint on localhost that counts what each test sets and records the SMS requests.
 */
@SpringBootTest(properties = {
		"spring.datasource.url=jdbc:h2:mem:alarm;MODE=MySQL",
		"spring.sql.init.mode=always",
		"spring.sql.init.data-locations=classpath:reset.sql" })
class AlarmJobTest {

	// These must equal the job_name values in ipu_job_info, because crons and rule types are
	// looked up by them.
	private static final String ANR = "alarmAnrTimeRateTask";
	private static final String CRASH = "alarmCrashTimeRateTask";
	// Its total is the number of starts, which the runs divide by.
	private static final String START_INDEX = "t_psie_ipu_app_start";

	// Maps table name to the count returned for methods=total. Unset tables answer 0.
	private static final Map<String, Integer> TOTALS = new ConcurrentHashMap<>();
	// Maps table name to the JSON returned for the distinct method. Unset tables answer null.
	private static final Map<String, JSONObject> DISTINCTS = new ConcurrentHashMap<>();
	private static final List<Map<String, String>> ES_REQUESTS = new CopyOnWriteArrayList<>();
	private static final List<JSONObject> SMS_REQUESTS = new CopyOnWriteArrayList<>();
	// Volatile because server threads read it while the test thread sets it.
	private static volatile String smsCode;
	private static final HttpServer SERVER;

	static {
		try {
			// Port 0 lets the OS pick a free port. The static block starts the server before the
			// property source asks for its address.
			SERVER = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		SERVER.createContext("/es", exchange -> {
			Map<String, String> form = new HashMap<>();
			// Decodes the form body that HttpServiceUtil.sendPost builds, so the tests can check
			// each field.
			for (String pair : body(exchange).split("&")) {
				String[] keyValue = pair.split("=", 2);
				form.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
			}
			ES_REQUESTS.add(form);
			String table = form.get("tableName");
			// The methods field picks the answer: total gives a count, anything else gives the
			// distinct JSON for the table.
			Object result = "total".equals(form.get("methods")) ? TOTALS.getOrDefault(table, 0) : DISTINCTS.get(table);
			answer(exchange, new JSONObject().fluentPut("x_RESULDATA", result).toJSONString());
		});
		SERVER.createContext("/sms", exchange -> {
			SMS_REQUESTS.add(JSON.parseObject(body(exchange)));
			// The code echoes smsCode. The msg carries "answer <code>" so a test can find it in
			// push_resp_content.
			answer(exchange, "{\"code\": \"" + smsCode + "\", \"msg\": \"answer " + smsCode + "\"}");
		});
		SERVER.start();
	}

	@DynamicPropertySource
	static void services(DynamicPropertyRegistry registry) {
		String base = "http://localhost:" + SERVER.getAddress().getPort();
		registry.add("es.manage.service", () -> base + "/es");
		registry.add("send.message.service", () -> base + "/sms");
	}

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private DataSource dataSource;
	@Autowired
	private AlarmAnrTimeRateService anrService;
	@Autowired
	private AlarmCrashTimeRateService crashService;
	@Autowired
	private CommonService commonService;
	@Autowired
	private ScheduledTaskHolder taskHolder;

	@BeforeEach
	void reset() {
		// The context and the H2 database are shared between tests, so reset.sql runs again and
		// the static maps are cleared before each test.
		new ResourceDatabasePopulator(new ClassPathResource("reset.sql")).execute(dataSource);
		TOTALS.clear();
		DISTINCTS.clear();
		ES_REQUESTS.clear();
		SMS_REQUESTS.clear();
		// With code "0" both sends count as accepted. With E01 none do.
		smsCode = "0";
	}

	@Test
	void startSchedulesBothJobsOnTheCronOfTheirJobRows() {
		// The crons are changed after the context has started. Each trigger is then asked for its
		// next run with an empty context, so the search starts at now. Getting 03:00 and 04:30
		// proves that the rows are read at every computation. A set is used because the order of
		// the tasks is not fixed.
		jdbc.update("UPDATE ipu_job_info SET job_cron = '0 0 3 * * ?' WHERE job_name = ?", ANR);
		jdbc.update("UPDATE ipu_job_info SET job_cron = '0 30 4 * * ?' WHERE job_name = ?", CRASH);
		Set<LocalTime> nextRuns = taskHolder.getScheduledTasks().stream()
				.map(task -> ((TriggerTask) task.getTask()).getTrigger().nextExecution(new SimpleTriggerContext()))
				.map(next -> LocalTime.ofInstant(next, ZoneId.systemDefault()))
				.collect(Collectors.toSet());
		assertEquals(Set.of(LocalTime.of(3, 0), LocalTime.of(4, 30)), nextRuns);
	}

	@Test
	void anrJobTextsReceiversLogsAndCountsAboveThreshold() {
		// No send count and no cap, so the rule sends freely.
		rule(ANR, 11, null, null);
		// 30 ANR events over 20 starts give 150, well above the threshold of 5.
		TOTALS.put(START_INDEX, 20);
		TOTALS.put("t_psie_ipu_app_anr", 30);
		anrService.executeAlarmAnrTimeRate();
		// One start can stall several times, so the ANR rate is not capped at 100.
		assertAlarmSent(11, "次数卡顿率", "150.00");
	}

	@Test
	void crashJobTextsReceiversLogsAndCountsAboveThreshold() {
		// The same counts as the ANR test give 150, which the crash run caps to 100.00.
		rule(CRASH, 12, null, null);
		TOTALS.put(START_INDEX, 20);
		TOTALS.put("t_psie_ipu_app_crash", 30);
		crashService.executeAlarmCrashTimeRate();
		assertAlarmSent(12, "次数崩溃率", "100.00");
	}

	@Test
	void belowThresholdResetsPositiveSendCount() {
		// The send count is 2, and 1 ANR over 100 starts gives 1.00, below 5. The counter drops to
		// 0, and no text or log row is written.
		rule(ANR, 13, 2, null);
		TOTALS.put(START_INDEX, 100);
		TOTALS.put("t_psie_ipu_app_anr", 1);
		anrService.executeAlarmAnrTimeRate();
		assertEquals(0, sendCount(13));
		assertTrue(SMS_REQUESTS.isEmpty());
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM ipu_alarm_log", Integer.class));
	}

	@Test
	void capReachedWithoutResetIntervalLogsWithoutSending() {
		// 10 crashes over 10 starts exceed the threshold. With send_count 3 equal to the cap of 3
		// and no reset time, a log row with 0 accepted sends and replay 3 is written, no text goes
		// out, and the counter stays at 3.
		rule(CRASH, 14, 3, 3);
		TOTALS.put(START_INDEX, 10);
		TOTALS.put("t_psie_ipu_app_crash", 10);
		crashService.executeAlarmCrashTimeRate();
		assertTrue(SMS_REQUESTS.isEmpty());
		Map<String, Object> log = jdbc.queryForMap("SELECT push_succ_count, replay_times FROM ipu_alarm_log WHERE inst_id = 14");
		assertEquals(0, log.get("push_succ_count"));
		assertEquals(3, log.get("replay_times"));
		assertEquals(3, sendCount(14));
	}

	@Test
	void distinctStartIdsStandInWhenNoStartsAreCounted() {
		// TOTALS is empty, so the start count is 0. The run then asks for distinct startId values
		// on the ANR table, and the pair 4 and 2 is expected to give 50.00. The request must set
		// distinctField startId and searchSize 10000.
		rule(ANR, 15, null, null);
		DISTINCTS.put("t_psie_ipu_app_anr", new JSONObject().fluentPut("distinctCount", 4).fluentPut("allCount", 2));
		anrService.executeAlarmAnrTimeRate();
		assertEquals("50.00", jdbc.queryForObject("SELECT alarm_value FROM ipu_alarm_log WHERE inst_id = 15", String.class));
		Map<String, String> distinct = ES_REQUESTS.stream().filter(r -> "distinct".equals(r.get("methods"))).findFirst().get();
		assertEquals("startId", distinct.get("distinctField"));
		assertEquals("10000", distinct.get("searchSize"));
	}

	@Test
	void windowStartsAtStoredLastTimeAndWritesBackItsEnd() {
		rule(ANR, 16, null, null);
		// A stored lastTime becomes the window start of the total query. The entity names the app
		// id and version name. The window end is written back as the new lastTime.
		jdbc.update("UPDATE ipu_job_info SET job_param = '{\"lastTime\":1700000000000}' WHERE job_name = ?", ANR);
		anrService.executeAlarmAnrTimeRate();
		Map<String, String> total = ES_REQUESTS.stream().filter(r -> "total".equals(r.get("methods"))).findFirst().get();
		assertEquals("1700000000000", total.get("startTime"));
		assertEquals(JSON.parseObject("{\"appId\":\"app16\",\"appVersion\":\"1.0\"}"), JSON.parseObject(total.get("entity")));
		String jobParam = jdbc.queryForObject("SELECT job_param FROM ipu_job_info WHERE job_name = ?", String.class, ANR);
		assertEquals(Long.parseLong(total.get("endTime")), JSON.parseObject(jobParam).getLongValue("lastTime"));
	}

	@Test
	void smsAnswerWithAnotherCodeIsNotCountedAsSent() {
		// Both receivers are still texted (2 requests), but neither counts as accepted. The answer
		// text is kept in the log row.
		smsCode = "E01";
		rule(ANR, 17, null, null);
		TOTALS.put(START_INDEX, 10);
		TOTALS.put("t_psie_ipu_app_anr", 10);
		anrService.executeAlarmAnrTimeRate();
		assertEquals(2, SMS_REQUESTS.size());
		Map<String, Object> log = jdbc.queryForMap("SELECT push_succ_count, push_resp_content FROM ipu_alarm_log WHERE inst_id = 17");
		assertEquals(0, log.get("push_succ_count"));
		assertTrue(log.get("push_resp_content").toString().contains("answer E01"));
	}

	@Test
	void jobCronStringFallsBackToDefaultWhenMissingOrInvalid() {
		// A seconds field of 61 cannot be parsed, so this row gets the same default cron as a job
		// name that has no row.
		jdbc.update("INSERT INTO ipu_job_info (job_id, job_name, job_cron, status) VALUES (3, 'badCronJob', '61 * * * * ?', 1)");
		assertEquals("0 0/15 * * * ?", commonService.getJobCronString("noSuchJob"));
		assertEquals("0 0/15 * * * ?", commonService.getJobCronString("badCronJob"));
	}

	@Test
	void versionIdAndPollDistanceComeFromTheirRows() {
		// The version lookup matches both the app record id and the version name. An unknown name
		// gives null.
		jdbc.update("INSERT INTO ipu_app_version_info VALUES (18, 18, '2.0')");
		assertEquals(18L, commonService.getIpuAppVersionId(18L, "2.0"));
		assertNull(commonService.getIpuAppVersionId(18L, "9.9"));
		// With no length in job_param the ANR row yields 900000 ms, and a length key overrides it.
		assertEquals(900000, commonService.getCronTriggerTimeDistance1(ANR));
		jdbc.update("UPDATE ipu_job_info SET job_param = '{\"length\":600000}' WHERE job_name = ?", ANR);
		assertEquals(600000, commonService.getCronTriggerTimeDistance1(ANR));
	}

	/**
	 * A rule type for the job with one instance (threshold 5, two receivers) on one app version,
	 * all under the same id; sendCount and maxSendTimes may be null.
	 */
	private void rule(String jobName, long id, Integer sendCount, Integer maxSendTimes) {
		// Rule type, app, version, instance and relation all share the id. Example: id 11 gives
		// receivers 111 and 112 with mobiles ending 1 and 2, threshold '5' and search range
		// 'version'. last_send_time is set only when a send count is given.
		jdbc.update("INSERT INTO ipu_alarm_rule_type_info VALUES (?, ?, 'TPL1', NULL, NULL)", id, jobName);
		jdbc.update("INSERT INTO ipu_app_info VALUES (?, ?, ?, 1)", id, "app" + id, "应用" + id);
		jdbc.update("INSERT INTO ipu_app_version_info VALUES (?, ?, '1.0')", id, id);
		jdbc.update("INSERT INTO user_info VALUES (?, '张三', '13800000001'), (?, '李四', '13800000002')", id * 10 + 1, id * 10 + 2);
		jdbc.update("INSERT INTO ipu_alarm_rule_inst VALUES (?, ?, '5', 'version', ?, ?, NULL)",
				id, id, (id * 10 + 1) + "," + (id * 10 + 2), maxSendTimes);
		jdbc.update("INSERT INTO ipu_alarm_rule_rela VALUES (?, ?, ?, ?, ?, ?)",
				id, id, id, id, sendCount, sendCount == null ? null : new Timestamp(System.currentTimeMillis()));
	}

	// Each receiver must get exactly one text with template TPL1, the app name, the type text, the
	// threshold as text_percent and a formatted begin time. The log row must show 2 accepted sends
	// and replay 1, and send_count must become 1.
	private void assertAlarmSent(long id, String expType, String alarmValue) {
		assertEquals(Set.of("13800000001", "13800000002"),
				SMS_REQUESTS.stream().map(sms -> sms.getString("phoneNumber")).collect(Collectors.toSet()));
		for (JSONObject sms : SMS_REQUESTS) {
			JSONObject infoMap = sms.getJSONObject("infoMap");
			assertEquals("TPL1", sms.getString("templateId"));
			assertEquals("应用" + id, infoMap.getString("text_appName"));
			assertEquals(expType, infoMap.getString("text_expType"));
			assertEquals("5", infoMap.getString("text_percent"));
			assertTrue(infoMap.getString("date_beginTime").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		}
		Map<String, Object> log = jdbc.queryForMap("SELECT alarm_value, push_succ_count, replay_times FROM ipu_alarm_log WHERE inst_id = ?", id);
		assertEquals(alarmValue, log.get("alarm_value"));
		assertEquals(2, log.get("push_succ_count"));
		assertEquals(1, log.get("replay_times"));
		assertEquals(1, sendCount(id));
	}

	private int sendCount(long relaId) {
		return jdbc.queryForObject("SELECT send_count FROM ipu_alarm_rule_rela WHERE rela_id = ?", Integer.class, relaId);
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), UTF_8);
	}

	// The length is sent before the bytes. Closing the exchange completes the response.
	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

}

/*
 * Sends create and remove commands to the pipeline consumer and checks the resulting .conf files
 * and pipelines.yml lines. A single static temporary folder, and one pipelines.yml seeded with a
 * main pipeline, serve every test. Entries therefore pile up across tests, and each test uses its
 * own table names. Each test sends its messages and then polls pipelines.yml until the last
 * expected line appears. With only one consumer, that line also shows that every earlier message
 * has been handled.
 */
package com.lc.ibps.logstash.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Each job through the running service: messages go out through the app's own rabbitTemplate to
 * the local broker and come back to the consumer, which edits files under a temporary folder.
 */
@SpringBootTest(properties = { "com.lc.rabbitmq.max-concurrent-consumers=1", "com.lc.rabbitmq.retry.initial-interval=10",
		"com.lc.rabbitmq.retry.max-interval=30" })
@ExtendWith(OutputCaptureExtension.class)
class RabbitLogstashQueueConsumerTest {

	// A fanout exchange, so the empty routing key passed on each send has no effect.
	private static final String EXCHANGE = "ibps.exchange.logstash.fanout";

	// Static so that paths and pipelinesYml, which are both static, can use it before any test
	// instance exists.
	@TempDir
	static Path dir;

	@Autowired
	private RabbitTemplate rabbitTemplate;

	// Runs before the context starts, so the consumer reads paths inside the temporary folder
	// instead of its configured ones.
	@DynamicPropertySource
	static void paths(DynamicPropertyRegistry registry) {
		registry.add("com.lc.db.elasticsearch.logstash.pipelines", () -> yml().getPath());
		// The %s placeholders are filled in later; in the template the first is the database type
		// and the second the table name, giving dir/mysql/t_user as in config below.
		registry.add("com.lc.db.elasticsearch.logstash.pipelines-dir", () -> dir + "/%s");
		registry.add("com.lc.db.elasticsearch.logstash.pipelines-file-template", () -> dir + "/%s/%s");
	}

	@BeforeAll
	static void pipelinesYml() {
		// Seeds one existing entry so the tests can check that new pairs are added after it and
		// that it is left untouched.
		FileUtil.writeUtf8String("- pipeline.id: main\n  path.config: \"/etc/main.conf\"\n", yml());
	}

	@Test
	void createWritesConfAndAddsEachPipeline() throws Exception {
		send("LOGSTASHCREATE", "mysql", "t_user", "input { jdbc {} }");
		send("LOGSTASHCREATE", "oracle", "t_order", "input { stdin {} }");
		// Only the second message is awaited, because with a single consumer the first one has
		// already been handled by then.
		await(() -> lines().contains(config("oracle", "t_order")));

		assertEquals("input { jdbc {} }", FileUtil.readUtf8String(dir.resolve("mysql/t_user.conf").toFile()));
		assertEquals("input { stdin {} }", FileUtil.readUtf8String(dir.resolve("oracle/t_order.conf").toFile()));
		List<String> lines = lines();
		// Each path.config line must come right after its own pipeline.id line.
		assertEquals(lines.indexOf("- pipeline.id: t_user") + 1, lines.indexOf(config("mysql", "t_user")));
		assertEquals(lines.indexOf("- pipeline.id: t_order") + 1, lines.indexOf(config("oracle", "t_order")));
	}

	@Test
	void removeCommentsThePairAndCreateReopensItInPlace() throws Exception {
		send("LOGSTASHCREATE", "mysql", "t_reopen", "v1");
		await(() -> lines().contains(config("mysql", "t_reopen")));
		// Remembered so the later checks can show that remove and create edit this same pair where
		// it stands.
		int index = lines().indexOf("- pipeline.id: t_reopen");

		send("LOGSTASHREMOVE", "mysql", "t_reopen", null);
		await(() -> lines().contains("#" + config("mysql", "t_reopen")));
		assertEquals("#- pipeline.id: t_reopen", lines().get(index));

		send("LOGSTASHCREATE", "mysql", "t_reopen", "v2");
		await(() -> lines().contains(config("mysql", "t_reopen")));
		List<String> lines = lines();
		assertEquals("- pipeline.id: t_reopen", lines.get(index));
		assertEquals(config("mysql", "t_reopen"), lines.get(index + 1));
		// lastIndexOf equal to index means the create did not append a second copy of the pair.
		assertEquals(index, lines.lastIndexOf("- pipeline.id: t_reopen"));
		assertFalse(lines.contains("#- pipeline.id: t_reopen"));
		assertEquals("v2", FileUtil.readUtf8String(dir.resolve("mysql/t_reopen.conf").toFile()));
	}

	@Test
	void createWithNamesOutsideOneFolderWritesNothing() throws Exception {
		// Copied before sending, so any line written by the rejected messages would make the final
		// comparison fail.
		List<String> expected = new ArrayList<>(lines());
		send("LOGSTASHCREATE", "mysql", "../t_escape", "evil");
		send("LOGSTASHCREATE", "..", "t_escape", "evil");
		send("LOGSTASHCREATE", "mysql", "t_after_escape", "good");
		await(() -> lines().contains(config("mysql", "t_after_escape")));

		expected.add("- pipeline.id: t_after_escape");
		expected.add(config("mysql", "t_after_escape"));
		assertEquals(expected, lines());
		// Neither the folder itself nor its parent may gain the file that a table or type name
		// containing .. would point to.
		assertFalse(dir.resolve("t_escape.conf").toFile().exists());
		assertFalse(dir.getParent().resolve("t_escape.conf").toFile().exists());
	}

	@Test
	void malformedMessageIsRetriedThenRejectedAndConsumingGoesOn(CapturedOutput output) throws Exception {
		// Filled with a well-formed create, so nothing but the map's class can explain it being
		// skipped.
		ForeignMap foreign = new ForeignMap();
		foreign.putAll(message("LOGSTASHCREATE", "mysql", "t_foreign", "evil"));
		rabbitTemplate.convertAndSend(EXCHANGE, "", foreign);
		HashMap<String, Object> malformed = message("LOGSTASHCREATE", "mysql", "t_malformed", null);
		// A non-string data value turns an otherwise valid create into one that fails and gets
		// retried.
		malformed.put("data", 42);
		rabbitTemplate.convertAndSend(EXCHANGE, "", malformed);
		send("LOGSTASHCREATE", "mysql", "t_after_malformed", "good");
		await(() -> lines().contains(config("mysql", "t_after_malformed")));

		// One consumer with prefetch 1: a requeued message would come back before the good one.
		assertEquals(4, StrUtil.count(output.getOut(), "popup pipelinesId=- pipeline.id: t_malformed,"));
		// The foreign map must not even reach the log, and no file may be written for it.
		assertFalse(output.getOut().contains("t_foreign"));
		assertFalse(dir.resolve("mysql/t_foreign.conf").toFile().exists());
	}

	/** A map of a class outside java.util, which the consumer must not deserialize. */
	static class ForeignMap extends HashMap<String, Object> {
	}

	private void send(String commandType, String dbType, String tableName, String data) {
		rabbitTemplate.convertAndSend(EXCHANGE, "", message(commandType, dbType, tableName, data));
	}

	// data is put in separately because Map.of rejects null values, and remove messages send null
	// data; dbType and tableName must still be non-null here.
	private static HashMap<String, Object> message(String commandType, String dbType, String tableName, String data) {
		HashMap<String, Object> variables = new HashMap<>(Map.of("dbType", dbType, "tableName", tableName));
		HashMap<String, Object> message = new HashMap<>(Map.of("commandType", commandType, "variables", variables));
		message.put("data", data);
		return message;
	}

	// Builds the path.config line expected in pipelines.yml, with its two-space indent and the
	// quoted path from the file template, for example "  path.config:
	// \"<dir>/mysql/t_user.conf\"".
	private static String config(String dbType, String tableName) {
		return "  path.config: \"" + dir + "/" + dbType + "/" + tableName + ".conf\"";
	}

	private static File yml() {
		return dir.resolve("pipelines.yml").toFile();
	}

	private static List<String> lines() {
		return FileUtil.readUtf8Lines(yml());
	}

	// Checks the condition every 50 ms and fails with an assertion once 10 seconds pass, so a
	// consumer that never gets there does not hang the build.
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for the consumer");
			Thread.sleep(50);
		}
	}
}

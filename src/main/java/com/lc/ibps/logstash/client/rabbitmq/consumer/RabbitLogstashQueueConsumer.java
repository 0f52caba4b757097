/*
 * Keeps logstash pipeline definitions in step with Map messages from a fanout exchange. Each
 * message either writes a pipeline .conf file and enables its entry in pipelines.yml, or comments
 * that entry out. The handler reads all of pipelines.yml into a list of lines, edits that list in
 * memory through the private helpers, and writes the list back over the file. Each entry is a pair
 * of lines, an id line and an indented path.config line; entries are matched by their trimmed text
 * and switched off or on by a leading '#'. Paths and templates come from Spring properties, with
 * defaults under /usr/share/logstash.
 */
package com.lc.ibps.logstash.client.rabbitmq.consumer;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * Declares the queue and binds it to the fanout exchange at startup; a fanout exchange ignores the
 * routing key, so every message published to it reaches this queue.
 */
@RabbitListener(bindings = { @QueueBinding(exchange = @Exchange(value = "ibps.exchange.logstash.fanout", type = "fanout"), key = "ibps.routing.key.logstash.fanout", value = @Queue("ibps.queue.logstash.fanout.1")) })
public class RabbitLogstashQueueConsumer {

	// Supplies the optional path overrides, read again on every message.
	@Autowired
	private Environment env;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RabbitLogstashQueueConsumer.class);

	private static final String PIPELINES_KEY = "com.lc.db.elasticsearch.logstash.pipelines";
	private static final String PIPELINES_DEFAULT = "/usr/share/logstash/config/pipelines.yml";
	private static final String PIPELINES_DIR_KEY = "com.lc.db.elasticsearch.logstash.pipelines-dir";
	private static final String PIPELINES_DIR_DEFAULT = "/usr/share/logstash/pipeline/%s";
	private static final String PIPELINES_ID_TEMPLATE = "- pipeline.id: %s";
	private static final String PIPELINES_FILE_TEMPLATE_KEY = "com.lc.db.elasticsearch.logstash.pipelines-file-template";
	// Both directory templates take dbType as their first %s, and this one also takes the file
	// name; with the defaults, the file written on create matches the path recorded in
	// pipelines.yml, so overrides of the two keys have to agree.
	private static final String PIPELINES_FILE_TEMPLATE_DEFAULT = "/usr/share/logstash/pipeline/%s/%s";
	// The two leading spaces make path.config part of the same YAML list item as the '-
	// pipeline.id' line before it.
	private static final String PIPELINES_CONFIG_TEMPLATE = "  path.config: \"%s\"";
	
	// The message needs commandType, a variables map holding dbType and tableName, and for create
	// a data string with the .conf body; a value of any other type fails its cast; a commandType
	// that is neither command only reads the file and logs.
	@RabbitHandler
    public void popup(Map<String, Object> message) {
		String commandType = (String) message.get("commandType");
		Map<String, Object> variables = (Map<String, Object>) message.get("variables");
		String dbType = (String) variables.get("dbType");
		String tableName = (String) variables.get("tableName");
		
		String pipelines = env.getProperty(PIPELINES_KEY, PIPELINES_DEFAULT);
		File pipelinesYmlFile = new File(pipelines);
		// Read on every message; each branch edits this list and then replaces the file with it.
		List<String> pipelinesContents = FileUtil.readLines(pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
		
		String pipelinesId = String.format(PIPELINES_ID_TEMPLATE, tableName);
		String pipelinesFileTemplate = env.getProperty(PIPELINES_FILE_TEMPLATE_KEY, PIPELINES_FILE_TEMPLATE_DEFAULT);
		// /usr/share/logstash/pipeline/[dbType]/[tableName].conf
		String pipelinesFileConfig = String.format(pipelinesFileTemplate, dbType, tableName + ".conf");
		// For dbType mysql and tableName orders with the defaults: the id line is '- pipeline.id:
		// orders' and the config line is '  path.config:
		// "/usr/share/logstash/pipeline/mysql/orders.conf"'.
		String pipelinesConfig = String.format(PIPELINES_CONFIG_TEMPLATE, pipelinesFileConfig);
		
		LOGGER.info("popup pipelinesId={}, pipelinesConfig={}", pipelinesId, pipelinesConfig);
		
		// 【创建】logstash时候
		if("LOGSTASHCREATE".equalsIgnoreCase(commandType)) {
			// ../usr/share/logstash/pipeline/[dbType]/[tableName].conf
			if (!isSinglePathSegment(dbType) || !isSinglePathSegment(tableName)) {
				// A name with a separator, a NUL, '.' or '..' could place the written file outside
				// the pipeline directory, so the message is logged and dropped before any file is
				// touched.
				LOGGER.warn("popup rejected, invalid dbType={} or tableName={}", dbType, tableName);
				return;
			}
			String pipelinesDir = env.getProperty(PIPELINES_DIR_KEY, PIPELINES_DIR_DEFAULT);
			// With the default, this is /usr/share/logstash/pipeline/mysql, then the separator,
			// then orders.conf.
			String pipelinesFile = String.format(pipelinesDir, dbType) + File.separator + tableName + ".conf";
			
			// 写到[/usr/share/logstash/pipeline/[dbType]/[tableName].conf] 中
			String confContent = (String) message.get("data");
			// Overwrites any existing .conf for the same table with the message body.
			FileUtil.writeString(confContent, pipelinesFile, CharsetUtil.CHARSET_UTF_8);
			
			// ../config/pipelines.yml
			// 如果有配置过，修改配置文件注释打开
			openAnnotationConfig(pipelinesContents, pipelinesId, pipelinesConfig);
			// Runs after un-commenting so that hasLine finds a previously disabled pair and does
			// not append it again; a pair never seen before goes to the end of the file.
			addNewConfig(pipelinesContents, pipelinesId, pipelinesConfig);
			
			// 每次增加完配置成功后，写到配置文件中
			FileUtil.writeLines(pipelinesContents, pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
			
		}else if("LOGSTASHREMOVE".equalsIgnoreCase(commandType)) {
			// ../config/pipelines.yml注解对应的config
			// 如果有配置过，修改配置文件注释注释掉
			addAnnotationToConfig(pipelinesContents, pipelinesId, pipelinesConfig);
			
			// 每次修改完配置成功后，写到配置文件中
			FileUtil.writeLines(pipelinesContents, pipelinesYmlFile, CharsetUtil.CHARSET_UTF_8);
		}
	}
	
	/**
	 * 将对应的config内容注解
	 * @param pipelinesContents
	 * @param pipelinesId
	 * @param pipelinesConfig
	 */
	private void addAnnotationToConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
		// Replaces every line whose trimmed text equals the id or config line, not just the first,
		// with '#' plus the untrimmed template, for example '#  path.config: ...'; lines already
		// commented out no longer match, so a second remove adds no extra '#'.
		LOGGER.info("add Annotation Config pipelinesId={}, pipelinesConfig={}", pipelinesId, pipelinesConfig);
		int size = pipelinesContents.size();
		for (int index = 0; index < size; index++) {
			String line = pipelinesContents.get(index);
			// 在文件中找到对应的id
			if (line.trim().equals(pipelinesId.trim())) {
				LOGGER.info("adding Annotation Config pipelinesId={}", pipelinesId);
				pipelinesContents.set(index, "#" + pipelinesId);
			}
			// 这个顺序，等上面处理好之后，再找到下一行也好处理
			if (line.trim().equals(pipelinesConfig.trim())) {
				LOGGER.info("adding Annotation Config pipelinesConfig={}", pipelinesConfig);
				pipelinesContents.set(index, "#" + pipelinesConfig);
			}
		}
	}
	
	/**
	 * 对新的配置
	 * @param pipelinesContents
	 * @param pipelinesId
	 * @param pipelinesConfig
	 */
	private void addNewConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
		// Only the id line is checked; if it is present, nothing is appended even when its
		// path.config line is absent.
		if(!hasLine(pipelinesContents, pipelinesId)) {
			pipelinesContents.add(pipelinesId);
			pipelinesContents.add(pipelinesConfig);
		}
	}
	
	/**
	 * 将对应的config内容打开
	 * @param pipelinesContents
	 * @param pipelinesId
	 * @param pipelinesConfig
	 */
	private void openAnnotationConfig(List<String> pipelinesContents, String pipelinesId, String pipelinesConfig) {
		// Compares each trimmed line with '#' plus the untrimmed template, the exact form
		// addAnnotationToConfig writes; '# - pipeline.id: orders', with a space after '#', does
		// not match. Matched lines go back to the template text, indentation included.
		LOGGER.info("open Annotation Config pipelinesId={}, pipelinesConfig={}", pipelinesId, pipelinesConfig);
		int size = pipelinesContents.size();
		for (int index = 0; index < size; index++) {
			String line = pipelinesContents.get(index);
			// 在文件中找到对应的id
			if (line.trim().equals("#" + pipelinesId)) {
				LOGGER.info("opening Annotation Config pipelinesId={}", pipelinesId);
				pipelinesContents.set(index, pipelinesId);
			}
			// 这个顺序，等上面处理好之后，再找到下一行也好处理
			if (line.trim().equals("#" + pipelinesConfig)) {
				LOGGER.info("opening Annotation Config pipelinesConfig={}", pipelinesConfig);
				pipelinesContents.set(index, pipelinesConfig);
			}
		}
	}

	/**
	 * 判断名称是否为单一路径片段
	 * @param name
	 * @return
	 */
	private boolean isSinglePathSegment(String name) {
		// The last check catches any name that File.getName would shorten on this platform;
		// 'orders' passes, while 'a/b', '..' and '' fail.
		return name != null && !name.isEmpty()
				&& !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& name.equals(new File(name).getName());
	}

	/**
	 * 判断行是否存在
	 * @param pipelinesContents
	 * @param newLine
	 * @return
	 */
	private boolean hasLine(List<String> pipelinesContents, String newLine) {
		// Linear scan comparing trimmed text, so indentation and trailing spaces are ignored but a
		// leading '#' makes the line different.
		int size = pipelinesContents.size();
		for (int index = 0; index < size; index++) {
			String line = pipelinesContents.get(index);
			if (line.trim().equals(newLine.trim())) {
				return true;
			}
		}
		return false;
	}

}

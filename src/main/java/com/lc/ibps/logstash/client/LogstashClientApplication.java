/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package so the RabbitMQ classes below it are picked up.
 */
package com.lc.ibps.logstash.client;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类：扫描 rabbitmq 包下的配置与消费者
 */
@SpringBootApplication
public class LogstashClientApplication {

	public static void main(String[] args) {
		SpringApplication.run(LogstashClientApplication.class, args);
	}
}

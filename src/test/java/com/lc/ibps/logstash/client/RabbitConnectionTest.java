/*
 * Shows that the addresses property decides where the client connects. Host is set to an
 * unresolvable name and port to 1, while addresses points at localhost:5672, so an open connection
 * can only come from addresses. The test needs a RabbitMQ broker running locally.
 */
package com.lc.ibps.logstash.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;

/**
 * DirtiesContext throws this context away afterwards, so the bogus host and port are not reused by
 * other test classes that share a cached context.
 */
@SpringBootTest(properties = { "com.lc.rabbitmq.addresses=localhost:5672", "com.lc.rabbitmq.host=no-such-host.invalid",
		"com.lc.rabbitmq.port=1" })
@DirtiesContext
class RabbitConnectionTest {

	@Autowired
	private ConnectionFactory connectionFactory;

	@Test
	void nonBlankAddressesWinOverHostAndPort() {
		// try-with-resources closes the connection even when the assertion fails.
		try (Connection connection = connectionFactory.createConnection()) {
			assertTrue(connection.isOpen());
		}
	}
}

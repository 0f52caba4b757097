/*
 * Holds the broker connection, listener concurrency and retry settings that Spring Boot binds from
 * the com.lc.rabbitmq properties, with the retry settings nested under com.lc.rabbitmq.retry.
 * Spring fills each field through its setter once the bean is built, and other beans read the
 * values through the getters. Any property left unset keeps its Java default: null for strings,
 * zero for numbers and false for flags.
 */
package com.lc.ibps.logstash.client.rabbitmq.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ【连接】、【消费者】与【重试】的配置，取自 com.lc.rabbitmq.*
 */
@Component
@ConfigurationProperties(prefix = "com.lc.rabbitmq")
public class RabbitConfigure {

	/**
	 * The connection test in this document expects a non-blank value here to be used in place of
	 * host and port.
	 */
	private String addresses;
	private String host;
	private int port;
	private String username;
	private String password;
	private String virtualHost;
	private boolean publisherConfirms;
	private int connectionTimeout;
	/**
	 * Lower and upper bound on listener consumer threads; the queue consumer test sets the upper
	 * bound to 1 so messages are handled one at a time, in the order they arrive.
	 */
	private int concurrentConsumers;
	private int maxConcurrentConsumers;
	/**
	 * How many unacknowledged messages one consumer may hold at a time.
	 */
	private int prefetchCount;
	/**
	 * Created up front so the nested retry properties bind into an existing object; getRetry
	 * returns null only if setRetry was given null.
	 */
	private Retry retry = new Retry();

	public String getAddresses() {
		return addresses;
	}

	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public boolean isPublisherConfirms() {
		return publisherConfirms;
	}

	public void setPublisherConfirms(boolean publisherConfirms) {
		this.publisherConfirms = publisherConfirms;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getConcurrentConsumers() {
		return concurrentConsumers;
	}

	public void setConcurrentConsumers(int concurrentConsumers) {
		this.concurrentConsumers = concurrentConsumers;
	}

	public int getMaxConcurrentConsumers() {
		return maxConcurrentConsumers;
	}

	public void setMaxConcurrentConsumers(int maxConcurrentConsumers) {
		this.maxConcurrentConsumers = maxConcurrentConsumers;
	}

	public int getPrefetchCount() {
		return prefetchCount;
	}

	public void setPrefetchCount(int prefetchCount) {
		this.prefetchCount = prefetchCount;
	}

	public Retry getRetry() {
		return retry;
	}

	public void setRetry(Retry retry) {
		this.retry = retry;
	}

	/**
	 * 消费失败时的重试配置
	 */
	public static class Retry {

		private boolean enabled;
		private int maxAttempts;
		/** 毫秒 */
		private long initialInterval;
		/**
		 * Stays 0.0 when unset, like every other numeric field here.
		 */
		private double multiplier;
		/** 毫秒 */
		private long maxInterval;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public int getMaxAttempts() {
			return maxAttempts;
		}

		public void setMaxAttempts(int maxAttempts) {
			this.maxAttempts = maxAttempts;
		}

		public long getInitialInterval() {
			return initialInterval;
		}

		public void setInitialInterval(long initialInterval) {
			this.initialInterval = initialInterval;
		}

		public double getMultiplier() {
			return multiplier;
		}

		public void setMultiplier(double multiplier) {
			this.multiplier = multiplier;
		}

		public long getMaxInterval() {
			return maxInterval;
		}

		public void setMaxInterval(long maxInterval) {
			this.maxInterval = maxInterval;
		}
	}
}

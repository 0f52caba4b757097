/*
 * Builds the RabbitMQ beans for the logstash client from the injected RabbitConfigure settings: a
 * caching connection factory, a RabbitTemplate created anew on each lookup for sending, and the
 * listener container factory that runs the queue consumer. The template and the container factory
 * both get their connections from connectionFactory(). The container factory adds a stateless
 * retry interceptor only when retry is enabled in the settings. The consumer bean is registered
 * here as well, so @EnableRabbit picks up its @RabbitListener.
 */
package com.lc.ibps.logstash.client.rabbitmq.config;

import cn.hutool.core.util.StrUtil;

import com.lc.ibps.logstash.client.rabbitmq.consumer.RabbitLogstashQueueConsumer;

import org.aopalliance.aop.Advice;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.RetryInterceptorBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.retry.RejectAndDontRequeueRecoverer;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@EnableRabbit
@Configuration
public class RabbitConsumerConfig {

	/**
	 * Source of the connection, listener and retry settings; its getters are read each time a bean
	 * method runs.
	 */
	@Autowired
	private RabbitConfigure rabbitConfigure;

	/**
	 * 配置【连接工厂】
	 * 
	 * @return
	 */
	@Bean
	@ConditionalOnMissingBean(name = "connectionFactory")
	public ConnectionFactory connectionFactory() {
		CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
		// A non-blank address list takes precedence, and host and port are then ignored; only a
		// blank or null list falls back to the single host and port pair.
		if (StrUtil.isNotBlank(rabbitConfigure.getAddresses())) {
			connectionFactory.setAddresses(rabbitConfigure.getAddresses());
		} else {
			connectionFactory.setHost(rabbitConfigure.getHost());
			connectionFactory.setPort(rabbitConfigure.getPort());
		}
		connectionFactory.setUsername(rabbitConfigure.getUsername());
		connectionFactory.setPassword(rabbitConfigure.getPassword());
		connectionFactory.setVirtualHost(rabbitConfigure.getVirtualHost());

		/** 如果要进行消息回调，则这里必须要设置为true */
		connectionFactory.setPublisherConfirms(rabbitConfigure.isPublisherConfirms());
        // Passed through unchanged; CachingConnectionFactory reads this timeout in milliseconds.
        connectionFactory.setConnectionTimeout(rabbitConfigure.getConnectionTimeout());
			
		return connectionFactory;
	}

	/**
	 * 【生产者】使用的配置
	 * <p> 使用多例模式，每次调用都是重新生成 </p>
	 * @return
	 */
	@Bean
	@Scope("prototype")
	@ConditionalOnMissingBean(name = "rabbitTemplate")
	public RabbitTemplate rabbitTemplate() {
		// With prototype scope, each injection or getBean call builds a new template on the
		// connection factory from connectionFactory().
		RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory());
		rabbitTemplate.setMessageConverter(new SimpleMessageConverter());

		return rabbitTemplate;
	}

	/**
	 * 【消费者】消息监听器采用哪个【连接工厂】与【消息转换器】
	 * 
	 * @return
	 */
	@Bean
	public SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory() {
		SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
		factory.setConnectionFactory(connectionFactory());
		// Listener threads start at the concurrent count and can grow up to the maximum; the
		// prefetch count caps how many unacknowledged messages each consumer holds.
		factory.setConcurrentConsumers(rabbitConfigure.getConcurrentConsumers());
		factory.setMaxConcurrentConsumers(rabbitConfigure.getMaxConcurrentConsumers());
		factory.setPrefetchCount(rabbitConfigure.getPrefetchCount());

        // The handler takes a Map, so senders must publish a serialized Java Map. Only java.util and
        // java.lang classes are deserialized; a body holding any other class fails conversion.
        // SimpleMessageConverter turns text bodies into a String, which no handler accepts.
        SimpleMessageConverter messageConverter = new SimpleMessageConverter();
        messageConverter.addAllowedListPatterns("java.util.*", "java.lang.*");
        factory.setMessageConverter(messageConverter);
		/**
		 * 重试功能
		 */
		if (rabbitConfigure.getRetry().isEnabled()) {
			// Once the attempts are spent, RejectAndDontRequeueRecoverer rejects the message
			// without requeueing it, so it is dropped, or dead-lettered if the queue has a
			// dead-letter exchange, rather than redelivered again and again.
			factory.setAdviceChain(new Advice[] { RetryInterceptorBuilder.stateless()
					.recoverer(new RejectAndDontRequeueRecoverer())
					.retryOperations(createSimpleRetryTemplate())
					.build() });
		}
		return factory;
	}
	
	/**
	 * 生产环境建议使用ExponentialBackOffPolicy
	 * @return
	 */
	private RetryTemplate createSimpleRetryTemplate() {
		 // 创建RetryTemplate
        RetryTemplate retryTemplate = new RetryTemplate();
        
        /**
         * 创建重试策略,这里使用简单的重试策略
         */
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(rabbitConfigure.getRetry().getMaxAttempts()));
        // 创建退避策略,这里使用指数退避策略
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // 初始间隔时间
        backOffPolicy.setInitialInterval(rabbitConfigure.getRetry().getInitialInterval());
        // 指数因子
        backOffPolicy.setMultiplier(rabbitConfigure.getRetry().getMultiplier());
        // 最大间隔时间
        backOffPolicy.setMaxInterval(rabbitConfigure.getRetry().getMaxInterval());
        
        // 设置退避策略
        retryTemplate.setBackOffPolicy(backOffPolicy);
        
        // maxAttempts counts the first call, so 3 means one try plus two retries; with an initial
        // interval of 1000 ms, multiplier 2 and maximum 3000 ms, the waits are 1000 ms then 2000
        // ms, and later waits would be capped at 3000 ms; stateless retry waits on the listener
        // thread.
        return retryTemplate;
	}
	
	@Bean
	public RabbitLogstashQueueConsumer rabbitLogstashQueueConsumer() {
		return new RabbitLogstashQueueConsumer();
	}
}

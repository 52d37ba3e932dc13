/*
 * Runs one MQTT round trip against a broker using the message given at construction. Each test
 * creates a new client through connect, takes the topic from the message with MessageUtil,
 * publishes the message to it and disconnects. Each test logs success or failure instead of
 * throwing. The subscribe test first subscribes to that topic, so MqttCallbackHandler can log the
 * message coming back. close runs after every test to release the client.
 */
package com.ai.ipu.collect.server.client.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

class MqttTestClient {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MqttTestClient.class);

	/**
	 * connection超时时间 单位秒
	 */
	private static final int CONNECTION_TIMEOUT = 10;
	/**
	 * PingReq发送间隔 单位秒
	 */
	private static final int KEEP_ALIVE_INTERVAL = 20;

	/**
	 * QoS levels are taken from Netty's MqttQoS enum as ints (1 for at least once, 2 for exactly
	 * once), because Paho takes integer levels.
	 */
	private static final int AT_LEAST_ONCE_QOS = MqttQoS.AT_LEAST_ONCE.value();
	private static final int EXACTLY_ONCE_QOS = MqttQoS.EXACTLY_ONCE.value();

	private final String broker;
	private final String clientId;
	private final String userName;
	private final String password;
	private final String message;
	/**
	 * Replaced on every connect call, so it holds only the most recent test's client.
	 */
	private MqttClient mqttClient;

	MqttTestClient(String broker, String clientId, String userName, String password, String message) {
		this.broker = broker;
		this.clientId = clientId;
		this.userName = userName;
		this.password = password;
		this.message = message;
	}

	void testSubscribe() {
		try {
			String topic = MessageUtil.getMessageKeyWord(message);
			String[] topics = {topic};
			connect();
			// Subscribing before publishing lets the broker deliver the published message back to
			// this same client.
			mqttClient.subscribe(topics, new int[]{AT_LEAST_ONCE_QOS});
			LOGGER.debug(String.format("订阅完成，主题：%s完成。", Arrays.toString(topics)));
			// 发布
			MqttMessage mqttMessage = new MqttMessage();
			mqttMessage.setPayload(message.getBytes(StandardCharsets.UTF_8));
			mqttClient.publish(topic, mqttMessage);
			LOGGER.debug(String.format("推送完成，主题：%s完成，消息：%s。", Arrays.toString(topics), message));
			// After an exception, close() disconnects the client instead.
			mqttClient.disconnect();
			LOGGER.info("测试成功。");
		} catch (Exception e) {
			LOGGER.error(String.format("订阅异常：%s", e.getMessage()), e);
			LOGGER.info("测试失败。");
		} finally {
			close();
		}
	}

	void testPublishMessage() {
		try {
			String topic = MessageUtil.getMessageKeyWord(message);
			connect();
			LOGGER.info(String.format("开始推送消息: %s", message));
			// 发布
			MqttMessage mqttMessage = new MqttMessage(message.getBytes(StandardCharsets.UTF_8));
			mqttMessage.setQos(AT_LEAST_ONCE_QOS);
			mqttClient.publish(topic, mqttMessage);
			LOGGER.debug("推送成功");
			mqttClient.disconnect();
			LOGGER.debug("断开连接");
			LOGGER.info("测试成功。");
		} catch (Exception e) {
			LOGGER.error(String.format("推送异常：%s", e.getMessage()), e);
			LOGGER.info("测试失败。");
		} finally {
			close();
		}

	}

	private void connect() throws MqttException {
		// MemoryPersistence keeps in-flight message state only in memory, so nothing is written to
		// disk for this client.
		mqttClient = new MqttClient(broker, clientId, new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		// 设置是否清空session,false表示服务器会保留客户端的连接记录
		options.setCleanSession(true);
		// 设置连接的用户名
		options.setUserName(userName);
		// 设置连接的密码
		options.setPassword(password.toCharArray());
		// 设置超时时间 单位为秒
		options.setConnectionTimeout(CONNECTION_TIMEOUT);
		// 设置会话心跳时间 单位为秒
		options.setKeepAliveInterval(KEEP_ALIVE_INTERVAL);
		// 设置回调
		mqttClient.setCallback(new MqttCallbackHandler());
		//遗嘱相关
		MqttTopic mqttTopic = mqttClient.getTopic("topic");
		// The last-will payload "close" is retained and is sent at QoS 2 to the topic named
		// "topic" if the broker loses this client without a clean disconnect.
		options.setWill(mqttTopic, "close".getBytes(StandardCharsets.UTF_8), EXACTLY_ONCE_QOS, true);
		mqttClient.connect(options);
		LOGGER.info("MQTT客户端接入成功");
	}

	/**
	 * Disconnects a client that an exception left connected, and releases it.
	 */
	private void close() {
		if (mqttClient == null)
			return;
		try {
			// The check skips a client that the test already disconnected; close then releases the
			// client's resources in either case.
			if (mqttClient.isConnected())
				mqttClient.disconnect();
			mqttClient.close();
		} catch (MqttException e) {
			// Errors while closing are only logged, so they never hide the test's own success or
			// failure log lines.
			LOGGER.error(e.getMessage(), e);
		}
	}

}

/*
 * Receives the Paho client's events and only logs them: a lost connection, delivery completion of
 * a published message, and each arriving message's topic, QoS and payload.
 */
package com.ai.ipu.collect.server.client.mqtt;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

class MqttCallbackHandler implements MqttCallback {

    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MqttCallbackHandler.class);

    public void connectionLost(Throwable cause) {
        // 连接丢失后，一般在这里面进行重连
        LOGGER.info("连接断开，可以做重连");
    }

    public void deliveryComplete(IMqttDeliveryToken token) {
        // publish后会执行到这里
        LOGGER.info(String.format("deliveryComplete---------%s", token.isComplete()));
    }

    public void messageArrived(String topic, MqttMessage message) {
        // subscribe后得到的消息会执行到这里面
        LOGGER.info(String.format("接收消息主题 : %s", topic));
        LOGGER.info(String.format("接收消息Qos : %d", message.getQos()));
        // Payload bytes are decoded as UTF-8, matching how MqttTestClient encodes the messages it
        // publishes.
        LOGGER.info(String.format("接收消息内容 : %s", new String(message.getPayload(), StandardCharsets.UTF_8)));
    }
}

/*
 * Lazily creates one shared wrapper that passes its subscribe and publish tests on to an
 * MqttTestClient built with the generated message.
 */
package com.ai.ipu.collect.server.client.mqtt;

import com.ai.ipu.collect.server.message.MessageGenerationManager;

public class IpuMqttClient {

	private static IpuMqttClient ipuClient;
	private MqttTestClient mqttTestClient;

	private IpuMqttClient() {
	}

	public static IpuMqttClient getInstance(String broker, String clientId, String userName, String password) {
		// Only the first call's broker and credentials are used; later calls get the same instance
		// regardless of the arguments they pass.
		if (ipuClient == null) {
			ipuClient = new IpuMqttClient();
			ipuClient.mqttTestClient = new MqttTestClient(broker, clientId, userName, password,
					MessageGenerationManager.getMessage());
		}
		return ipuClient;
	}

	public void testSubscribe() {
		mqttTestClient.testSubscribe();
	}

	public void testPublishMessage() {
		mqttTestClient.testPublishMessage();
	}
}

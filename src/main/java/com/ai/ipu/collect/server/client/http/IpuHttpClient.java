/*
 * Lazily creates one shared client wrapper whose GET and POST tests pass through to a
 * NettyHttpClient holding the generated message.
 */
package com.ai.ipu.collect.server.client.http;

import com.ai.ipu.collect.server.message.MessageGenerationManager;

public class IpuHttpClient {

	private static IpuHttpClient ipuClient;
	private NettyHttpClient nettyClient;

	private IpuHttpClient() {
	}

	public static IpuHttpClient getInstance(String host, int serverPort) {
		// Only the first call's host and port are used; later calls return the same instance
		// whatever arguments they pass.
		if (ipuClient == null) {
			ipuClient = new IpuHttpClient();
			ipuClient.nettyClient = new NettyHttpClient(host, serverPort, MessageGenerationManager.getMessage());
		}
		return ipuClient;
	}

	public void testGet() throws InterruptedException {
		nettyClient.testGet();
	}

	public void testPost() throws InterruptedException {
		nettyClient.testPost();
	}
}

/*
 * Lazily builds one shared UDP test client around a UdpClient, using a message from
 * MessageGenerationManager, and forwards test() to it.
 */
package com.ai.ipu.collect.server.client.udp;

import com.ai.ipu.collect.server.message.MessageGenerationManager;

/**
 * @Description: Ipu-Collect-Server-UDP客户端类
 */
public class IpuUdpClient {
    private UdpClient nettyClient;
    private static IpuUdpClient ipuClient;

    private IpuUdpClient() {
        
    }

    public static IpuUdpClient getInstance(String host, int port) {
        // The host and port from the first call stick; later calls get that same instance.
        if (ipuClient == null) {
            ipuClient = new IpuUdpClient();
            ipuClient.nettyClient = new UdpClient(host, port, MessageGenerationManager.getMessage());
        }
        return ipuClient;
    }

    public void test() throws InterruptedException {
        nettyClient.test();
    }
}

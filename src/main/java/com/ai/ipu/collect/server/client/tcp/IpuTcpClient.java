/*
 * Lazily builds one shared TCP test client holding a TcpShortConnectClient for a host, a port and
 * a message from MessageGenerationManager, and forwards test() to it.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.collect.server.message.MessageGenerationManager;

/**
 * @Description: Ipu-Collect-Server-TCP客户端类
 */
public class IpuTcpClient {
    private TcpShortConnectClient nettyClient;
    private static IpuTcpClient ipuClient;

    private IpuTcpClient() {

    }

    public static IpuTcpClient getInstance(String host, int serverPort) {
        // Only the first call creates the instance. Later calls return it unchanged and ignore
        // their host and port.
        if (ipuClient == null) {
            ipuClient = new IpuTcpClient();
            ipuClient.nettyClient = new TcpShortConnectClient(host, serverPort, MessageGenerationManager.getMessage());
        }
        return ipuClient;
    }

    public void test() throws InterruptedException {
        nettyClient.test();
    }
}

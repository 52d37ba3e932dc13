/*
 * Lazily builds one shared long-connection test client around a TcpLongConnectClient, whose
 * message comes from MessageGenerationManager, and forwards test() to it.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.collect.server.message.MessageGenerationManager;

/**
 * @Description: Ipu-Collect-Server-TCP长连接客户端类
 */
public class IpuTcpLongConnectClient {
    private TcpLongConnectClient nettyClient;
    private static IpuTcpLongConnectClient ipuClient;

    private IpuTcpLongConnectClient() {

    }

    public static IpuTcpLongConnectClient getInstance(String host, int serverPort) {
        // The first call fixes the host, port and message. Later calls return that same instance
        // whatever arguments they pass.
        if (ipuClient == null) {
            ipuClient = new IpuTcpLongConnectClient();
            ipuClient.nettyClient = new TcpLongConnectClient(host, serverPort, MessageGenerationManager.getMessage());
        }
        return ipuClient;
    }

    public void test() throws InterruptedException {
        nettyClient.test();
    }
}

/*
 * Runs each client job once, in order, with no checks of its own, against a CollectServerStandIn
 * already listening on localhost at its default ports: HTTP GET and POST, short TCP, UDP, MQTT
 * subscribe and publish, and last the long TCP connection.
 */
package com.ai.ipu.collect.server;

import com.ai.ipu.collect.server.client.http.IpuHttpClient;
import com.ai.ipu.collect.server.client.mqtt.IpuMqttClient;
import com.ai.ipu.collect.server.client.tcp.IpuTcpClient;
import com.ai.ipu.collect.server.client.tcp.IpuTcpLongConnectClient;
import com.ai.ipu.collect.server.client.udp.IpuUdpClient;
import com.ai.ipu.collect.server.stub.CollectServerStandIn;

import java.util.concurrent.TimeUnit;

/**
 * Runs every client job once against the collect-server stand-in at its default ports.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String host = CollectServerStandIn.HOST;
        IpuHttpClient.getInstance(host, CollectServerStandIn.HTTP_PORT).testGet();
        IpuHttpClient.getInstance(host, CollectServerStandIn.HTTP_PORT).testPost();
        IpuTcpClient.getInstance(host, CollectServerStandIn.TCP_PORT).test();
        IpuUdpClient.getInstance(host, CollectServerStandIn.UDP_PORT).test();
        // The MQTT client takes a broker URL built from scheme, host and port, plus a client id,
        // user name and password.
        IpuMqttClient mqttClient = IpuMqttClient.getInstance("tcp://" + host + ":" + CollectServerStandIn.MQTT_PORT,
                "ipu-example", "example", "example");
        mqttClient.testSubscribe();
        mqttClient.testPublishMessage();
        IpuTcpLongConnectClient.getInstance(host, CollectServerStandIn.TCP_LONG_PORT).test();
        // The long connection reconnects 10 s after the drop and keeps its heartbeat going.
        TimeUnit.SECONDS.sleep(12);
        // Ends the JVM after the wait, whatever threads the clients still hold.
        System.exit(0);
    }
}

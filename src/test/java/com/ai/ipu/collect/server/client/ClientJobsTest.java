/*
 * Checks each client's job end to end. Before all tests, one CollectServerStandIn is started on
 * five free loopback ports, and each client is built once against its port. Each test then runs a
 * job and compares what the server decoded with the message that client was built with. The tests
 * rely on each getInstance call generating its client's message, so the default generator is
 * wrapped to record the last message, which is read right after each call. The server's message
 * list is shared by all tests and cleared before each one, so a test sees only its own traffic.
 */
package com.ai.ipu.collect.server.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.collect.server.client.http.IpuHttpClient;
import com.ai.ipu.collect.server.client.mqtt.IpuMqttClient;
import com.ai.ipu.collect.server.client.tcp.IpuTcpClient;
import com.ai.ipu.collect.server.client.tcp.IpuTcpLongConnectClient;
import com.ai.ipu.collect.server.client.udp.IpuUdpClient;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.message.DefaultMessageGeneration;
import com.ai.ipu.collect.server.message.MessageGenerationManager;
import com.ai.ipu.collect.server.stub.CollectServerStandIn;
import com.ai.ipu.collect.server.util.MessageUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each client job, through the public client as a caller uses it, against the collect-server
 * stand-in. A test times out when the client never reads the server's reply.
 */
@Timeout(40)
class ClientJobsTest {

    private static final String HOST = CollectServerStandIn.HOST;

    private static CollectServerStandIn server;
    private static String lastGenerated;

    private static IpuHttpClient httpClient;
    private static String httpMessage;
    private static IpuTcpClient tcpClient;
    private static String tcpMessage;
    private static IpuTcpLongConnectClient tcpLongClient;
    private static String tcpLongMessage;
    private static IpuUdpClient udpClient;
    private static String udpMessage;
    private static String mqttBroker;
    private static IpuMqttClient mqttClient;
    private static String mqttMessage;

    @BeforeAll
    static void startServerAndClients() throws Exception {
        int httpPort = freePort();
        int tcpPort = freePort();
        int tcpLongPort = freePort();
        int udpPort = freePort();
        int mqttPort = freePort();
        server = new CollectServerStandIn(httpPort, tcpPort, tcpLongPort, udpPort, mqttPort);
        server.start();
        // The default generator is kept; it is only watched, to know each client's message.
        DefaultMessageGeneration generation = new DefaultMessageGeneration();
        // The wrapper records and also returns the default generator's output, so the clients get
        // the same kind of message they would get without it.
        MessageGenerationManager.setDefaultMessageGeneration(topic -> lastGenerated = generation.getMessage(topic));
        httpClient = IpuHttpClient.getInstance(HOST, httpPort);
        // This must be read before the next getInstance call, which overwrites lastGenerated.
        httpMessage = lastGenerated;
        tcpClient = IpuTcpClient.getInstance(HOST, tcpPort);
        tcpMessage = lastGenerated;
        tcpLongClient = IpuTcpLongConnectClient.getInstance(HOST, tcpLongPort);
        tcpLongMessage = lastGenerated;
        udpClient = IpuUdpClient.getInstance(HOST, udpPort);
        udpMessage = lastGenerated;
        mqttBroker = "tcp://" + HOST + ":" + mqttPort;
        mqttClient = IpuMqttClient.getInstance(mqttBroker, "ipu-test-client", "tester", "secret");
        mqttMessage = lastGenerated;
    }

    @AfterAll
    static void stopServer() {
        // Removes the recording wrapper, so that it does not stay in the shared static
        // MessageGenerationManager after this class.
        MessageGenerationManager.setDefaultMessageGeneration(null);
        server.stop();
    }

    @BeforeEach
    void clearMessages() {
        // messages() returns the server's live list, so this empties what the server itself keeps.
        server.messages().clear();
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system pick an unused port; the socket is closed on return so
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 50 ms until the condition holds or the deadline passes, then asserts once
        // more, so a condition met right at the deadline still passes; a wait of 2000 ms gives at
        // most about 40 polls.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }

    /** The server received the client's message, n times, and its topic is a configured one. */
    private static void assertReceived(String clientMessage, int times) {
        // The server keeps decoded text, so the client's message is decoded the same way; with
        // Base64 off, both are the same string.
        String message = MessageUtil.getDecodeContent(clientMessage);
        // Comparing with n copies checks the count and also that nothing else arrived: times 1
        // needs exactly [message].
        assertEquals(Collections.nCopies(times, message), server.messages());
        // getMessageKeyWord decodes on its own, so it is given the raw client message.
        assertConfiguredTopic(MessageUtil.getMessageKeyWord(clientMessage));
    }

    private static void assertConfiguredTopic(String topic) {
        assertTrue(Arrays.asList(CommonConfig.getTopics()).contains(topic), topic);
    }

    @Test
    void httpGet() throws Exception {
        httpClient.testGet();
        assertReceived(httpMessage, 1);
    }

    @Test
    void httpPost() throws Exception {
        httpClient.testPost();
        assertReceived(httpMessage, 1);
    }

    @Test
    void tcpShortConnection() throws Exception {
        tcpClient.test();
        assertReceived(tcpMessage, 1);
    }

    @Test
    void udp() throws Exception {
        udpClient.test();
        assertReceived(udpMessage, 1);
    }

    /** Five messages with heartbeats every second, then the drop and a reconnect 10 s later. */
    @Test
    void tcpLongConnection() throws Exception {
        tcpLongClient.test();
        // The five messages must all arrive within 2 s of test() returning.
        await(() -> server.messages().size() == 5, 2_000);
        assertReceived(tcpLongMessage, 5);
        // Heartbeats are counted only on the long port.
        assertTrue(server.heartbeats() >= 5, "heartbeats: " + server.heartbeats());
        // Exactly one long connection so far, so the client has not reconnected yet.
        assertEquals(1, server.longConnections());
        // This is taken once the five messages are seen, not at the drop itself, so the check
        // below asks for 9 s and not 10.
        long dropped = System.currentTimeMillis();
        await(() -> server.longConnections() == 2, 15_000);
        assertTrue(System.currentTimeMillis() - dropped >= 9_000, "reconnected too early");
        int heartbeatsAfterReconnect = server.heartbeats();
        // The heartbeat must start again within 3 s on the new connection.
        await(() -> server.heartbeats() > heartbeatsAfterReconnect, 3_000);
        // Still five: after the reconnect only heartbeats arrive, no further messages.
        assertEquals(5, server.messages().size());
    }

    @Test
    void mqttSubscribe() throws Exception {
        assertPublishedToMessageTopic(mqttClient::testSubscribe);
    }

    @Test
    void mqttPublish() throws Exception {
        assertPublishedToMessageTopic(mqttClient::testPublishMessage);
    }

    /** A second subscriber on the message's topic gets exactly the client's message. */
    private static void assertPublishedToMessageTopic(Runnable job) throws Exception {
        // The subscriber listens on the topic named inside the client's own message, where the
        // test expects the client to publish.
        String topic = MessageUtil.getMessageKeyWord(mqttMessage);
        assertConfiguredTopic(topic);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // This uses a client id different from the client under test, because an MQTT broker drops
        // the older session when a second client connects with the same id. MemoryPersistence
        // keeps Paho's session state off the disk.
        MqttClient subscriber = new MqttClient(mqttBroker, "ipu-test-subscriber", new MemoryPersistence());
        subscriber.connect();
        try {
            // Subscribing at QoS 1 before the job runs ensures a message published at once is not
            // missed.
            subscriber.subscribe(topic, 1,
                    (messageTopic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
            job.run();
            // poll returns null after 10 s with nothing received, which fails the check; the
            // payload is compared raw, without decoding.
            assertEquals(mqttMessage, received.poll(10, TimeUnit.SECONDS));
        } finally {
            // The subscriber is disconnected first, because Paho's close() refuses a client that
            // is still connected.
            subscriber.disconnect();
            subscriber.close();
        }
    }
}

package com.ai.ipu.collect.server.stub;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSON;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Stand-in for the collect server, which cannot be had here. It does the server's side of each
 * client job on loopback: HTTP /ipu/protocol (GET data parameter, POST JSON body), a TCP port for
 * short connections, a TCP port for long connections framed on the configured delimiter, a UDP
 * port, and an embedded Moquette MQTT broker. Every message is decoded with MessageUtil, printed,
 * kept, and answered with the encoded ack when one is configured.
 */
public class CollectServerStandIn {

    public static final String HOST = "localhost";
    public static final int HTTP_PORT = 8080;
    public static final int TCP_PORT = 9000;
    public static final int TCP_LONG_PORT = 9001;
    public static final int UDP_PORT = 9002;
    public static final int MQTT_PORT = 1883;

    private static final String PROTOCOL_PATH = "/ipu/protocol";
    private static final String DATA_KEY = "data";
    private static final int MAX_CONTENT_LENGTH = 1024 * 1024;

    private final int httpPort;
    private final int tcpPort;
    private final int tcpLongPort;
    private final int udpPort;
    private final int mqttPort;

    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final AtomicInteger longConnections = new AtomicInteger();
    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
    private final Server broker = new Server();

    public CollectServerStandIn(int httpPort, int tcpPort, int tcpLongPort, int udpPort, int mqttPort) {
        this.httpPort = httpPort;
        this.tcpPort = tcpPort;
        this.tcpLongPort = tcpLongPort;
        this.udpPort = udpPort;
        this.mqttPort = mqttPort;
    }

    /**
     * Ports come from the system properties collect.http.port, collect.tcp.port,
     * collect.tcp.long.port, collect.udp.port and collect.mqtt.port; the server runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        new CollectServerStandIn(Integer.getInteger("collect.http.port", HTTP_PORT),
                Integer.getInteger("collect.tcp.port", TCP_PORT),
                Integer.getInteger("collect.tcp.long.port", TCP_LONG_PORT),
                Integer.getInteger("collect.udp.port", UDP_PORT),
                Integer.getInteger("collect.mqtt.port", MQTT_PORT)).start();
    }

    public void start() throws Exception {
        listen(httpPort, pipeline -> pipeline.addLast(new HttpServerCodec(),
                new HttpObjectAggregator(MAX_CONTENT_LENGTH), new HttpHandler()));
        listen(tcpPort, pipeline -> pipeline.addLast(new TcpShortHandler()));
        listen(tcpLongPort, pipeline -> pipeline.addLast(new DelimiterBasedFrameDecoder(
                CommonConfig.getMaxFrameLength(),
                Unpooled.copiedBuffer(CommonConfig.getTcpDelimiter(), StandardCharsets.UTF_8)), new TcpLongHandler()));
        new Bootstrap().group(eventLoopGroup).channel(NioDatagramChannel.class)
                .handler(new UdpHandler()).bind(HOST, udpPort).sync();
        Properties brokerProperties = new Properties();
        brokerProperties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, HOST);
        brokerProperties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(mqttPort));
        brokerProperties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        brokerProperties.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        broker.startServer(new MemoryConfig(brokerProperties));
        System.out.printf("Collect-server stand-in on %s: HTTP %d, TCP %d, TCP long %d, UDP %d, MQTT %d%n",
                HOST, httpPort, tcpPort, tcpLongPort, udpPort, mqttPort);
    }

    public void stop() {
        broker.stopServer();
        eventLoopGroup.shutdownGracefully().syncUninterruptibly();
    }

    /** The decoded messages received so far, in order, heartbeats left out. */
    public List<String> messages() {
        return messages;
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    /** How many long connections were opened. */
    public int longConnections() {
        return longConnections.get();
    }

    private void listen(int port, Consumer<ChannelPipeline> handlers) throws InterruptedException {
        new ServerBootstrap().group(eventLoopGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        handlers.accept(channel.pipeline());
                    }
                }).bind(HOST, port).sync();
    }

    private static String encodedAck() {
        return MessageUtil.getEncodeContent(CommonConfig.getAckMessage());
    }

    private static boolean hasAck() {
        return !StringUtil.isEmpty(CommonConfig.getAckMessage());
    }

    private void receive(String channel, String encoded) {
        String message = MessageUtil.getDecodeContent(encoded);
        messages.add(message);
        System.out.printf("[%s] received: %s%n", channel, message);
    }

    private class HttpHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            String data = null;
            if (HttpMethod.POST.equals(request.method())) {
                Object value = JSON.parseObject(request.content().toString(StandardCharsets.UTF_8)).get(DATA_KEY);
                data = value instanceof String ? (String) value : JSON.toJSONString(value);
            } else if (uri.parameters().containsKey(DATA_KEY)) {
                data = uri.parameters().get(DATA_KEY).get(0);
            }
            HttpResponseStatus status = HttpResponseStatus.OK;
            if (!PROTOCOL_PATH.equals(uri.path())) {
                status = HttpResponseStatus.NOT_FOUND;
            } else if (data == null) {
                status = HttpResponseStatus.BAD_REQUEST;
            } else {
                receive("HTTP " + request.method(), data);
            }
            byte[] body = (status == HttpResponseStatus.OK ? encodedAck() : status.toString())
                    .getBytes(StandardCharsets.UTF_8);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
                    Unpooled.wrappedBuffer(body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain;charset=UTF-8")
                    .setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            ctx.writeAndFlush(response);
        }
    }

    /** Collects what one short connection sends until the read completes, then answers. */
    private class TcpShortHandler extends SimpleChannelInboundHandler<ByteBuf> {
        private final StringBuilder received = new StringBuilder();

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf content) {
            received.append(content.toString(StandardCharsets.UTF_8));
        }

        @Override
        public void channelReadComplete(ChannelHandlerContext ctx) {
            if (received.length() == 0) {
                return;
            }
            receive("TCP", received.toString());
            received.setLength(0);
            if (hasAck()) {
                ctx.writeAndFlush(Unpooled.copiedBuffer(encodedAck(), StandardCharsets.UTF_8));
            }
        }
    }

    /** Gets one frame a read, the delimiter stripped: a heartbeat or a message. */
    private class TcpLongHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            System.out.printf("[TCP long] connection %d opened%n", longConnections.incrementAndGet());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            String content = frame.toString(StandardCharsets.UTF_8);
            String reply;
            if (content.equals(CommonConfig.getTcpHeartBeat())) {
                heartbeats.incrementAndGet();
                reply = content;
            } else {
                receive("TCP long", content);
                if (!hasAck()) {
                    return;
                }
                reply = encodedAck();
            }
            ctx.writeAndFlush(Unpooled.copiedBuffer(reply + CommonConfig.getTcpDelimiter(), StandardCharsets.UTF_8));
        }
    }

    private class UdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            receive("UDP", packet.content().toString(StandardCharsets.UTF_8));
            if (hasAck()) {
                ctx.writeAndFlush(new DatagramPacket(
                        Unpooled.copiedBuffer(encodedAck(), StandardCharsets.UTF_8), packet.sender()));
            }
        }
    }
}

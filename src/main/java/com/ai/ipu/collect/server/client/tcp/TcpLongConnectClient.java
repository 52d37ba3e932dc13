/*
 * Runs a long-lived TCP test session with Netty. test() configures a reusable Bootstrap, connects,
 * starts a one-second heartbeat and sends the message five times, then disconnects. Each outgoing
 * message ends with the configured delimiter, and incoming bytes are split on that same delimiter.
 * connect() reads the bootstrap field, so test() must set it first. TcpLongConnectHandler calls
 * connect() again after a drop, which replaces the shared channel and connectFuture fields.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @Description: Ipu-Collect-Server-TCP长连接客户端类
 */
class TcpLongConnectClient {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectClient.class);

    private static final int PERIOD = 1;
    private static final long MESSAGE_INTERVAL_MILLIS = 500;
    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    private static final int SEND_TIMES = 5;

    private final String host;
    private final int port;
    private final String message;

    private Channel channel;
    private ChannelFuture connectFuture;
    private Bootstrap bootstrap;

    TcpLongConnectClient(String host, int port, String message) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    void connect() throws InterruptedException {
        // sync() blocks until the attempt ends and rethrows its failure cause. On failure the
        // exception fires before either field is assigned, so both keep their previous values.
        connectFuture = bootstrap.connect(host, port).sync();
        channel = connectFuture.channel();
    }

    public void test() throws InterruptedException {
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        bootstrap = new Bootstrap();
        bootstrap.group(eventLoopGroup);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.SO_REUSEADDR, true);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            protected void initChannel(SocketChannel socketChannel) {
                // The decoder strips the delimiter from each frame and rejects frames longer than
                // the configured maximum. The handler therefore sees one whole message per read.
                socketChannel.pipeline().addLast(new DelimiterBasedFrameDecoder(
                        CommonConfig.getMaxFrameLength(),
                        Unpooled.copiedBuffer(TCP_DELIMITER.getBytes(StandardCharsets.UTF_8))));
                socketChannel.pipeline().addLast(new TcpLongConnectHandler(TcpLongConnectClient.this));
            }
        });
        try {
            connect();
            // A separate event loop group acts as the scheduler, so heartbeats keep firing while
            // this thread sleeps between sends.
            ScheduledExecutorService scheduledExecutorService = new NioEventLoopGroup();
            if (connectFuture.isSuccess()) {
                // The task reads the channel field on each run, so after a reconnect the heartbeat
                // goes to the new channel. The first beat is sent at once, then one every second.
                scheduledExecutorService.scheduleAtFixedRate(
                        () -> channel.writeAndFlush(Unpooled.copiedBuffer((TCP_HEART_BEAT + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8))),
                        0, PERIOD, TimeUnit.SECONDS);
                //Send Message
                int count = 0;
                while (count < SEND_TIMES) {
                    // count runs from 0 to 4 and num equals count, so the waits are 0, 500, 1000,
                    // 1500 and 2000 ms. That puts the five sends at about 0, 0.5, 1.5, 3 and 5
                    // seconds.
                    int num = count ++ % SEND_TIMES;
                    TimeUnit.MILLISECONDS.sleep(num * MESSAGE_INTERVAL_MILLIS);
                    String sendMessage = message + TCP_DELIMITER;
                    LOGGER.debug(String.format("Send Message: %s", sendMessage));
                    channel.writeAndFlush(Unpooled.copiedBuffer(sendMessage.getBytes(StandardCharsets.UTF_8)));
                }
            }
        } finally {
            try {
                if (null != channel) {
                    // On a TCP channel this closes the connection, which fires the handler's
                    // channelInactive.
                    channel.disconnect();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // Reached only when the connect and every send returned without throwing.
        LOGGER.info("测试成功");
    }

}

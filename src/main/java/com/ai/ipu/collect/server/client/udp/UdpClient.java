/*
 * Sends one UDP datagram with Netty and, when an acknowledgement is configured, waits for the
 * reply before shutting down. test() binds a datagram channel and writes the message to the given
 * host and port. It then either returns once the write completes, or blocks until UdpClientHandler
 * closes the channel after the first incoming datagram.
 */
package com.ai.ipu.collect.server.client.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * @Description: Ipu-Collect-Server-UDP客户端类
 */
class UdpClient {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(UdpClient.class);

    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    private final String host;
    private final int port;
    private final String message;

    UdpClient(String host, int port, String message) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    public void test() throws InterruptedException {
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup)
                    .channel(NioDatagramChannel.class)
                    .option(ChannelOption.SO_BROADCAST, true)
                    .handler(new ChannelInitializer<NioDatagramChannel>() {
                        @Override
                        protected void initChannel(final NioDatagramChannel channel) {
                            initPipeline(channel);
                        }
                        protected void initPipeline(NioDatagramChannel ch) {
                            // With no acknowledgement configured the pipeline gets no handler, so
                            // any reply is ignored.
                            if (!StringUtil.isEmpty(ACK_MESSAGE)) {
                                ch.pipeline().addLast(
                                        "handler",
                                        new UdpClientHandler()
                                );
                            }
                        }
                    });
            // Port 0 lets the system pick a free local port, where any reply comes back.
            ChannelFuture channelFuture = bootstrap.bind(0).sync();
            //Send Message
            channelFuture.channel().writeAndFlush(new DatagramPacket(
                    Unpooled.copiedBuffer(message.getBytes(StandardCharsets.UTF_8)),
                    new InetSocketAddress(host, port))
            ).sync();
            if (!StringUtil.isEmpty(ACK_MESSAGE)) {
                // Waits until the handler closes the channel on the first datagram; if none
                // arrives, this keeps waiting.
                channelFuture.channel().closeFuture().sync();
            }
            if (channelFuture.isSuccess()) {
                LOGGER.info("UDP服务测试成功");
            }
        } finally {
            // Runs both on success and on any exception, releasing the event loop threads.
            eventLoopGroup.shutdownGracefully();
        }
    }
}

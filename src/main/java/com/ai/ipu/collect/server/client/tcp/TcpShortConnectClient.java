/*
 * Sends one message to a TCP server over a new Netty connection, then blocks until that connection
 * closes. test() builds a client bootstrap on its own NIO event loop group and puts a
 * TcpShortConnectHandler carrying the message into each channel's pipeline. It then connects and
 * waits on the channel's close future. The group is shut down whatever happens, so each test()
 * call starts and ends its own threads.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

/**
 * @Description: Ipu-Collect-Server-TCP短连接客户端类
 */
class TcpShortConnectClient {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpShortConnectClient.class);

    private final String host;
    private final int port;
    private final String message;

    TcpShortConnectClient(String host, int port, String message) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    /**
     * Blocks the calling thread until the channel closes; an InterruptedException from either
     * sync() still reaches the finally block.
     */
    public void test() throws InterruptedException {
        EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(eventLoopGroup).remoteAddress(new InetSocketAddress(host, port))
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            channel.pipeline().addLast(new TcpShortConnectHandler(message));
                        }
                    });
            // sync() rethrows a failed connect, such as a refused port, so the lines below run
            // only after a successful connect.
            ChannelFuture channelFuture = bootstrap.connect().sync();
            // The handler sends the message on connect and closes the channel once the reply is
            // read, or at once when no ack is configured.
            channelFuture.channel().closeFuture().sync();
            // This is the connect future, so it reports the connect and not any reply.
            if (channelFuture.isSuccess()) {
                LOGGER.info("TCP服务测试成功");
            }
        } finally {
            // Returns at once with a future; the group's threads end in the background.
            eventLoopGroup.shutdownGracefully();
        }
    }
}

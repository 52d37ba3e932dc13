/*
 * Opens a new connection for each test request and blocks until that exchange ends. send builds a
 * new event loop group and installs the HTTP codec, a response aggregator, a decompressor and
 * HttpClientHandler, in that order. It then connects and waits for the channel to close, which
 * happens once the handler has read the response.
 */
package com.ai.ipu.collect.server.client.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;

import java.net.InetSocketAddress;

class NettyHttpClient {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(NettyHttpClient.class);

	/**
	 * Upper bound of 10 MiB (10 * 1024 * 1024 = 10485760 bytes) on an aggregated response body; a
	 * larger response is not passed on as one full message.
	 */
	private static final int MAX_CONTENT_LENGTH = 10 * 1024 * 1024;

	private final String host;
	private final int port;
	private final String message;

	NettyHttpClient(String host, int port, String message) {
		this.host = host;
		this.port = port;
		this.message = message;
	}

	void testGet() throws InterruptedException {
		send(HttpMethod.GET);
	}

	void testPost() throws InterruptedException {
		send(HttpMethod.POST);
	}

	private void send(HttpMethod httpMethod) throws InterruptedException {
		EventLoopGroup eventLoopGroup = new NioEventLoopGroup();
		Bootstrap bootstrap = new Bootstrap();
		try {
			bootstrap.group(eventLoopGroup).remoteAddress(new InetSocketAddress(host, port))
					.option(ChannelOption.SO_KEEPALIVE, true).channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<Channel>() {
						protected void initChannel(Channel channel) {
							channel.pipeline().addLast(new HttpClientCodec());
							// The aggregator must come after the codec, so the handler receives
							// one FullHttpResponse instead of separate header and content parts.
							channel.pipeline().addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH));
							channel.pipeline().addLast(new HttpContentDecompressor());
							channel.pipeline().addLast(
									new HttpClientHandler(httpMethod, message));
						}
					});
			ChannelFuture channelFuture = bootstrap.connect().sync();
			if (channelFuture.isSuccess()) {
				LOGGER.info("Http服务测试成功");
			}
			// Blocks until the handler closes the channel; the finally block then shuts the group
			// down, so each call leaves no event loop threads behind.
			channelFuture.channel().closeFuture().sync();
		}finally {
			eventLoopGroup.shutdownGracefully();
		}
	}


}

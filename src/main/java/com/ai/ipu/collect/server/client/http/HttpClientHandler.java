/*
 * Sends one HTTP request carrying the configured message once the connection opens, then logs the
 * reply and closes the channel. channelActive builds either a POST with a JSON body or a GET with
 * the message URL-encoded into the query. channelRead then receives the aggregated full response,
 * decodes its body through MessageUtil and logs the headers and the content.
 */
package com.ai.ipu.collect.server.client.http;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class HttpClientHandler extends ChannelInboundHandlerAdapter {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(HttpClientHandler.class);
	
	private static final String PROTOCOL_PATH = "/ipu/protocol";

	private static final String DATA_KEY = "data";

	private static final String PROTOCOL_PATH_WITH_DATA = PROTOCOL_PATH + "?" + DATA_KEY + "=";

	private final HttpMethod httpMethod;
	private final String message;

	HttpClientHandler(HttpMethod httpMethod, String message) {
		this.httpMethod = httpMethod;
		this.message = message;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// The cast relies on the pipeline aggregating the response into a FullHttpResponse before
		// it reaches this handler.
		FullHttpResponse response = (FullHttpResponse) msg;
		ByteBuf byteBuf = response.content();
		byte[] content = new byte[byteBuf.readableBytes()] ;
		byteBuf.readBytes(content);
		// The body bytes are copied into an array first, so the reference-counted response can be
		// released before the text is decoded.
		response.release();
		String strContentEncode = new String(content, StandardCharsets.UTF_8);
		String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
		HttpHeaders headers = response.headers();
		LOGGER.debug(String.format("headers:%s", headers.entries().toString()));
		if (!StringUtil.isEmpty(strContentDecode))
			LOGGER.debug(String.format("content:%s", strContentDecode));
		// Closing the channel completes the close future that the sender is waiting on, so the
		// exchange ends after one response.
		ctx.close();
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		LOGGER.info("HTTP客户端接入成功");
		FullHttpRequest request;
		if (HttpMethod.POST.equals(httpMethod)) {
			URI uri = new URI(PROTOCOL_PATH);
			// Without the Base64 flag the message goes in unquoted as the value, so it is expected
			// to be JSON already; for example, message {"a":1} gives {"data": {"a":1}}.
			String sendMessage = "{\""+DATA_KEY+"\": " + message + "}";
			if (CommonConfig.hasBase64Flag())
				sendMessage = "{\"" + DATA_KEY + "\": \"" + message + "\"}";
			request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, uri.toASCIIString(),
					Unpooled.wrappedBuffer(sendMessage.getBytes(StandardCharsets.UTF_8)));
		} else {
			// The message is URL-encoded into the data query parameter, so the message "a b" gives
			// the path /ipu/protocol?data=a+b.
			URI uri = new URI(PROTOCOL_PATH_WITH_DATA + URLEncoder.encode(message, "UTF-8"));
			request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri.toASCIIString());
		}
		request.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain;charset=UTF-8")
				.set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE)
				.set(HttpHeaderNames.CONTENT_LENGTH, request.content().readableBytes());
		ctx.writeAndFlush(request);
	}

}

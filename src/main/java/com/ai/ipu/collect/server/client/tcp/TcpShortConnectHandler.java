/*
 * Handles one short TCP exchange. On connect it sends the message, then either closes at once when
 * no acknowledgement is configured, or collects the reply and closes after logging it. Bytes from
 * successive reads build up in one buffer that channelReadComplete drains. A reply split over
 * several reads is therefore logged as one string.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;

/**
 * @Description: Ipu-Collect-Server-TCP短连接业务处理器类
 */
class TcpShortConnectHandler extends ChannelInboundHandlerAdapter {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpShortConnectHandler.class);

    private static final String ACK_MESSAGE = CommonConfig.getAckMessage();

    private final ByteBuf receivedContent = Unpooled.buffer();
    private final String message;

    TcpShortConnectHandler(String message) {
        this.message = message;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        LOGGER.info("TCP客户端接入成功");
        // Capacity 4 is only a starting size; writeBytes grows the buffer to fit the whole
        // message.
        ByteBuf byteBuffer = Unpooled.buffer(4);
        byteBuffer.writeBytes(message.getBytes(StandardCharsets.UTF_8));
        ctx.writeAndFlush(byteBuffer);
        // An empty acknowledgement setting means no reply is expected, so the connection closes
        // right after the flush is issued.
        if (StringUtil.isEmpty(ACK_MESSAGE)) {
            ctx.close();
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        ByteBuf byteBufTemp = (ByteBuf) msg;
        byte[] content = new byte[byteBufTemp.readableBytes()];
        byteBufTemp.readBytes(content);
        ReferenceCountUtil.release(byteBufTemp);
        receivedContent.writeBytes(content);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        byte[] content = new byte[receivedContent.readableBytes()];
        receivedContent.readBytes(content);
        // The accumulator is released and the channel closed just after, so each handler instance
        // serves one reply.
        ReferenceCountUtil.release(receivedContent);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        // An empty reply is not logged, but the channel still closes below.
        if (!StringUtil.isEmpty(strContentEncode)) {
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            LOGGER.debug(String.format("短连接TCP客户端收到的信息： %s", strContentDecode));
        }
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("客户端捕获到异常。", cause);
        ctx.close();
    }
}

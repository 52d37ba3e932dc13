/*
 * Handles inbound events for the long-connection client. It logs heartbeat frames and decoded
 * messages, and after a disconnect asks the owning TcpLongConnectClient to reconnect ten seconds
 * later. Each frame arrives already split, with the delimiter stripped, by the decoder ahead of it
 * in the pipeline.
 */
package com.ai.ipu.collect.server.client.tcp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * @Description: Ipu-Collect-Server-TCP长连接业务处理器类
 */
class TcpLongConnectHandler extends ChannelInboundHandlerAdapter {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(TcpLongConnectHandler.class);

    private static final String TCP_HEART_BEAT = CommonConfig.getTcpHeartBeat();
    private static final String TCP_DELIMITER = CommonConfig.getTcpDelimiter();
    /**
     * 10 * 1000 = 10,000 ms, the wait before each reconnect attempt.
     */
    private static final long RECONNECT_DELAY_MILLIS = 10 * 1000;

    private final TcpLongConnectClient client;

    TcpLongConnectHandler(TcpLongConnectClient tcpLongConnectClient) {
        client = tcpLongConnectClient;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        LOGGER.info("TCP长连接客户端接入成功");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.debug("连接断开，10s之后尝试重新连接服务器。");
        // The wait and the blocking connect run off the I/O thread, which goes on serving its
        // channels; a failed reconnect is reported as before, through exceptionCaught.
        GlobalEventExecutor.INSTANCE.schedule(() -> {
            try {
                // Reuses the client's bootstrap. On success the client's channel field points at
                // the new connection, and the initializer gives that connection a fresh handler.
                client.connect();
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
                Thread.currentThread().interrupt(); // 恢复中断标志
            } catch (Exception e) {
                // The error is handed to exceptionCaught with the old context, which only logs it,
                // so this path schedules no further attempt.
                exceptionCaught(ctx, e);
            }
        }, RECONNECT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Copies the frame into an array and releases the buffer at once, since this handler is
        // the last one to use it.
        ByteBuf byteBuf = (ByteBuf) msg;
        byte[] content = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(content);
        byteBuf.release();
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        // Only an exact match counts as a heartbeat; a heartbeat with extra characters is decoded
        // and logged as a message.
        if (strContentEncode.equals(TCP_HEART_BEAT)) {
            LOGGER.debug(String.format("收到心跳包: %s", strContentEncode));
        } else {
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            LOGGER.debug(String.format("长连接TCP客户端收到的信息: %s", strContentDecode));
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("客户端捕获到异常。", cause);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Other user events stop here and are not passed further along the pipeline.
        if (evt instanceof IdleStateEvent) {
            ctx.writeAndFlush((TCP_HEART_BEAT + TCP_DELIMITER).getBytes(StandardCharsets.UTF_8));
        }
    }
}

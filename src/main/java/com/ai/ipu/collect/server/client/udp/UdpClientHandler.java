/*
 * Receives the reply datagram for UdpClient. It logs the sender's host and port and the decoded
 * text, then closes the channel, which ends UdpClient's wait on closeFuture.
 */
package com.ai.ipu.collect.server.client.udp;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.nio.charset.StandardCharsets;

/**
 * @Description: Ipu-Collect-Server-UDP请求处理器类
 */
class UdpClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(UdpClientHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.info("UDP客户端接入成功");
        super.channelActive(ctx);
    }

    protected void handleMessage(ChannelHandlerContext ctx, DatagramPacket msg) {
        // The packet is not released here, because SimpleChannelInboundHandler releases the
        // message after channelRead0 returns.
        ByteBuf byteBuf = msg.content();
        byte[] content = new byte[byteBuf.readableBytes()];
        byteBuf.readBytes(content);
        String strContentEncode = new String(content, StandardCharsets.UTF_8);
        LOGGER.debug(String.format("消息来源：%s，端口：%d", msg.sender().getHostString(), msg.sender().getPort()));
        // For an empty payload only the sender line is logged.
        if (!StringUtil.isEmpty(strContentEncode)) {
            String strContentDecode = MessageUtil.getDecodeContent(strContentEncode);
            LOGGER.debug(String.format("消息内容：%s", strContentDecode));
        }
        // Closing after the first datagram means any later replies are not read.
        ctx.close();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, DatagramPacket msg) throws Exception {
        handleMessage(context, msg);
    }
}

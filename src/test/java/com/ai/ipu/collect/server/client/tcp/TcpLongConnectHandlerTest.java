package com.ai.ipu.collect.server.client.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.collect.server.util.MessageUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The long connection's handler on an embedded channel; the reconnect against a server is in
 * ClientJobsTest, so here the client's connect does nothing.
 */
class TcpLongConnectHandlerTest {

    /**
     * The empty connect keeps the handler's reconnect from opening any socket.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(new TcpLongConnectHandler(
            new TcpLongConnectClient("localhost", 0, "") {
                @Override
                void connect() {
                }
            }));

    /** The drop leaves the I/O thread free: the 10 s wait for the reconnect is not spent on it. */
    @Test
    void dropDoesNotHoldTheIoThread() {
        // The close runs on another thread and fails after 5 s, well under the 10 s reconnect
        // wait, so any blocking in the close handling shows here.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            channel.close();
        });
    }

    /** Heartbeats and replies alike are released once read. */
    @Test
    void framesAreReleased() {
        ByteBuf heartbeat = Unpooled.copiedBuffer(CommonConfig.getTcpHeartBeat(), StandardCharsets.UTF_8);
        // The reply is the encoded ack, as the server sends it.
        ByteBuf reply = Unpooled.copiedBuffer(MessageUtil.getEncodeContent(CommonConfig.getAckMessage()), StandardCharsets.UTF_8);
        channel.writeInbound(heartbeat, reply);
        // A count of 0 means the handler released the buffer; a buffer passed on down the pipeline
        // would still hold 1.
        assertEquals(0, heartbeat.refCnt());
        assertEquals(0, reply.refCnt());
    }
}

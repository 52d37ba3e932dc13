package com.ai.ipu.collect.server.util;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of the messages on the wire: Base64 over UTF-8 when the Base64 option is on, the text
 * unchanged otherwise.
 */
public class MessageUtil {

    private static final String TOPIC_KEY = "topic";

    private MessageUtil() {
        throw new RuntimeException("MessageUtil无法被实例化");
    }

    /**
     * The option is read on each call, so the encoding and decoding sides must see the same
     * setting.
     */
    public static String getEncodeContent(String content) {
        if (CommonConfig.hasBase64Flag()) {
            return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        }
        return content;
    }

    public static String getDecodeContent(String content) {
        if (CommonConfig.hasBase64Flag()) {
            // trim drops surrounding whitespace such as a trailing line break, which the Base64
            // decoder would otherwise reject.
            return new String(Base64.getDecoder().decode(content.trim()), StandardCharsets.UTF_8);
        }
        return content;
    }

    /**
     * The topic field of the decoded JSON message.
     */
    public static String getMessageKeyWord(String message) {
        // A message without a topic field gives null.
        return JSON.parseObject(getDecodeContent(message)).getString(TOPIC_KEY);
    }
}

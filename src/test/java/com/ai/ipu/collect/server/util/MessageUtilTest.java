/*
 * Checks MessageUtil in both directions, first with Base64 off, as the test's
 * collect-server.properties must have it, and then with Base64 on, set as a system property that
 * CommonConfig reads on every call.
 */
package com.ai.ipu.collect.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessageUtilTest {

    private static final String BASE64_KEY = "ipu.collect.base64";
    /**
     * The non-ASCII topic checks UTF-8 handling in both directions.
     */
    private static final String MESSAGE = "{\"topic\":\"sensor-温度\",\"imei\":\"imeiTest\"}";

    @Test
    void plainMessagesTravelUnchanged() {
        assertEquals(MESSAGE, MessageUtil.getEncodeContent(MESSAGE));
        assertEquals(MESSAGE, MessageUtil.getDecodeContent(MESSAGE));
        assertEquals("sensor-温度", MessageUtil.getMessageKeyWord(MESSAGE));
    }

    @Test
    void base64OptionEncodesUtf8() {
        System.setProperty(BASE64_KEY, "true");
        try {
            assertEquals("5rWL6K+V", MessageUtil.getEncodeContent("测试"));
            String encoded = MessageUtil.getEncodeContent(MESSAGE);
            assertEquals(MESSAGE, MessageUtil.getDecodeContent(encoded));
            assertEquals("sensor-温度", MessageUtil.getMessageKeyWord(encoded));
        } finally {
            // Cleared in finally, so a failure does not leave Base64 on for later tests in the
            // same JVM.
            System.clearProperty(BASE64_KEY);
        }
    }
}

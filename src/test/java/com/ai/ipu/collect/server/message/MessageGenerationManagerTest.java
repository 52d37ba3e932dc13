/*
 * Checks how MessageGenerationManager picks a generator for a topic. The part of the topic before
 * its first dash is looked up in the test topic-action.properties, where custom selects
 * TopicEchoGeneration. Any other topic goes to the default generator, which can be replaced and is
 * put back after each test, since the manager's state is static and shared with other test
 * classes.
 */
package com.ai.ipu.collect.server.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.collect.server.config.CommonConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessageGenerationManagerTest {

    @AfterEach
    void restoreDefault() {
        MessageGenerationManager.setDefaultMessageGeneration(null);
    }

    @Test
    void messageOfConfiguredTopicIsDefaultJson() {
        // getMessage() with no topic uses a configured topic; the test only checks that the topic
        // is one of them.
        JSONObject message = JSON.parseObject(MessageGenerationManager.getMessage());
        assertTrue(Arrays.asList(CommonConfig.getTopics()).contains(message.getString("topic")), message.toString());
        assertEquals("imeiTest", message.getString("imei"));
        long sendTime = Long.parseLong(message.getString("sendTime"));
        // sendTime is a timestamp in milliseconds; the one-minute window allows for slow runs.
        assertTrue(Math.abs(System.currentTimeMillis() - sendTime) < 60_000);
    }

    @Test
    void partBeforeFirstDashSelectsMappedGenerator() {
        assertEquals("echo:custom-a-b", MessageGenerationManager.getMessage("custom-a-b"));
        assertEquals("echo:custom", MessageGenerationManager.getMessage("custom"));
        // "a-custom" starts with the unmapped "a", and a topic is mapped only by its own prefix
        assertEquals("a-custom", JSON.parseObject(MessageGenerationManager.getMessage("a-custom")).getString("topic"));
        // customer starts with custom but has no dash, so it is unmapped and keeps its own topic
        // in the default JSON.
        assertEquals("customer", JSON.parseObject(MessageGenerationManager.getMessage("customer")).getString("topic"));
    }

    @Test
    void replacedDefaultServesUnmappedTopics() {
        MessageGenerationManager.setDefaultMessageGeneration(topic -> "replaced:" + topic);
        assertEquals("replaced:location", MessageGenerationManager.getMessage("location"));
        // Mapped topics still reach their own generator after the default is replaced.
        assertEquals("echo:custom-x", MessageGenerationManager.getMessage("custom-x"));
    }

    @Test
    void failureGivesEmptyMessage() {
        // A failing generation gives an empty string instead of an exception, both for the topic
        // broken-topic and for a default generator that throws.
        assertEquals("", MessageGenerationManager.getMessage("broken-topic"));
        MessageGenerationManager.setDefaultMessageGeneration(topic -> {
            throw new IllegalStateException("generation failed");
        });
        assertEquals("", MessageGenerationManager.getMessage("location"));
    }
}

package com.ai.ipu.collect.server.message;

/**
 * Generator mapped to the topic "custom" in the tests' topic-action.properties.
 */
public class TopicEchoGeneration implements IMessageGeneration {
    @Override
    public String getMessage(String topic) {
        // The "echo:" mark and the whole topic show which generator ran and what topic it was
        // given.
        return "echo:" + topic;
    }
}

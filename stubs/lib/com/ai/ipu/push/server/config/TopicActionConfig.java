package com.ai.ipu.push.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the maker's push-server topic configuration, which no package registry serves: it
 * maps a topic to a class name through the properties file {@value #CONFIG_FILE} on the classpath.
 * Without that file no topic is mapped.
 */
public final class TopicActionConfig {

    private static final String CONFIG_FILE = "topic-action.properties";

    private static final Properties TOPIC_CLASSES = load();

    private TopicActionConfig() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = TopicActionConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * The class name mapped to the topic, or null when none is.
     */
    public static String getClass(String topic) {
        return TOPIC_CLASSES.getProperty(topic);
    }
}

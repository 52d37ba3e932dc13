/*
 * Reads the client settings once, when the class loads, from a UTF-8 properties file on the
 * classpath, and hands each one out typed. The system property with the same key is looked up on
 * every call, so it can be set or cleared while the program runs. Without the file, the class
 * fails to initialise.
 */
package com.ai.ipu.collect.server.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings shared by the clients, read from collect-server.properties on the classpath; a system
 * property with the same key takes the place of the file's value.
 */
public class CommonConfig {

    private static final String CONFIG_FILE = "collect-server.properties";

    private static final Properties PROPERTIES = load();

    private CommonConfig() {
        throw new RuntimeException("CommonConfig无法被实例化");
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = CommonConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    private static String get(String key) {
        // The file's value is only the fallback of the system property lookup; a key found in
        // neither gives null.
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    public static String[] getTopics() {
        // Blanks at the ends and around commas are dropped: " a , b " gives [a, b]; a missing key
        // throws NullPointerException at trim().
        return get("ipu.collect.topics").trim().split("\\s*,\\s*");
    }

    public static String getAckMessage() {
        return get("ipu.collect.ack.message");
    }

    public static boolean hasBase64Flag() {
        // Any value but a case-insensitive "true", a missing key included, gives false.
        return Boolean.parseBoolean(get("ipu.collect.base64"));
    }

    public static String getTcpHeartBeat() {
        return get("ipu.collect.tcp.heartbeat");
    }

    public static String getTcpDelimiter() {
        return get("ipu.collect.tcp.delimiter");
    }

    public static int getMaxFrameLength() {
        // Throws NumberFormatException when the value is missing or not an integer.
        return Integer.parseInt(get("ipu.collect.tcp.max.frame.length"));
    }
}

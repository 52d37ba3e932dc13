/*
 * Produces a message for a topic by looking up a generator class name in TopicActionConfig, keyed
 * by the topic's part before the first dash. It creates and caches one instance per class name.
 * When no class name is configured, it falls back to a default generator, which is set through
 * setDefaultMessageGeneration or otherwise created on first use as DefaultMessageGeneration.
 * Exceptions from lookup, instantiation or generation are logged and turned into an empty string.
 */
package com.ai.ipu.collect.server.message;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.collect.server.config.CommonConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class MessageGenerationManager {
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(MessageGenerationManager.class);

    private static final String SPLIT_DASH = "-";

    /**
     * Cache of generator instances keyed by fully qualified class name, shared by all topics that
     * map to the same class.
     */
    private static final Map<String, IMessageGeneration> INSTANCES = new ConcurrentHashMap<>();

    private static IMessageGeneration defaultMessageGeneration;

    private MessageGenerationManager() {
        throw new RuntimeException("MessageGenerationManager无法被实例化");
    }

    /**
     * Checks the cache first without locking, then checks again under the lock, so that threads
     * racing on the same class name create and store it only once.
     */
    private static IMessageGeneration createMessageGeneration(String className) throws Exception {
        IMessageGeneration messageGeneration = INSTANCES.get(className);
        if (messageGeneration == null) {
            synchronized (INSTANCES) {
                if (INSTANCES.get(className) == null) {
                    // A missing class or a failed creation throws; getMessage(String) catches the
                    // exception and returns an empty string.
                    Class<?> clazz = Class.forName(className);
                    messageGeneration = (IMessageGeneration) InstanceManager.createBean(clazz);
                    INSTANCES.put(className, messageGeneration);
                }
            }
        }
        return INSTANCES.get(className);
    }

    private static IMessageGeneration getDefaultMessageGeneration() {
        if (defaultMessageGeneration == null) {
            defaultMessageGeneration = new DefaultMessageGeneration();
        }
        return defaultMessageGeneration;
    }

    public static void setDefaultMessageGeneration(IMessageGeneration defaultMessageGeneration) {
        MessageGenerationManager.defaultMessageGeneration = defaultMessageGeneration;
    }

    public static String getMessage() {
        // Picks a uniformly random configured topic: with three topics, nextInt(3) yields an index
        // from 0 to 2. This call sits outside the try block, so an empty topic array makes nextInt
        // throw to the caller.
        String topic = CommonConfig.getTopics()[new Random().nextInt(CommonConfig.getTopics().length)];
        return getMessage(topic);
    }

    public static String getMessage(String topic) {
        try {
            IMessageGeneration messageGeneration = getMessageGeneration(topic);
            if (messageGeneration == null) {
                return "";
            }
            return messageGeneration.getMessage(topic);
        } catch (Exception e) {
            LOGGER.error("Test Message生成异常", e);
        }
        return "";
    }

    private static IMessageGeneration getMessageGeneration(String topic) throws Exception {
        String className;
        // the part of the topic before the first dash selects the configured class
        if (topic != null && topic.contains(SPLIT_DASH)) {
            // For example, topic "order-1" is looked up as "order", and "a-b-c" as "a".
            className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf(SPLIT_DASH)));
        }
        else {
            className = TopicActionConfig.getClass(topic);
        }
        IMessageGeneration messageGeneration;
        // A null or empty class name means the topic has no configured generator, so the default
        // one is used.
        if (!StringUtil.isEmpty(className)) {
            messageGeneration = createMessageGeneration(className);
        }
        else {
            messageGeneration = getDefaultMessageGeneration();
        }
        return messageGeneration;
    }

}

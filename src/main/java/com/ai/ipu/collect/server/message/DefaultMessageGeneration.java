/*
 * Builds a JSON test message holding the given topic, a fixed imei value and the current time in
 * milliseconds as a string, then returns it encoded by MessageUtil.getEncodeContent.
 */
package com.ai.ipu.collect.server.message;

import com.ai.ipu.collect.server.util.MessageUtil;
import com.alibaba.fastjson.JSONObject;

public class DefaultMessageGeneration implements IMessageGeneration {

    private static final String IMEI_TEST = "imeiTest";

    private static String buildMessage(String topic) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("topic", topic);
        jsonObject.put("imei", IMEI_TEST);
        jsonObject.put("sendTime", System.currentTimeMillis() + "");
        return jsonObject.toString();
    }

    @Override
    public String getMessage(String topic) {
        return MessageUtil.getEncodeContent(buildMessage(topic));
    }
}

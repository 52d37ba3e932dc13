/*
 * Produces the message text for a topic; MessageGenerationManager picks an implementation per
 * topic.
 */
package com.ai.ipu.collect.server.message;

public interface IMessageGeneration {
	String getMessage(String topic);
}

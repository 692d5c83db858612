/*
 * Single method that maps a stored content string to an object.
 */
package org.zj2.lite.sdk.asynctask.handler;

/**
 * 任务内容反序列化，处理器实现时替代默认的反序列化
 */
public interface AsyncContentDeserializer {
    Object deserialize(String taskContent);
}

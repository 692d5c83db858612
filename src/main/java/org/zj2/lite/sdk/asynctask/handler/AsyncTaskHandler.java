/*
 * Marker for task handlers, with a static helper that derives a handler class's domain code.
 */
package org.zj2.lite.sdk.asynctask.handler;

import org.zj2.lite.sdk.asynctask.AsyncTaskReference;

/**
 * 异步任务处理器标记
 */
public interface AsyncTaskHandler {
    /**
     * AsyncTaskReference的第一个域，没有时取类名
     */
    static String getTaskDomainCode(Class<?> handlerType) {
        AsyncTaskReference annotation = handlerType.getAnnotation(AsyncTaskReference.class);
        // Only the first domain counts: domain = {"a", "b"} gives "a", and an empty array falls
        // back to the simple class name.
        return annotation == null || annotation.domain().length == 0 ? handlerType.getSimpleName() : annotation.domain()[0];
    }
}

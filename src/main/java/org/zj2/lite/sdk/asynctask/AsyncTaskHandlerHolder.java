/*
 * Wraps one task handler bean together with the settings from its AsyncTaskReference annotation:
 * domains, task type, job and job-item executors, and lock lease time. of builds a holder only for
 * annotated handlers. The constructor checks which optional interfaces the handler implements.
 * Domain matching, serialization and deserialization use the handler's own logic when it has it,
 * and otherwise fall back to the annotation domains, the default serializer, or JSON parsing into
 * the handler's generic content type.
 */
package org.zj2.lite.sdk.asynctask;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.support.AopUtils;
import org.zj2.lite.common.Supportable;
import org.zj2.lite.common.util.CollUtil;
import org.zj2.lite.sdk.asynctask.handler.AsyncBatchTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncContentDeserializer;
import org.zj2.lite.sdk.asynctask.handler.AsyncContentSerializer;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleHandler;
import org.zj2.lite.spring.SpringUtil;
import org.zj2.lite.util.AsyncUtil;

/**
 * 异步任务处理类
 */
class AsyncTaskHandlerHolder implements Supportable<String> {
    private final Supportable supportable;
    private final AsyncContentSerializer serializer;
    private final AsyncContentDeserializer deserializer;
    private final AsyncTaskHandler handler;
    private final Class<?> taskContentType;
    private String[] domains;
    private String taskType;
    private Executor threadPool;
    private Executor batchThreadPool;
    private long lockTime;

    public static AsyncTaskHandlerHolder of(AsyncTaskHandler handler, Map<String, Executor> executorMap) {
        // The annotation is read from the target class, so it is found behind an AOP proxy.
        Class<?> handlerType = AopUtils.getTargetClass(handler);
        AsyncTaskReference annotation = handlerType.getAnnotation(AsyncTaskReference.class);
        if (annotation == null) {
            return null;
        }
        AsyncTaskHandlerHolder holder = new AsyncTaskHandlerHolder(handlerType, handler);
        holder.domains = annotation.domain();
        holder.taskType = annotation.taskType();
        holder.threadPool = getExecutor(executorMap, annotation.jobThreadPool());
        // An empty jobItemThreadPool leaves the batch pool null; any other name goes through
        // getExecutor.
        holder.batchThreadPool = StringUtils.isEmpty(annotation.jobItemThreadPool()) ? null : getExecutor(executorMap, annotation.jobItemThreadPool());
        // The lease has a three-minute floor: e.g. lockTime 60000 becomes 180000, while 600000 is
        // kept.
        holder.lockTime = Math.max(annotation.lockTime(), 3 * 60 * 1000);
        return holder;
    }

    private static Executor getExecutor(Map<String, Executor> executorMap, String key) {
        // An empty map, an empty key or DEFAULT in any case selects the shared AsyncUtil executor;
        // an unknown name falls back to it as well.
        if (CollUtil.isEmpty(executorMap) || StringUtils.isEmpty(key) || StringUtils.equalsIgnoreCase(key, "DEFAULT")) {
            return AsyncUtil.getExecutor();
        }
        Executor executor = executorMap.get(key);
        return executor == null ? AsyncUtil.getExecutor() : executor;
    }

    private static Class<?> getTaskContentType(Class<?> handlerType) {
        if (AsyncTaskSingleHandler.class.isAssignableFrom(handlerType)) {
            // The content type is the first type argument of the single or batch handler
            // interface; a handler of neither kind gets null, and its content then deserializes to
            // null.
            return SpringUtil.getGenericType(handlerType, AsyncTaskSingleHandler.class, 0);
        } else if (AsyncBatchTaskHandler.class.isAssignableFrom(handlerType)) {
            return SpringUtil.getGenericType(handlerType, AsyncBatchTaskHandler.class, 0);
        }
        return null;
    }

    private AsyncTaskHandlerHolder(Class<?> handlerType, AsyncTaskHandler handler) {
        this.handler = handler;
        this.supportable = handler instanceof Supportable ? ((Supportable) handler) : null;
        this.serializer = handler instanceof AsyncContentSerializer ? ((AsyncContentSerializer) handler) : null;
        this.deserializer = handler instanceof AsyncContentDeserializer ? ((AsyncContentDeserializer) handler) : null;
        // The generic type is looked up only when the handler does not deserialize content itself.
        this.taskContentType = deserializer == null ? getTaskContentType(handlerType) : null;
    }

    @Override
    public boolean supports(String domain) {
        if (supportable != null) {
            // A handler implementing Supportable decides alone, and the annotation domains are
            // ignored.
            return supportable.supports(domain);
        }
        if (domains != null && domains.length > 0) {
            for (String d : domains) {
                // Domains match case-insensitively; with no domains, nothing is supported.
                if (StringUtils.equalsIgnoreCase(d, domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String serializeContent(Object taskContent) {
        if (taskContent == null) {
            return null;
        }
        if (serializer != null) {
            return serializer.serialize(taskContent);
        }
        return AsyncContentSerializer.defaultSerialize(taskContent);
    }

    public Object deserializeContent(String taskContent) {
        // Null or empty text gives null; String content is returned unparsed, and other types are
        // parsed by fastjson.
        if (StringUtils.isEmpty(taskContent)) {
            return null;
        }
        if (deserializer != null) {
            return deserializer.deserialize(taskContent);
        }
        if (this.taskContentType == null) {
            return null;
        }
        if (this.taskContentType == String.class) {
            return taskContent;
        }
        return JSON.parseObject(taskContent, taskContentType);
    }

    public Supportable getSupportable() {
        return supportable;
    }

    public AsyncContentSerializer getSerializer() {
        return serializer;
    }

    public AsyncContentDeserializer getDeserializer() {
        return deserializer;
    }

    public AsyncTaskHandler getHandler() {
        return handler;
    }

    public Class<?> getTaskContentType() {
        return taskContentType;
    }

    public String[] getDomains() {
        return domains;
    }

    public String getTaskType() {
        return taskType;
    }

    public Executor getThreadPool() {
        return threadPool;
    }

    public Executor getBatchThreadPool() {
        return batchThreadPool;
    }

    public long getLockTime() {
        return lockTime;
    }
}

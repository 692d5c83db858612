/*
 * Converts task content to the stored string form; defaultSerialize is the fastjson-based
 * fallback.
 */
package org.zj2.lite.sdk.asynctask.handler;

import com.alibaba.fastjson.JSON;

/**
 * 任务内容序列化，处理器实现时替代默认的序列化
 */
public interface AsyncContentSerializer {
    String serialize(Object taskContent);

    /**
     * null仍为null，字符串原样，其余转为JSON
     */
    static String defaultSerialize(Object content) {
        if (content == null || content instanceof String) {
            // The cast holds in both branches, since null can be cast to String.
            return (String) content;
        }
        return JSON.toJSONString(content);
    }
}

/*
 * Unchecked exception whose only state is the message given to its constructor.
 */
package org.zj2.lite.common.data.result;

/**
 * 业务错误：预期内的失败
 */
public class ServiceError extends RuntimeException {
    public ServiceError(String message) {
        super(message);
    }
}

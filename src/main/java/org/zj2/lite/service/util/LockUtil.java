/*
 * Gives a Redisson distributed lock for a key, fetching the RedissonClient bean through SpringUtil
 * on every call.
 */
package org.zj2.lite.service.util;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.zj2.lite.spring.SpringUtil;

public class LockUtil {
    /**
     * Redis分布式锁
     */
    public static RLock getRLock(String key) {
        return SpringUtil.getBean(RedissonClient.class).getLock(key);
    }
}

/*
 * Identifies the service by its spring.application.name property, and the process by the runtime
 * MXBean name read once when the class loads.
 */
package org.zj2.lite.util;

import java.lang.management.ManagementFactory;

import org.springframework.core.env.Environment;
import org.zj2.lite.spring.SpringUtil;

public class ServiceInfo {
    /**
     * pid@host: one id per running process
     */
    private static final String SERVER_ID = ManagementFactory.getRuntimeMXBean().getName();

    public static String serviceName() {
        // Null when the property is not set.
        return SpringUtil.getBean(Environment.class).getProperty("spring.application.name");
    }

    public static String serverId() {
        return SERVER_ID;
    }
}

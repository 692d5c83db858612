/*
 * Spring Boot auto-configuration that wires the async task beans once a JdbcTemplate is available:
 * JDBC storage, the manager, the clear job and the SpringUtil helper. It also turns on scheduling.
 */
package org.zj2.lite.sdk.asynctask;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.JdbcTemplateAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.zj2.lite.sdk.asynctask.domain.AsyncTaskDomain;
import org.zj2.lite.spring.SpringUtil;

/**
 * 异步任务自动配置
 */
@AutoConfiguration(after = JdbcTemplateAutoConfiguration.class)
@EnableScheduling
public class AsyncTaskAutoConfiguration {
    /**
     * Declared static so the helper can be created without first building this configuration; the
     * manager bean refers to it by this method's name.
     */
    @Bean
    public static SpringUtil springUtil() {
        return new SpringUtil();
    }

    /**
     * Storage needs the JdbcTemplate, which is why this configuration is ordered after the JDBC
     * template auto-configuration.
     */
    @Bean
    public AsyncTaskDomain asyncTaskDomain(JdbcTemplate jdbcTemplate) {
        return new AsyncTaskDomain(jdbcTemplate);
    }

    /**
     * 初始化时通过SpringUtil查找处理器、监听器和线程池
     */
    @Bean
    @DependsOn("springUtil")
    public AsyncTaskManager asyncTaskManager() {
        return new AsyncTaskManager();
    }

    @Bean
    AsyncTaskClearJob asyncTaskClearJob() {
        return new AsyncTaskClearJob();
    }
}

/*
 * Runtime annotation on handler or listener classes naming their task domains, task type, executor
 * bean names and a lock time, whose default 3 * 60 * 1000 is 180000 ms, three minutes.
 */
package org.zj2.lite.sdk.asynctask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记异步任务处理器或监听器
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncTaskReference {
    /**
     * 任务域
     */
    String[] domain() default {};

    String taskType() default "";

    /**
     * 作业线程池：Executor bean的名称
     */
    String jobThreadPool() default "DEFAULT";

    /**
     * 批量子项线程池，为空时逐项执行
     */
    String jobItemThreadPool() default "";

    /**
     * 锁定时间(ms)
     */
    long lockTime() default 3 * 60 * 1000;
}

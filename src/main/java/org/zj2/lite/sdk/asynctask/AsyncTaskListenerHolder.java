/*
 * Wraps a listener so it gets start, progress and completion events only for jobs whose task
 * domain it accepts. Each event method checks supports first and drops the event when the check
 * fails.
 */
package org.zj2.lite.sdk.asynctask;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.support.AopUtils;
import org.zj2.lite.common.Supportable;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskListener;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 只把任务域匹配的作业事件转给监听器
 */
class AsyncTaskListenerHolder implements AsyncTaskListener {
    private final AsyncTaskListener listener;
    private final String[] domains;

    private AsyncTaskListenerHolder(AsyncTaskListener listener) {
        this.listener = listener;
        // AopUtils resolves the real class behind a Spring proxy, so an annotation on a proxied
        // bean is still found.
        AsyncTaskReference annotation = AopUtils.getTargetClass(listener).getAnnotation(AsyncTaskReference.class);
        // Without the annotation the domains are null, which supports treats as listening to every
        // domain.
        this.domains = annotation == null ? null : annotation.domain();
    }

    public static AsyncTaskListenerHolder of(AsyncTaskListener listener) {
        return new AsyncTaskListenerHolder(listener);
    }

    /**
     * Supportable的监听器自己判断，否则看AsyncTaskReference的域，都没有时监听所有任务
     */
    @SuppressWarnings("unchecked")
    private boolean supports(AsyncTaskJob job) {
        if (listener instanceof Supportable) {
            // The listener's own test takes priority, so its annotated domains are then ignored;
            // the cast assumes it tests the domain code string.
            return ((Supportable<String>) listener).supports(job.getTaskDomainCode());
        }
        // Matching ignores case: domain "Order" accepts a job whose domain code is "ORDER".
        return domains == null || domains.length == 0 || StringUtils.equalsAnyIgnoreCase(job.getTaskDomainCode(), domains);
    }

    @Override
    public void onStart(AsyncTaskJob job) {
        if (supports(job)) {
            listener.onStart(job);
        }
    }

    @Override
    public void onProcess(AsyncTaskJob job, int totalProcess, int currentProcess, int successCount, int failureCount) {
        if (supports(job)) {
            listener.onProcess(job, totalProcess, currentProcess, successCount, failureCount);
        }
    }

    @Override
    public void onCompleted(AsyncTaskJob job, HandleStatusEnum status) {
        if (supports(job)) {
            listener.onCompleted(job, status);
        }
    }
}

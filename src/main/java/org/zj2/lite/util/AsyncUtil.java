/*
 * Runs work on one shared cached pool of daemon threads. It can also queue runnables per key:
 * those that share a key run one after another in the order submitted, while different keys run in
 * parallel.
 */
package org.zj2.lite.util;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncUtil {
    private static final Logger log = LoggerFactory.getLogger(AsyncUtil.class);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "async-util");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * 每个key最后提交的任务，同一个key的任务按提交顺序执行
     */
    private static final Map<String, CompletableFuture<Void>> KEY_TAILS = new ConcurrentHashMap<>();

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    public static void execute(String key, Runnable runnable) {
        // compute is atomic per key, so concurrent calls chain one behind another; when a key has
        // no tail, the chain starts from an already completed future. The catch keeps each stage
        // from completing exceptionally, which would make every stage chained after it skip its
        // runnable.
        CompletableFuture<Void> tail = KEY_TAILS.compute(key, (k, last) -> (last == null ? CompletableFuture.<Void>completedFuture(null) : last)
                .thenRunAsync(() -> {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        log.error("异步执行异常", e);
                    }
                }, EXECUTOR));
        // Removes the entry only if it still points at this stage; if another runnable was chained
        // on meanwhile, the newer tail stays.
        tail.thenRun(() -> KEY_TAILS.remove(key, tail));
    }

    /**
     * 随机等待1~5秒
     */
    public static void randomStagger() {
        try {
            // nextLong(1000, 5000) yields 1000 to 4999 ms. On interrupt, the flag is set again so
            // that callers can still see it.
            Thread.sleep(ThreadLocalRandom.current().nextLong(1000, 5000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

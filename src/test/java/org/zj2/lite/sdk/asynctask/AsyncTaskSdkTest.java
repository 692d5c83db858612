/*
 * Exercises the async task SDK end to end inside one Spring Boot context. Tasks are added through
 * AsyncTasks or AsyncTaskManager, and the static await helper polls each task until its status
 * code reaches OK or higher. Assertions then read results, progress counts, listener events and
 * rows in async_task and async_task_job through JdbcTemplate. The nested handlers serve the
 * domains single, batch, text and any custom- prefix. They record what they see in static
 * collections, so tests use fresh lock keys or read by task id.
 */
package org.zj2.lite.sdk.asynctask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.zj2.lite.common.Supportable;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.example.ExportExampleApplication.LinesExportHandler;
import org.zj2.lite.example.ExportExampleApplication.LocalFolderUploader;
import org.zj2.lite.sdk.asynctask.domain.AsyncTaskDomain;
import org.zj2.lite.sdk.asynctask.handler.AsyncBatchTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncContentDeserializer;
import org.zj2.lite.sdk.asynctask.handler.AsyncContentSerializer;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskContext;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskHandler;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskListener;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleContext;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleHandler;
import org.zj2.lite.sdk.asynctask.handler.fileexport.AsyncExportFile;
import org.zj2.lite.sdk.asynctask.handler.fileexport.AsyncExportFileUploader;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskInsertReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskResult;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.constant.HandleStatusEnum;
import org.zj2.lite.spring.SpringUtil;
import org.zj2.lite.util.AsyncUtil;

@SpringBootTest(classes = AsyncTaskSdkTest.TestApp.class)
@DirtiesContext
class AsyncTaskSdkTest {
    @Autowired
    AsyncTaskManager manager;
    @Autowired
    AsyncTaskDomain domain;
    @Autowired
    JdbcTemplate jdbcTemplate;
    /**
     * The listener beans are injected so that the test reads the same instances the SDK notifies.
     */
    @Autowired
    SingleListener singleListener;
    @Autowired
    BatchListener batchListener;

    @Test
    void singleTaskRunsHandlerWithContentAsCreator() throws Exception {
        // The user is set on the test thread, while the handler records
        // AuthContext.currentUserId() on the thread that runs the job. Finding u1 in USERS shows
        // that the creator reached that thread.
        AuthContext.mock("u1", "User One");
        String taskId = AsyncTasks.task("single").taskContent(Map.of("value", "v1")).addTask();
        AsyncTask task = await(taskId);
        assertEquals(HandleStatusEnum.OK, task.getStatus());
        // The handler stores content.value as its result, so "v1" comes back as the result text.
        assertEquals("v1", task.getResult().getResult());
        assertEquals("u1", SingleHandler.USERS.get(taskId));
    }

    @Test
    void handlerErrorsEndFailureOrError() throws Exception {
        // await stops polling on any code of OK or higher, so failed tasks also end the wait.
        AsyncTaskResult failed = await(AsyncTasks.task("single").taskContent(Map.of("action", "fail")).addTask()).getResult();
        AsyncTaskResult errored = await(AsyncTasks.task("single").taskContent(Map.of("action", "error")).addTask()).getResult();
        // Status code and remark are compared as a pair. A ServiceError ends FAILURE (3) with its
        // message as the remark, and any other throwable ends ERROR (4).
        assertEquals(List.of(HandleStatusEnum.FAILURE.getCode(), "bad input"), List.of(failed.getStatus(), failed.getRemark()));
        assertEquals(List.of(HandleStatusEnum.ERROR.getCode(), "boom"), List.of(errored.getStatus(), errored.getRemark()));
    }

    @Test
    void batchTaskCountsItemsOnItemPool() throws Exception {
        AsyncTaskResult result = await(AsyncTasks.task("batch").taskContent(List.of(1, -1, 2)).addTask()).getResult();
        // Items 1, -1 and 2, where -1 throws a ServiceError. The expected result is status OK
        // despite the failed item, with total 3, current 3, success 2 and failure 1.
        assertEquals(List.of(HandleStatusEnum.OK.getCode(), 3, 3, 2, 1),
                List.of(result.getStatus(), result.getTotalProcess(), result.getCurrentProcess(), result.getSuccessCount(), result.getFailureCount()));
        // THREADS is static and only BatchHandler fills it. Every name must start with item-, the
        // prefix of the itemPool executor named in the handler's jobItemThreadPool.
        assertTrue(BatchHandler.THREADS.stream().allMatch(name -> name.startsWith("item-")), BatchHandler.THREADS.toString());
    }

    @Test
    void listenersHearOnlyTheirDomain() throws Exception {
        String taskId = await(AsyncTasks.task("single").taskContent(Map.of()).addTask()).getTaskId();
        // Waits up to 50 times 100 ms, about five seconds, for three events to be recorded after
        // the task has finished.
        for (int i = 0; i < 50 && singleListener.events(taskId).size() < 3; i++) {
            Thread.sleep(100);
        }
        // The order matters: start, then a progress event, then completion with OK.
        assertEquals(List.of("start", "process", "completed:OK"), singleListener.events(taskId));
        // BatchListener supports only the batch domain, so a single task leaves its list empty;
        // events() creates that empty list on this read.
        assertTrue(batchListener.events(taskId).isEmpty());
    }

    @Test
    void addTaskIfAbsentRefusesWhileValidTaskHoldsLockKey() {
        // A nanoTime suffix keeps the lock key unique per run, so no task from another test holds
        // it.
        AsyncTaskReq req = new AsyncTaskReq().setTaskDomainCode("single").setTaskLockKey("absent-" + System.nanoTime()).setTaskContent(Map.of());
        AsyncTask first = manager.addTask(req, true);
        assertNotNull(first);
        // While the first task is valid and holds the key, the if-absent add returns null instead
        // of a task.
        assertNull(manager.addTask(req, true));
        assertTrue(first.cancel());
        // After the first task is cancelled, the key is free again, and the second task is
        // cancelled as well.
        assertTrue(manager.addTask(req, true).cancel());
    }

    @Test
    void tasksSharingLockKeyDoNotOverlap() throws Exception {
        // Both tasks sleep for a second in the handler, and MAX_RUNNING records the peak number
        // sleeping at once.
        String lockKey = "lock-" + System.nanoTime();
        String first = AsyncTasks.task("single").taskLockKey(lockKey).taskContent(Map.of("action", "sleep")).addTask();
        String second = AsyncTasks.task("single").taskLockKey(lockKey).taskContent(Map.of("action", "sleep")).addTask();
        assertEquals(HandleStatusEnum.OK, await(first).getStatus());
        assertEquals(HandleStatusEnum.OK, await(second).getStatus());
        // Only sleep actions touch RUNNING and MAX_RUNNING, so a peak of 1 shows that the two jobs
        // never overlapped.
        assertEquals(1, SingleHandler.MAX_RUNNING.get());
    }

    @Test
    void onlyWaitingTaskCanBeCancelledAndOnlyValidTaskStarts() throws Exception {
        AsyncTask waiting = manager.addTask(new AsyncTaskReq().setTaskDomainCode("single").setTaskContent(Map.of()), false);
        // A waiting task can be cancelled. After that, a fresh instance refuses to start, and the
        // handler never sees its id.
        assertTrue(waiting.cancel());
        assertFalse(manager.getTask(waiting.getTaskId()).start());
        assertEquals(HandleStatusEnum.CANCELED, waiting.getStatus());
        assertFalse(SingleHandler.USERS.containsKey(waiting.getTaskId()));

        AsyncTask finished = await(AsyncTasks.task("single").taskContent(Map.of()).addTask());
        assertFalse(manager.getTask(finished.getTaskId()).cancel());
        assertEquals(HandleStatusEnum.OK, finished.getStatus());

        // An expireIn of -1000 makes the task expired as soon as it is added, so start returns
        // false.
        assertFalse(manager.addTask(new AsyncTaskReq().setTaskDomainCode("single").setExpireIn(-1000), false).start());
    }

    @Test
    void retryRunsFinishedTaskOnceWithNewJob() throws Exception {
        String taskId = await(AsyncTasks.task("single").taskContent(Map.of()).addTask()).getTaskId();
        // the monitor holds one instance per task id and drops the finished one on its next pass
        Thread.sleep(2000);
        // Two instances of one task. The first retry succeeds; the second instance was loaded
        // before that retry, and its retry is refused, so a finished task reruns once.
        AsyncTask first = manager.getTask(taskId);
        AsyncTask stale = manager.getTask(taskId);
        assertTrue(first.retry());
        assertFalse(stale.retry());
        assertEquals(HandleStatusEnum.OK, await(taskId).getStatus());
        // Two job rows: the first run and the retry.
        assertEquals(2, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM async_task_job WHERE async_task_id = ?", Integer.class, taskId));

        AsyncTask waiting = manager.addTask(new AsyncTaskReq().setTaskDomainCode("single").setTaskContent(Map.of()), false);
        // Retry applies only to finished tasks, so a waiting task is refused and then cancelled.
        assertFalse(waiting.retry());
        waiting.cancel();
    }

    @Test
    void unknownTaskOrDomainIsRefused() {
        assertNull(manager.getTask("0"));
        // Adding to a domain that no handler supports throws ServiceError.
        assertThrows(ServiceError.class, () -> AsyncTasks.task("unknown").addTask());
        AsyncTaskInsertReq req = new AsyncTaskInsertReq();
        req.setTaskDomainCode("unknown");
        // A row inserted directly with an unknown domain does exist, so loading it throws instead
        // of returning null; the row is removed afterwards.
        String taskId = domain.insertTask(req).getAsyncTaskId();
        assertThrows(ServiceError.class, () -> manager.getTask(taskId));
        domain.removeTask(taskId);
    }

    @Test
    void monitorTakesOverTaskWhoseHeartbeatStopped() throws Exception {
        String taskId = manager.addTask(new AsyncTaskReq().setTaskDomainCode("single").setTaskContent(Map.of("value", "taken")), false).getTaskId();
        // Marks the waiting task as handling, with a heartbeat 120,000 ms (two minutes) old, as if
        // the server running it had stopped.
        jdbcTemplate.update("UPDATE async_task SET task_status = ?, task_heartbeat = ? WHERE async_task_id = ?",
                HandleStatusEnum.HANDLING.getCode(), System.currentTimeMillis() - 120_000, taskId);
        // One monitor pass, run directly on this thread.
        new AsyncTaskMonitor(manager).run();
        AsyncTask task = await(taskId);
        assertEquals(HandleStatusEnum.OK, task.getStatus());
        // The content value reaching the result shows that the handler ran after the takeover.
        assertEquals("taken", task.getResult().getResult());
    }

    @Test
    void dailyClearRemovesTasksExpiredBeforeCutOffWithJobs(@Autowired AsyncTaskClearJob clearJob) throws Exception {
        String old = await(AsyncTasks.task("single").taskContent(Map.of()).addTask()).getTaskId();
        String recent = await(AsyncTasks.task("single").taskContent(Map.of()).addTask()).getTaskId();
        long now = System.currentTimeMillis();
        // Sets the expiry 31 days back for one task and 29 days back for the other, so the test
        // passes only if the cut-off lies between those two ages.
        jdbcTemplate.update("UPDATE async_task SET task_expire_time = ? WHERE async_task_id = ?", now - TimeUnit.DAYS.toMillis(31), old);
        jdbcTemplate.update("UPDATE async_task SET task_expire_time = ? WHERE async_task_id = ?", now - TimeUnit.DAYS.toMillis(29), recent);
        clearJob.clearExpireTask();
        assertNull(manager.getTask(old));
        assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM async_task_job WHERE async_task_id = ?", Integer.class, old));
        assertNotNull(manager.getTask(recent));
    }

    @Test
    void exportUploadsFileAndRemovesTemporaryFile(@Autowired LinesExportHandler handler, @Autowired AsyncExportFileUploader uploader) throws Exception {
        // Snapshots the export temp folder before the run; an identical listing afterwards shows
        // that no temporary file was left.
        File tempFolder = new File("/var/log/app/exportTemp");
        tempFolder.mkdirs();
        Set<String> tempFiles = Set.of(tempFolder.list());
        AsyncTaskResult result = await(handler.addExportTask(List.of("a", "b"))).getResult();
        AsyncExportFile file = JSON.parseObject(result.getResult(), AsyncExportFile.class);
        // Reads back the uploader's file: URI, where two lines became a, newline, b.
        assertEquals("a\nb", Files.readString(Path.of(URI.create(file.getFileUrl()))));
        assertEquals(result.getTotalProcess(), result.getCurrentProcess());
        assertEquals(tempFiles, Set.of(tempFolder.list()));

        // Without an uploader on the handler, the export must end FAILURE with the upload error
        // remark. The finally block puts the uploader back for later tests in the same context.
        ReflectionTestUtils.setField(handler, "fileUploader", null);
        try {
            result = await(handler.addExportTask(List.of("c"))).getResult();
            assertEquals(List.of(HandleStatusEnum.FAILURE.getCode(), "无法上传文件"), List.of(result.getStatus(), result.getRemark()));
        } finally {
            ReflectionTestUtils.setField(handler, "fileUploader", uploader);
        }
    }

    @Test
    void contentAsTextOrThroughHandlersOwnSerializer() throws Exception {
        // The text handler takes a String, so content that is not JSON comes back unchanged.
        assertEquals("not {json", await(AsyncTasks.task("text").taskContent("not {json").addTask()).getResult().getResult());
        String custom = AsyncTasks.task("custom-a").taskContent("abc").addTask();
        assertEquals("abc", await(custom).getResult().getResult());
        // The stored column shows that CustomHandler's serializer ran: "abc" is saved as "X:abc",
        // and the handler still receives "abc".
        assertEquals("X:abc", jdbcTemplate.queryForObject("SELECT task_content FROM async_task WHERE async_task_id = ?", String.class, custom));
    }

    @Test
    void holderAndContextRules() {
        // A handler that implements neither the single nor the batch interface gets no holder.
        assertNull(AsyncTaskHandlerHolder.of(new AsyncTaskHandler() {}, Map.of()));
        AsyncTaskHandlerHolder holder = AsyncTaskHandlerHolder.of(new TextHandler(), Map.of("other", Runnable::run));
        // With only an unrelated entry named other in the pool map, the test expects AsyncUtil's
        // shared executor.
        assertSame(AsyncUtil.getExecutor(), holder.getThreadPool());
        // Expects 180,000 ms, three minutes, even though TextHandler's annotation gives lockTime =
        // 1000.
        assertEquals(180_000, holder.getLockTime());
        // The test expects the text domain's holder to accept TEXT in upper case.
        assertTrue(holder.supports("TEXT"));

        List<HandleStatusEnum> completed = new ArrayList<>();
        // A bare context whose complete0 only records the status it completes with.
        AbstractAsyncTaskContext<Object> context = new AbstractAsyncTaskContext<>(null) {
            @Override
            protected void complete0(HandleStatusEnum status, String remark, Object result) {
                completed.add(status);
            }
        };
        context.setHandleStatus(HandleStatusEnum.HANDLING);
        context.complete(null);
        context.setHandleStatus(HandleStatusEnum.FAILURE);
        context.complete(null);
        context.clearResult();
        context.complete(null);
        // Traced: HANDLING completes as OK, an explicit FAILURE is kept, and clearResult resets
        // the state, so the next complete gives OK again.
        assertEquals(List.of(HandleStatusEnum.OK, HandleStatusEnum.FAILURE, HandleStatusEnum.OK), completed);
    }

    static AsyncTask await(String taskId) throws InterruptedException {
        AsyncTask task = SpringUtil.getBean(AsyncTaskManager.class).getTask(taskId);
        // Codes below OK, meaning waiting or handling, keep polling. After at most 300 times 100
        // ms, about 30 seconds, the task is returned unfinished and the caller's assertions fail.
        for (int i = 0; i < 300 && task.getStatus().getCode() < HandleStatusEnum.OK.getCode(); i++) {
            Thread.sleep(100);
        }
        return task;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({SingleHandler.class, BatchHandler.class, TextHandler.class, CustomHandler.class, SingleListener.class, BatchListener.class,
            LinesExportHandler.class, LocalFolderUploader.class})
    static class TestApp {
        // This bean is named itemPool, matching BatchHandler's jobItemThreadPool;
        // SimpleAsyncTaskExecutor starts a new thread per item, named item- plus a counter.
        @Bean
        Executor itemPool() {
            return new SimpleAsyncTaskExecutor("item-");
        }
    }

    /**
     * content.action: fail throws a ServiceError, error any other throwable, sleep holds the job
     * for a second
     */
    @AsyncTaskReference(domain = "single")
    static class SingleHandler implements AsyncTaskSingleHandler<Map<String, Object>> {
        /**
         * Maps each task id to the user id seen inside the handler; String.valueOf turns a missing
         * user into "null".
         */
        static final Map<String, String> USERS = new ConcurrentHashMap<>();
        static final AtomicInteger RUNNING = new AtomicInteger();
        static final AtomicInteger MAX_RUNNING = new AtomicInteger();

        @Override
        public void handle(AsyncTaskSingleContext<Map<String, Object>> context, Map<String, Object> content) throws Throwable {
            USERS.put(context.getTaskId(), String.valueOf(AuthContext.currentUserId()));
            context.setTotalProcess(1);
            Object action = content.get("action");
            if ("fail".equals(action)) {
                throw new ServiceError("bad input");
            } else if ("error".equals(action)) {
                throw new IllegalStateException("boom");
            } else if ("sleep".equals(action)) {
                // Raises MAX_RUNNING to the current number of sleeping jobs if that number is
                // higher.
                MAX_RUNNING.accumulateAndGet(RUNNING.incrementAndGet(), Math::max);
                Thread.sleep(1000);
                RUNNING.decrementAndGet();
            }
            // Without a value entry, the result is null.
            context.setHandleResult(content.get("value"));
        }
    }

    /**
     * A negative item fails.
     */
    @AsyncTaskReference(domain = "batch", jobItemThreadPool = "itemPool")
    static class BatchHandler implements AsyncBatchTaskHandler<List<Integer>, Integer> {
        static final Collection<String> THREADS = new CopyOnWriteArrayList<>();

        @Override
        public Collection<Integer> getTaskItems(AsyncTaskContext<List<Integer>> context, List<Integer> content) {
            return content;
        }

        @Override
        public void handleItem(AsyncTaskContext<List<Integer>> context, Integer item) {
            THREADS.add(Thread.currentThread().getName());
            if (item < 0) {
                // The ServiceError marks only this item as failed; the batch test still expects
                // the task to end OK.
                throw new ServiceError("negative");
            }
        }
    }

    @AsyncTaskReference(domain = "text", lockTime = 1000)
    static class TextHandler implements AsyncTaskSingleHandler<String> {
        @Override
        public void handle(AsyncTaskSingleContext<String> context, String content) {
            context.setHandleResult(content);
        }
    }

    /**
     * Serves every domain starting with "custom-" and stores its content with a prefix.
     */
    @AsyncTaskReference
    static class CustomHandler implements AsyncTaskSingleHandler<Object>, AsyncContentSerializer, AsyncContentDeserializer, Supportable<String> {
        @Override
        public void handle(AsyncTaskSingleContext<Object> context, Object content) {
            context.setHandleResult(content);
        }

        @Override
        public String serialize(Object content) {
            // Adds a two-character prefix, and deserialize drops the first two characters, so abc
            // is stored as X:abc and read back as abc.
            return "X:" + content;
        }

        @Override
        public Object deserialize(String content) {
            return content.substring(2);
        }

        @Override
        public boolean supports(String domain) {
            // The annotation names no domain, so this method decides; for example, custom-a
            // matches.
            return domain.startsWith("custom-");
        }
    }

    static class RecordingListener implements AsyncTaskListener {
        private final Map<String, List<String>> events = new ConcurrentHashMap<>();

        List<String> events(String taskId) {
            // computeIfAbsent lets a read before any event return the list that later events fill.
            // CopyOnWriteArrayList is used because job threads add while the test thread reads.
            return events.computeIfAbsent(taskId, k -> new CopyOnWriteArrayList<>());
        }

        @Override
        public void onStart(AsyncTaskJob job) {
            events(job.getTaskId()).add("start");
        }

        @Override
        public void onProcess(AsyncTaskJob job, int totalProcess, int currentProcess, int successCount, int failureCount) {
            events(job.getTaskId()).add("process");
        }

        @Override
        public void onCompleted(AsyncTaskJob job, HandleStatusEnum status) {
            events(job.getTaskId()).add("completed:" + status);
        }
    }

    @AsyncTaskReference(domain = "single")
    static class SingleListener extends RecordingListener {
    }

    /**
     * SingleListener is limited by its annotation, while this listener picks its domain through
     * supports.
     */
    static class BatchListener extends RecordingListener implements Supportable<String> {
        @Override
        public boolean supports(String domain) {
            return "batch".equals(domain);
        }
    }
}

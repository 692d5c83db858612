package org.zj2.lite.sdk.asynctask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.annotation.DirtiesContext;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleContext;
import org.zj2.lite.sdk.asynctask.handler.AsyncTaskSingleHandler;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.constant.HandleStatusEnum;

@SpringBootTest(classes = AsyncTaskSdkTest.TestApp.class)
@DirtiesContext
class AsyncTaskSdkTest {
    @Autowired
    AsyncTaskManager manager;

    @Test
    void singleTaskRunsHandlerWithContentAsCreator() throws Exception {
        AuthContext.mock("u1", "User One");
        String taskId = AsyncTasks.task("single").taskContent(Map.of("value", "v1")).addTask();
        AsyncTask task = await(taskId);
        assertEquals(HandleStatusEnum.OK, task.getStatus());
        assertEquals("v1", task.getResult().getResult());
        assertEquals("u1", SingleHandler.USERS.get(taskId));
    }

    AsyncTask await(String taskId) throws InterruptedException {
        AsyncTask task = manager.getTask(taskId);
        for (int i = 0; i < 300 && task.getStatus().getCode() < HandleStatusEnum.OK.getCode(); i++) {
            Thread.sleep(100);
        }
        return task;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(SingleHandler.class)
    static class TestApp {
    }

    /**
     * content.action: fail throws a ServiceError, error any other throwable
     */
    @AsyncTaskReference(domain = "single")
    static class SingleHandler implements AsyncTaskSingleHandler<Map<String, Object>> {
        static final Map<String, String> USERS = new ConcurrentHashMap<>();

        @Override
        public void handle(AsyncTaskSingleContext<Map<String, Object>> context, Map<String, Object> content) throws Throwable {
            USERS.put(context.getTaskId(), String.valueOf(AuthContext.currentUserId()));
            Object action = content.get("action");
            if ("fail".equals(action)) {
                throw new ServiceError("bad input");
            } else if ("error".equals(action)) {
                throw new IllegalStateException("boom");
            }
            context.setHandleResult(content.get("value"));
        }
    }
}

/*
 * JDBC storage for tasks and their jobs. A task moves from waiting to handling when insertJob
 * claims it, and to a final status when updateJobResult writes the job outcome; reset puts it back
 * to waiting. Competing servers are kept apart by conditional updates: a status check guards
 * claiming and cancelling, and a version number guards reset and heartbeat changes. Each of these
 * reports whether exactly one row changed. Expired tasks are found by expiry time and removed
 * along with their jobs.
 */
package org.zj2.lite.sdk.asynctask.domain;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobCompleteReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobInsertReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncJobProcessReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskInsertReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskJobVO;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskResetReq;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskResult;
import org.zj2.lite.sdk.asynctask.vo.AsyncTaskVO;
import org.zj2.lite.service.auth.AuthContext;
import org.zj2.lite.service.constant.HandleStatusEnum;

/**
 * 异步任务存储：async_task与async_task_job表
 */
public class AsyncTaskDomain {
    /**
     * Status codes cached as Integer so they bind directly as query parameters.
     */
    private static final Integer WAIT_HANDLE = HandleStatusEnum.WAIT_HANDLE.getCode();
    private static final Integer HANDLING = HandleStatusEnum.HANDLING.getCode();

    private final JdbcTemplate jdbcTemplate;

    public AsyncTaskDomain(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 新任务为等待处理，心跳为当前时间，版本为0，创建人取当前用户
     */
    public AsyncTaskVO insertTask(AsyncTaskInsertReq req) {
        // The id is generated before the insert because it is needed to read the row back.
        String taskId = IdWorker.getIdStr();
        // Expiry and heartbeat are stored as epoch milliseconds, the unit the expiry and heartbeat
        // queries compare against; NOW(3) keeps millisecond precision for create_time.
        jdbcTemplate.update("INSERT INTO async_task (async_task_id, task_domain_code, task_type, task_lock_key, task_name, biz_order_type,"
                        + " biz_order_id, biz_order_no, main_order_type, main_order_id, main_order_no, task_content, task_status,"
                        + " task_expire_time, task_heartbeat, task_version, create_user, create_user_name, create_time)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?, NOW(3))", taskId, req.getTaskDomainCode(),
                req.getTaskType(), req.getTaskLockKey(), req.getTaskName(), req.getBizOrderType(), req.getBizOrderId(), req.getBizOrderNo(),
                req.getMainOrderType(), req.getMainOrderId(), req.getMainOrderNo(), req.getTaskContent(), WAIT_HANDLE, req.getTaskExpireTime(),
                System.currentTimeMillis(), AuthContext.currentUserId(), AuthContext.currentUsername());
        // Reads the stored row back so the caller also gets database-filled values such as
        // create_time.
        return getTask(taskId);
    }

    public AsyncTaskVO getTask(String taskId) {
        // Uses query rather than queryForObject so that an unknown id gives null instead of an
        // exception.
        List<AsyncTaskVO> tasks = jdbcTemplate.query("SELECT * FROM async_task WHERE async_task_id = ?", new BeanPropertyRowMapper<>(AsyncTaskVO.class), taskId);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public Integer getTaskStatus(String taskId) {
        // An unknown id gives null rather than an exception, as in getTask.
        List<Integer> status = jdbcTemplate.queryForList("SELECT task_status FROM async_task WHERE async_task_id = ?", Integer.class, taskId);
        return status.isEmpty() ? null : status.get(0);
    }

    /**
     * 任务的状态、备注、结果，及当前作业的进度
     */
    public AsyncTaskResult getTaskResult(String taskId) {
        // LEFT JOIN keeps the task row when it has no current job, leaving the progress fields
        // null; the aliases match the result bean's property names.
        List<AsyncTaskResult> results = jdbcTemplate.query("SELECT t.task_status AS status, t.task_remark AS remark, t.task_result AS result,"
                + " j.total_process, j.current_process, j.success_count, j.failure_count FROM async_task t"
                + " LEFT JOIN async_task_job j ON j.async_task_job_id = t.task_job_id WHERE t.async_task_id = ?", new BeanPropertyRowMapper<>(AsyncTaskResult.class), taskId);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * 是否有该锁定键的、等待或处理中、未过期的任务
     */
    public boolean existValidTask(String taskLockKey) {
        // Compared against now in epoch milliseconds, so a task whose expiry equals the current
        // millisecond still counts as valid.
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM async_task WHERE task_lock_key = ? AND task_status IN (?, ?) AND task_expire_time >= ?",
                Integer.class, taskLockKey, WAIT_HANDLE, HANDLING, System.currentTimeMillis());
        return count != null && count > 0;
    }

    public boolean reset(AsyncTaskResetReq req) {
        // Optimistic lock: the row changes only while its version still equals the caller's
        // current version, so of two servers resetting the same task, the second matches 0 rows
        // and gets false. COALESCE keeps the previous updater when the request gives null.
        return jdbcTemplate.update("UPDATE async_task SET task_status = ?, task_server = ?, task_heartbeat = ?, task_version = ?,"
                        + " update_user = COALESCE(?, update_user), update_user_name = COALESCE(?, update_user_name), update_time = NOW(3)"
                        + " WHERE async_task_id = ? AND task_version = ?", WAIT_HANDLE, req.getTaskServer(), req.getHeartbeat(), req.getNextVersion(),
                req.getUpdateUser(), req.getUpdateUserName(), req.getTaskId(), req.getCurrentVersion()) == 1;
    }

    public boolean updateHeartbeat(String taskId, String taskServer, long heartbeat, long nextVersion, long currentVersion) {
        // Same version check as reset; e.g. if another writer already moved the version from 5 to
        // 6, a caller still passing 5 changes nothing and gets false.
        return jdbcTemplate.update("UPDATE async_task SET task_server = ?, task_heartbeat = ?, task_version = ? WHERE async_task_id = ? AND task_version = ?",
                taskServer, heartbeat, nextVersion, taskId, currentVersion) == 1;
    }

    /**
     * 只有等待处理的任务可取消
     */
    public boolean cancelTask(String taskId) {
        // Putting the status in the WHERE clause makes the check and change one step, so a task
        // already claimed as handling is left alone and false is returned.
        return jdbcTemplate.update("UPDATE async_task SET task_status = ?, update_time = NOW(3) WHERE async_task_id = ? AND task_status = ?",
                HandleStatusEnum.CANCELED.getCode(), taskId, WAIT_HANDLE) == 1;
    }

    /**
     * 把等待处理的任务改为处理中并插入作业，任务不再等待时返回null
     */
    public AsyncTaskJobVO insertJob(AsyncJobInsertReq req) {
        // A compare-and-set on status: when two servers try to start the same waiting task, only
        // one updates a row; the other gets null and must not run it.
        int claimed = jdbcTemplate.update("UPDATE async_task SET task_status = ?, task_job_id = ?, task_server = ? WHERE async_task_id = ? AND task_status = ?",
                HANDLING, req.getTaskJobId(), req.getTaskServer(), req.getTaskId(), WAIT_HANDLE);
        if (claimed != 1) {
            return null;
        }
        // Inserted only after a successful claim, with the job starting in the handling status.
        jdbcTemplate.update("INSERT INTO async_task_job (async_task_job_id, async_task_id, single_job_flag, task_server, job_application, job_server,"
                        + " job_thread_name, job_tid, job_start_time, job_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", req.getTaskJobId(), req.getTaskId(),
                req.getSingleJobFlag(), req.getTaskServer(), req.getJobApplication(), req.getJobServer(), req.getJobThreadName(), req.getJobTid(),
                req.getJobStartTime(), HANDLING);
        AsyncTaskJobVO job = new AsyncTaskJobVO();
        // Content is read after the claim; queryForObject throws if the task row is gone by then.
        job.setTaskContent(jdbcTemplate.queryForObject("SELECT task_content FROM async_task WHERE async_task_id = ?", String.class, req.getTaskId()));
        return job;
    }

    public void updateJobProcess(AsyncJobProcessReq req) {
        // COALESCE keeps each stored column whose request field is null, so a request carrying
        // only a remark leaves every counter as it was.
        jdbcTemplate.update("UPDATE async_task_job SET total_process = COALESCE(?, total_process), current_process = COALESCE(?, current_process),"
                        + " success_count = COALESCE(?, success_count), failure_count = COALESCE(?, failure_count), job_remark = COALESCE(?, job_remark)"
                        + " WHERE async_task_job_id = ?", req.getTotalProcess(), req.getCurrentProcess(), req.getSuccessCount(), req.getFailureCount(),
                req.getRemark(), req.getTaskJobId());
    }

    /**
     * 作业结果，同时写入仍以该作业为当前作业的任务
     */
    public void updateJobResult(AsyncJobCompleteReq req) {
        // The request must carry a status; a null status fails here, before anything is written.
        Integer status = req.getStatus().getCode();
        jdbcTemplate.update("UPDATE async_task_job SET job_end_time = ?, job_status = ?, job_remark = ?, job_result = ? WHERE async_task_job_id = ?",
                req.getEndTime(), status, req.getRemark(), req.getResult(), req.getTaskJobId());
        // The task_job_id condition skips the task update when a newer job has taken over the
        // task, so a late result from an old job lands only on its own job row.
        jdbcTemplate.update("UPDATE async_task SET task_status = ?, task_remark = ?, task_result = ?, update_time = NOW(3) WHERE async_task_id = ? AND task_job_id = ?",
                status, req.getRemark(), req.getResult(), req.getTaskId(), req.getTaskJobId());
    }

    /**
     * 等待或处理中、未过期、心跳早于heartbeatTime的任务
     */
    public List<AsyncTaskVO> queryNoHeartbeatTasks(long heartbeatTime) {
        // Expired tasks are left out. Example: with heartbeatTime set to now minus 60000, a task
        // whose last heartbeat was 90 s ago is returned.
        return jdbcTemplate.query("SELECT * FROM async_task WHERE task_status IN (?, ?) AND task_expire_time >= ? AND task_heartbeat < ?",
                new BeanPropertyRowMapper<>(AsyncTaskVO.class), WAIT_HANDLE, HANDLING, System.currentTimeMillis(), heartbeatTime);
    }

    public List<String> queryExpireTaskIds(long expireTime) {
        // Matches on expiry time alone, whatever the task's status.
        return jdbcTemplate.queryForList("SELECT async_task_id FROM async_task WHERE task_expire_time < ?", String.class, expireTime);
    }

    public void removeTask(String taskId) {
        // Jobs are deleted before their task, so no job row is left pointing at a removed task
        // between the two statements.
        jdbcTemplate.update("DELETE FROM async_task_job WHERE async_task_id = ?", taskId);
        jdbcTemplate.update("DELETE FROM async_task WHERE async_task_id = ?", taskId);
    }
}

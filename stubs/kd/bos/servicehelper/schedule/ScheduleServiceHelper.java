// Stand-in for the platform's background task scheduler: runs the task class the job names on its own thread.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        task.setTaskInfo(taskInfo);
        TASKS.put(taskInfo.getId(), taskInfo);
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnce("task-" + taskInfo.getId(), () -> {
            try {
                task.execute(context, jobInfo.getParams());
                taskInfo.setProgress(100);
                taskInfo.setStatus(TaskInfo.COMPLETED);
            } catch (Throwable e) {
                taskInfo.setFailureReason(String.valueOf(e.getMessage()));
                taskInfo.setStatus(TaskInfo.FAILED);
            }
        });
        return taskInfo.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}

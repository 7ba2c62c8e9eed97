// Stand-in for the platform's monitor of a task moved to the background: follows it until it ends or times out.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        long deadline = System.currentTimeMillis() + Math.max(jobFormInfo.getTimeout(), 1) * 1000L;
        TaskInfo taskInfo;
        while ((taskInfo = ScheduleServiceHelper.queryTask(taskId)) != null && !taskInfo.isTaskEnd()
                && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}

// Stand-in for the platform's click on a task of the background-task list.
package kd.bos.schedule.form.event;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;

public class ClickEventArgs {
    private final IFormView mainView;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public ClickEventArgs(IFormView mainView, JobFormInfo jobFormInfo, String taskId) {
        this.mainView = mainView;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    public IFormView getMainView() { return mainView; }
    public JobFormInfo getJobFormInfo() { return jobFormInfo; }
    public String getTaskId() { return taskId; }
}

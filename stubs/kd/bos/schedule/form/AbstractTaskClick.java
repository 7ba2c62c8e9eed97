// Stand-in for the platform's base class of a click handler on a background task.
package kd.bos.schedule.form;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private ClickEventArgs clickEventArgs;

    public void click(ClickEventArgs e) {
        this.clickEventArgs = e;
    }

    public IFormView getMainView() {
        return clickEventArgs.getMainView();
    }

    public JobFormInfo getJobFormInfo() {
        return clickEventArgs.getJobFormInfo();
    }

    public String getTaskId() {
        return clickEventArgs.getTaskId();
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(getTaskId());
    }

    public IFormView getParentView() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        if (jobFormInfo == null || StringUtils.isBlank(jobFormInfo.getParentPageId())) {
            return null;
        }
        return getMainView().getView(jobFormInfo.getParentPageId());
    }

    public boolean isExistProgressForm() {
        String pageId = TaskClientProxy.getProgressPageId(getTaskId());
        return StringUtils.isNotBlank(pageId) && getMainView().getView(pageId) != null;
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(getTaskId(), pageId);
    }
}

// Stand-in for the platform's base class of a background task: the scheduler runs execute and keeps what it feeds back.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
    private TaskInfo taskInfo;

    public void setTaskInfo(TaskInfo taskInfo) { this.taskInfo = taskInfo; }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws Exception;

    public void feedbackCustomdata(Map<String, Object> customData) {
        taskInfo.setData(JSON.toJSONString(customData));
    }
}

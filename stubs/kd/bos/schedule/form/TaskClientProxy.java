// Stand-in for the platform's background-task list of the client: its tasks, their progress pages, and a click on one.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && TASKS.containsKey(taskId);
    }

    public static void delTask(IFormView mainView, String taskId) {
        if (taskId != null) {
            TASKS.remove(taskId);
        }
    }

    public static void setProgressPageId(String taskId, String pageId) {
        if (taskId != null) {
            PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
        }
    }

    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }

    /** The user clicks a task of the list: its job's click class handles it. */
    public static void click(IFormView mainView, String taskId) throws ReflectiveOperationException {
        JobFormInfo jobFormInfo = TASKS.get(taskId);
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName()).getDeclaredConstructor().newInstance();
        click.click(new ClickEventArgs(mainView, jobFormInfo, taskId));
    }
}

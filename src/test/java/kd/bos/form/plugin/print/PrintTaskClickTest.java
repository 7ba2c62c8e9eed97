/*
 * Checks what a click on a background print task does through TaskClientProxy.click, for a
 * finished, a failed and a still-running task. toBackground previews two bills, dispatches the
 * progress form, moves it to the background with a Yes answer and returns the schedule task id
 * that each test waits on or clicks.
 */
package kd.bos.form.plugin.print;

import static kd.bos.form.plugin.print.PrintTaskFixture.bar;
import static kd.bos.form.plugin.print.PrintTaskFixture.dispatch;
import static kd.bos.form.plugin.print.PrintTaskFixture.list;
import static kd.bos.form.plugin.print.PrintTaskFixture.shown;
import static kd.bos.form.plugin.print.PrintTaskFixture.waitForEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintTaskClickTest {

    @Before
    public void setUp() {
        PrintTaskFixture.setUp();
    }

    /** Previews two bills with the progress form moved to the background; returns the task id. */
    private static String toBackground(ListView view) {
        view.invokeOperation("printpreview");
        AbstractFormView progress = shown(view, 0);
        String taskId = dispatch(progress);
        progress.click("returntoback");
        progress.answerConfirm(MessageBoxResult.Yes);
        return taskId;
    }

    @Test
    public void clickOnAFinishedTaskShowsItsResult() throws Exception {
        ListView view = list(1L, 2L);
        String taskId = toBackground(view);
        waitForEnd(taskId);

        TaskClientProxy.click(view, taskId);

        assertEquals(1, view.getOpenedUrls().size());
        // The one opened URL reuses the task id as the attachment id with 1 appended; the
        // backreference \1 makes the two ids match. After the click the task is no longer
        // registered.
        assertTrue(view.getOpenedUrls().get(0).matches("api/print/download\\.do\\?taskId=(\\d+)&attachId=\\1" + "1"));
        assertFalse(TaskClientProxy.isExistTask(taskId));
    }

    @Test
    public void clickOnAFailedTaskShowsTheReason() throws Exception {
        // Dropping the attach table makes the print fail inside the task.
        TestKit.sql("drop table t_svc_printattach");
        ListView view = list(1L, 2L);
        String taskId = toBackground(view);
        waitForEnd(taskId);

        TaskClientProxy.click(view, taskId);

        // The failure reason from the scheduler appears in a single notification, wrapped in a
        // fixed prefix and a closing full stop, unlike the bare reason shown by the progress form.
        assertEquals(Arrays.asList("message: 打印预览报错：" + ScheduleServiceHelper.queryTask(taskId).getFailureReason() + "。"),
                view.getNotifications());
    }

    @Test
    public void clickOnARunningTaskReopensTheProgressForm() throws Exception {
        ListView view = list(1L, 2L);
        String taskId;
        // the task's print waits for the database while the test holds it, so the task keeps running
        synchronized (StandInDatabase.class) {
            taskId = toBackground(view);
            TaskClientProxy.click(view, taskId);
            assertFalse(ScheduleServiceHelper.queryTask(taskId).isTaskEnd());
        }
        // Index 1 because the first progress form, moved to the background, is still in the shown
        // list; the reopened form carries the task id as print_taskid.
        AbstractFormView progress = shown(view, 1);
        assertEquals("bos_printing", progress.getFormShowParameter().getFormId());
        assertEquals(taskId, progress.getFormShowParameter().getCustomParam("print_taskid"));

        waitForEnd(taskId);
        // Two polls after the end close the reopened form and show the preview, leaving three
        // shown forms in this order.
        bar(progress).poll();
        bar(progress).poll();
        assertTrue(progress.isClosed());
        assertEquals(Arrays.asList("bos_printing", "bos_printing", "bos_printpreview"),
                Arrays.asList(view.getShownForms().stream().map(f -> f.getFormId()).toArray()));
    }
}

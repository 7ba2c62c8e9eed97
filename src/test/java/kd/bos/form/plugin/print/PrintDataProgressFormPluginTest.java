/*
 * Drives print operations on a bill list through the progress form each one opens. The tests check
 * the background job it schedules, the result shown when that job ends, and the cancel and
 * move-to-background confirmations. Every test starts from PrintTaskFixture.setUp, takes the
 * progress form with shown(view, 0) and gets a schedule task id from dispatch. For a finished task
 * the order is waitForEnd on that id, then polls of the form's ProgressBar, which let the form act
 * on the result. The scheduled job's description is read back from the progress form's page cache
 * by job.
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

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mservice.print.BosPrintServiceImpl;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintDataProgressFormPluginTest {

    @Before
    public void setUp() {
        PrintTaskFixture.setUp();
    }

    /**
     * Rebuilds the job description from the JSON the progress form keeps under the page cache key
     * print_jobforminfo, so the tests can check what was handed to the scheduler; it reflects the
     * cache at the moment of the call, so it is read after dispatch.
     */
    private static JobFormInfo job(AbstractFormView progress) {
        return SerializationUtils.fromJsonString(progress.getPageCache().get("print_jobforminfo"), JobFormInfo.class);
    }

    @Test
    public void previewRunsAsBackgroundTaskAndShowsThePreview() throws Exception {
        ListView view = list(1L, 2L);
        // The service app id set on the list here is expected to reach the scheduled job's app id,
        // checked after dispatch.
        view.getFormShowParameter().setServiceAppId("app1");
        view.invokeOperation("printpreview");
        AbstractFormView progress = shown(view, 0);
        ProgressBar bar = bar(progress);
        assertEquals("bos_printing", progress.getFormShowParameter().getFormId());

        String taskId = dispatch(progress);
        // Right after dispatch the bar is below half, so the job is still shown as running.
        assertTrue(bar.getPercent() < 50);
        JobFormInfo job = job(progress);
        assertEquals("打印 - Sales order", job.getJobInfo().getlName().get("zh_CN"));
        assertEquals("app1", job.getJobInfo().getAppId());
        assertEquals("kd.bos.form.plugin.print.PrintTaskClick", job.getClickClassName());
        waitForEnd(taskId);
        // Once the task has ended, the first poll only raises the bar to 99; the second poll acts
        // on the result, opening the preview and closing the progress form with its bar stopped.
        bar.poll();
        assertEquals(99, bar.getPercent());
        bar.poll();

        // The preview URL repeats the print task id kept in the job params, and the attachment id
        // is that id with 1 appended, e.g. print task 42 gives attachId=421.
        Object printTaskId = job.getJobInfo().getParams().get("printTaskId");
        assertEquals("api/print/download.do?taskId=" + printTaskId + "&attachId=" + printTaskId + "1",
                view.getShownForms().get(1).getCustomParam("src"));
        assertTrue(progress.isClosed());
        assertFalse(bar.isStarted());
    }

    @Test
    public void excelExportIsOfferedForDownloadAndAFailedPrintShowsItsError() throws Exception {
        ListView view = list(1L, 2L);
        view.invokeOperation("printexportexcel");
        AbstractFormView progress = shown(view, 0);
        // Excel export takes the same dispatch, wait and two polls, but ends in one download
        // offered on the progress form instead of a shown preview.
        waitForEnd(dispatch(progress));
        bar(progress).poll();
        bar(progress).poll();
        assertEquals(1, progress.getDownloads().size());
        assertTrue(progress.getDownloads().get(0).matches("api/print/download\\.do\\?taskId=\\d+&attachId=\\d+"));

        // the print service fails: the task fails and its reason is shown
        TestKit.sql("drop table t_svc_printattach");
        ListView failing = list(1L, 2L);
        failing.invokeOperation("printpreview");
        AbstractFormView failed = shown(failing, 0);
        String taskId = dispatch(failed);
        waitForEnd(taskId);
        bar(failed).poll();
        bar(failed).poll();
        // The only notification is the scheduler's stored failure reason with a message prefix,
        // and nothing is shown beyond the progress form itself, hence one shown form.
        assertEquals(Arrays.asList("message: " + ScheduleServiceHelper.queryTask(taskId).getFailureReason()), failed.getNotifications());
        assertTrue(failed.isClosed());
        assertEquals(1, failing.getShownForms().size());
    }

    @Test
    public void cancelAsksBeforeStoppingThePrint() {
        ListView unstarted = list(1L, 2L);
        unstarted.invokeOperation("printpreview");
        AbstractFormView waiting = shown(unstarted, 0);
        // Before dispatch there is no task to stop: after the click and a Yes answer no
        // confirmation is left pending and the form is closed.
        waiting.click("btncancel");
        waiting.answerConfirm(MessageBoxResult.Yes);
        assertTrue(waiting.getConfirms().isEmpty());
        assertTrue(waiting.isClosed());

        ListView view = list(1L, 2L);
        view.invokeOperation("printpreview");
        AbstractFormView progress = shown(view, 0);
        dispatch(progress);
        Object printTaskId = job(progress).getJobInfo().getParams().get("printTaskId");

        // While the confirmation is open the bar is stopped; answering No restarts it and keeps
        // the form open, and only Yes stops the print task named in the job params, checked
        // through the print service.
        progress.click("btncancel");
        assertEquals("您确认要终止打印任务？", progress.getConfirms().get(0).message);
        assertFalse(bar(progress).isStarted());
        progress.answerConfirm(MessageBoxResult.No);
        assertTrue(bar(progress).isStarted());
        assertFalse(progress.isClosed());

        progress.click("btncancel");
        progress.answerConfirm(MessageBoxResult.Yes);
        BosPrintServiceImpl printService = (BosPrintServiceImpl) ServiceFactory.getService(BosPrintService.class);
        assertTrue(printService.isStopped(String.valueOf(printTaskId)));
        assertTrue(progress.isClosed());
    }

    @Test
    public void closingWhileRunningOffersToMoveItToTheBackground() {
        ListView view = list(1L, 2L);
        view.invokeOperation("printpreview");
        AbstractFormView progress = shown(view, 0);
        String taskId = dispatch(progress);

        // Answering Yes closes the progress form but leaves the scheduled task registered with the
        // task client, so it goes on running in the background.
        progress.click("returntoback");
        assertEquals("您确认要把打印转为后台执行？", progress.getConfirms().get(0).message);
        progress.answerConfirm(MessageBoxResult.Yes);

        assertTrue(progress.isClosed());
        assertTrue(TaskClientProxy.isExistTask(taskId));
    }
}

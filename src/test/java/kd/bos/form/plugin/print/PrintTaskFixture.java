package kd.bos.form.plugin.print;

import static org.junit.Assert.assertTrue;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.testkit.TestKit;

/** A bill entity with three bills, two new templates (A the default) and a progress form from one bill on. */
final class PrintTaskFixture {
    /**
     * Bills 1 to 3 are all in status 'C' with a print count of 0.
     */
    static final String BILL = "test_taskbill";

    private PrintTaskFixture() {
    }

    static void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        TestKit.billTable(BILL, "printcount INT");
        TestKit.sql("insert into " + BILL + " (id, billno, billstatus, printcount) values (1, 'T1', 'C', 0), (2, 'T2', 'C', 0), (3, 'T3', 'C', 0)");
        TestKit.templates(BILL, "A", "B");
        // A progress row count of 1 makes the progress form show for any selection of one bill or
        // more.
        TestKit.sql("insert into bos_billparameter (id, formid, showprogressrowcount) values (1, ?, 1)", BILL);
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid, bizappid) values ('fm1', ?, 'Task bill', 'fm1', 'app1')", BILL);
    }

    /** The bill list, captioned "Sales order", opened by a person with these bills selected. */
    static ListView list(long... pks) {
        return TestKit.billList(BILL, "Sales order", pks);
    }

    static AbstractFormView shown(AbstractFormView view, int index) {
        FormShowParameter shown = view.getShownForms().get(index);
        return (AbstractFormView) AbstractFormView.getPage(shown.getPageId());
    }

    static ProgressBar bar(AbstractFormView progress) {
        return progress.getControl("progressbarap");
    }

    /** The progress form's first tick dispatches the print; returns the task id. */
    static String dispatch(AbstractFormView progress) {
        // Only the first poll dispatches the print; the task id is then read from the page cache
        // under "print_taskid".
        bar(progress).poll();
        return progress.getPageCache().get("print_taskid");
    }

    static void waitForEnd(String taskId) throws InterruptedException {
        // Waits at most 200 polls of 50 ms, about 10 seconds. The assert after the loop makes a
        // task that is still running fail rather than hang.
        for (int i = 0; i < 200 && !ScheduleServiceHelper.queryTask(taskId).isTaskEnd(); i++) {
            Thread.sleep(50);
        }
        assertTrue(ScheduleServiceHelper.queryTask(taskId).isTaskEnd());
    }
}

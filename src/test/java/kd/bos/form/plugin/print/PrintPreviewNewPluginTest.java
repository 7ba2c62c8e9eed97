/*
 * Checks the client preview dialog against rows written into the cloud print service and printer
 * tables, with service S1 listed in PrintClientUtil.ONLINE_SERVICES for each test and the set
 * emptied afterwards. openDialog renders two print jobs through PrintOperationHelper.printNewTpl
 * and hands the resulting task id to clientPreview. The dialog it opens is then paged, queried for
 * its printer F7 filters, saved from and printed from. Saved settings go to user config under the
 * bill id plus _printsetting. A sent print stops the preview task, raises the printed bills' print
 * count and writes an operation log row.
 */
package kd.bos.form.plugin.print;

import static kd.bos.form.plugin.print.PrintTaskFixture.BILL;
import static kd.bos.form.plugin.print.PrintTaskFixture.list;
import static kd.bos.form.plugin.print.PrintTaskFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mservice.print.BosPrintServiceImpl;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintWork;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.testkit.TestKit;

/** The client preview dialog, opened behind the cloud print licence check the way ClientPreview opens it. */
public class PrintPreviewNewPluginTest {
    private ListView view;
    /**
     * Print task id from the last openDialog call; page image keys and the stopped-task check are
     * built from it.
     */
    private String taskId;

    @Before
    public void setUp() {
        PrintTaskFixture.setUp();
        // Service S1 is of type B and S2 of type A; printers 11 and 13 belong to S1 but to orgs
        // 100 and 200, and printer 12 belongs to S2 with no org, so the F7 test can tell the
        // filters apart.
        TestKit.sql("insert into bos_cloudprintservice (id, number, name, servicetype) values (1, 'S1', 'Client', 'B'), (2, 'S2', 'Cloud', 'A')");
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname, fgroupid, fuseorgid) values"
                + " (11, 'CP1', 'Desk', 1, 100), (12, 'SP2', 'Cloud', 2, null), (13, 'CP3', 'Other org', 1, 200)");
        // ONLINE_SERVICES is static, so tearDown must clear it or the online state carries into
        // the next test.
        PrintClientUtil.ONLINE_SERVICES.add("S1");
        view = list(1L, 2L);
    }

    @After
    public void tearDown() {
        PrintClientUtil.ONLINE_SERVICES.clear();
    }

    /** Renders the bills of two templates as client preview pages and opens the dialog on them. */
    private AbstractFormView openDialog() {
        // Job a prints bill 1 with tplA and job b prints bill 2 with tplB; the dialog is expected
        // to show two pages from them.
        PrintJob a = new PrintJob(view.getPageId(), BILL);
        a.setBillIds(Arrays.asList(1L));
        a.setTemplateId("tplA");
        PrintJob b = new PrintJob(view.getPageId(), BILL);
        b.setBillIds(Arrays.asList(2L));
        b.setTemplateId("tplB");
        PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
        param.setPrintJobs(Arrays.asList(a, b));
        param.setFormId(BILL);
        param.setExpType(PrintWork.EXP_TYPE.EXP_CLIENTPREVIEW);
        taskId = PrintOperationHelper.printNewTpl(param);
        // The same jobs go to clientPreview as JSON together with the bill ids; the dialog is
        // taken as the last shown form, since an earlier openDialog in the same test leaves its
        // own dialog in the list.
        PrintOperationHelper.clientPreview(view, view, taskId, Arrays.asList(1L, 2L), SerializationUtils.toJsonString(Arrays.asList(a, b)));
        return shown(view, view.getShownForms().size() - 1);
    }

    /**
     * Condenses the dialog into one string: the page label, the number of image controls added to
     * imageflex, and the first image's key and size; an empty imageflex would make images.get(0)
     * throw.
     */
    private static String page(AbstractFormView dialog) {
        List<Map<String, Object>> images = ((Container) dialog.getControl("imageflex")).getAddedControls();
        return ((Label) dialog.getControl("pagenum_lb")).getText() + " " + images.size() + " " + images.get(0).get("imageKey")
                + " " + images.get(0).get("width") + " x " + images.get(0).get("height");
    }

    @Test
    public void pagesAreShownOneByOne() {
        AbstractFormView dialog = openDialog();
        // The leading 1 is the image count, since one page is shown at a time; the key is the task
        // id followed by the page number, e.g. task 42 gives attachId=421 for page 1 and 422 for
        // page 2.
        String image = "1 api/print/download.do?attachId=" + taskId;
        // an A4 portrait page fills the height of the box
        String size = " 347px x 492px";
        assertEquals("1/2 " + image + "1" + size, page(dialog));
        // Next on the last page stays on page 2, and prev goes back to page 1.
        dialog.click("next_vt");
        assertEquals("2/2 " + image + "2" + size, page(dialog));
        dialog.click("next_vt");
        assertEquals("2/2 " + image + "2" + size, page(dialog));
        dialog.click("prev_vt");
        assertEquals("1/2 " + image + "1" + size, page(dialog));

        // Clicking the image sends one showPictureView command whose second argument is 0 while
        // page 1 is shown.
        dialog.click("imageap");
        assertEquals(Arrays.asList("showPictureView"), dialog.getClientCommands());
        assertEquals(0, dialog.getClientCommandArgs().get(0)[1]);
    }

    @Test
    public void printerF7IsLimitedToClientPrintersOfTheOrg() {
        // The F7 filters are run against the tables set up above: only CP1 passes the list filter
        // and only S1 passes the tree filter.
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) openDialog().getControl("printer")).showF7().getFormShowParameter();

        assertEquals("CP1", numbers(QueryServiceHelper.query("bos_cloudprintmanage", "number",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]))));
        assertEquals("S1", numbers(QueryServiceHelper.query("bos_cloudprintservice", "number",
                f7.getTreeFilterParameter().getQFilters().toArray(new QFilter[0]))));
    }

    /**
     * Joins the number column of the rows in query order; an empty result gives an empty string.
     */
    private static String numbers(List<DynamicObject> rows) {
        return String.join(",", rows.stream().map(r -> r.getString("number")).toArray(String[]::new));
    }

    @Test
    public void saveSettingsStoresPrinterAndCopiesOrRefusesThem() {
        AbstractFormView dialog = openDialog();
        // 101 copies is refused, and a missing printer is refused on the next save; each failed
        // save adds one tip, so two notifications come before the valid save.
        dialog.getModel().setValue("copynum", 101);
        dialog.getModel().setValue("printer", 11L);
        dialog.click("savesettings");
        dialog.getModel().setValue("copynum", 3);
        dialog.getModel().setValue("printer", null);
        dialog.click("savesettings");
        assertEquals(Arrays.asList("tip: 份数超出最大范围[1,100]。", "tip: 请选择打印机。"), dialog.getNotifications());

        dialog.getModel().setValue("printer", 11L);
        dialog.click("savesettings");
        assertEquals("success: 保存成功。", dialog.getNotifications().get(2));
        // Settings are stored as JSON for user 1 under the bill id plus _printsetting; printerid
        // and copyNum are read back from that map as 11 and 3.
        Map<?, ?> setting = SerializationUtils.fromJsonString(UserConfigServiceHelper.getSetting(1L, BILL + "_printsetting"), Map.class);
        assertEquals("11 3", setting.get("printerid") + " " + setting.get("copyNum"));
        // the next dialog starts with the saved printer
        assertEquals(11L, ((DynamicObject) openDialog().getModel().getValue("printer")).getPkValue());
    }

    @Test
    public void printSendsTheTaskToTheChosenPrinterAndCountsIt() {
        AbstractFormView dialog = openDialog();
        dialog.getModel().setValue("printer", 11L);
        // With no online service the print is refused with a tip, and the second click after
        // adding S1 back succeeds.
        PrintClientUtil.ONLINE_SERVICES.clear();
        dialog.click("clientprint");
        assertEquals(Arrays.asList("tip: 打印客户端不在线。"), dialog.getNotifications());

        PrintClientUtil.ONLINE_SERVICES.add("S1");
        dialog.click("clientprint");

        assertTrue(dialog.isClosed());
        assertEquals(Arrays.asList("success: 打印请求发送成功。"), view.getNotifications());
        // A sent print stops the preview task, sets printcount to 1 for bills 1 and 2 only, and
        // writes one operation log row with app1 and the bill id.
        assertTrue(((BosPrintServiceImpl) ServiceFactory.getService(BosPrintService.class)).isStopped(taskId));
        assertEquals("1,1,0", TestKit.column("select printcount from " + BILL + " order by id"));
        assertEquals("app1 " + BILL, TestKit.column("select fbizappid || ' ' || fkeyword from t_log_appoperation"));
    }

    @Test
    public void anEmptyCopyFieldStillPrints() {
        AbstractFormView dialog = openDialog();
        dialog.getModel().setValue("printer", 11L);
        // A null copy count is not refused the way 101 is; the print still goes out.
        dialog.getModel().setValue("copynum", null);
        dialog.click("clientprint");
        assertEquals(Arrays.asList("success: 打印请求发送成功。"), view.getNotifications());
    }
}

/*
 * Exercises the print operations of a bill list, plus the mobile bill print path, against fixtures
 * built through TestKit. Each test seeds bills, templates and parameters, then invokes an
 * operation key on a view. It then checks the forms the view opened, its notifications and client
 * commands, the rendered print task read back through PrtTaskResultServiceHelper, and the rows
 * written to the database. setUp resets TestKit before every test, so no rows or session carry
 * over, and it must run before list() builds a view. A rendered task is found by pulling its
 * taskId out of a URL or a client action, and attachText then reads its first attachment as UTF-8
 * text.
 */
package kd.bos.form.operate.printop;

import static kd.bos.testkit.TestKit.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.list.ListView;
import kd.bos.print.PrintJob;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintOperationsTest {
    /**
     * Form id and table name of the bill under test; billTable adds amount and printcount to the
     * columns that setUp's insert fills.
     */
    static final String BILL = "test_printbill";
    /**
     * Views record notifications as "kind: message", so expected texts carry the "tip: " prefix.
     */
    static final String NO_DATA = "tip: 没有数据需要打印。";

    @Before
    public void setUp() {
        // Must come first: the session, table and rows below are built on the cleared state.
        TestKit.reset();
        // The first argument, 1, is the userid that later bos_usersetting rows are stored under.
        TestKit.session(1L, 100L);
        TestKit.billTable(BILL, "amount INT, printcount INT");
        // Three completed bills with amounts 500, 50 and 5 and no prints yet; the template
        // condition test relies on only bill 1 reaching 100.
        TestKit.sql("insert into " + BILL + " (id, billno, billstatus, amount, printcount) values"
                + " (1, 'P001', 'C', 500, 0), (2, 'P002', 'C', 50, 0), (3, 'P003', 'C', 5, 0)");
        // two new templates in the template manage tool, A the default; up to 10 bills print without progress form
        TestKit.templates(BILL, "A", "B");
        // The progress threshold test lowers this to 1, so that a two-bill selection opens the
        // bos_printing form.
        TestKit.sql("insert into bos_billparameter (id, formid, showprogressrowcount) values (1, ?, 10)", BILL);
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid) values ('fm1', ?, 'Print bill', 'fm1')", BILL);
    }

    /** The bill list opened by a person, with these bills selected. */
    static ListView list(long... pks) {
        // The pks become the selected rows of the list control; calling with no pks gives a list
        // with nothing selected.
        ListView view = TestKit.billList(BILL, null, pks);
        // Each selected row gets a bill number built from its key in the pattern setUp uses, e.g.
        // key 2 gives "P002".
        for (ListSelectedRow row : ((BillList) view.getControl("billlistap")).getSelectedRows()) {
            row.setBillNo("P00" + row.getPrimaryKeyValue());
        }
        return view;
    }

    static FormShowParameter onlyShown(ListView view, String formId) {
        // Fails unless exactly one form was opened, so callers also prove that nothing else was
        // shown.
        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(formId, shown.getFormId());
        return shown;
    }

    static String attachText(PrtTaskResult.Attach attach) throws Exception {
        // The whole attachment file is read as UTF-8, so assertions can match phrases such as
        // "template tplA, bills [1, 2]" with contains.
        return new String(Files.readAllBytes(Paths.get(attach.getFilePath())), "UTF-8");
    }

    @Test
    public void previewOnBillListShowsResultAndRecordsPrint() throws Exception {
        ListView view = list(1L, 2L);
        assertTrue(view.invokeOperation("printpreview").isSuccess());

        String src = onlyShown(view, "bos_printpreview").getCustomParam("src");
        // The regex keeps only the word characters after "taskId=", e.g.
        // "api/print/download.do?taskId=abc&attachId=9" gives "abc"; the assertion below then
        // rebuilds the whole URL from that id.
        String taskId = src.replaceAll(".*taskId=(\\w+).*", "$1");
        PrtTaskResult.Attach attach = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0);
        assertEquals("api/print/download.do?taskId=" + taskId + "&attachId=" + attach.getAttachId(), src);
        assertTrue(attachText(attach).contains("template tplA, bills [1, 2]"));
        // column joins the values in id order with commas: bills 1 and 2 went from 0 to 1 and bill
        // 3 stayed at 0, so a preview counts as a print.
        assertEquals("1,1,0", column("select printcount from " + BILL + " order by id"));
        // One log row per previewed bill, each naming the default template tplA and the operation
        // type.
        assertEquals("1 tplA PrintPreview,2 tplA PrintPreview",
                column("select bizobjid || ' ' || template || ' ' || operationtype from bos_print_logs order by bizobjid"));
    }

    @Test
    public void previewOnTheListOfAnEntityWithoutBillFields() throws Exception {
        // This table has only id and name, with no billno or billstatus, so the preview must work
        // without bill fields.
        TestKit.sql("create table test_customer (id BIGINT PRIMARY KEY, name VARCHAR(50))");
        TestKit.sql("insert into test_customer (id, name) values (7, 'Customer 7')");
        TestKit.templates("test_customer", "C");
        // tplC is marked as the default template, so the preview uses it without opening a picker.
        TestKit.sql("update t_bas_printtplinfo set fisdefault = '1' where fprinttplid = 'tplC'");
        // The customer entity gets its own bill parameter row, with the same threshold of 10.
        TestKit.sql("insert into bos_billparameter (id, formid, showprogressrowcount) values (2, 'test_customer', 10)");
        ListView view = TestKit.billList("test_customer", null, 7L);
        assertTrue(view.invokeOperation("printpreview").isSuccess());
        String taskId = onlyShown(view, "bos_printpreview").<String>getCustomParam("src").replaceAll(".*taskId=(\\w+).*", "$1");
        assertTrue(attachText(PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0)).contains("template tplC, bills [7]"));
    }

    @Test
    public void localPreviewAsksTheClientAndRunsAgainOnItsAnswer() throws Exception {
        // Storing previewtype "1" in the user's print setting sends the preview down the local
        // client route. Instead of opening a preview form, the view first issues the lspInstall
        // client command.
        TestKit.sql("insert into bos_usersetting (userid, settingkey, setting) values (1, ?, '{\"previewtype\":\"1\"}')",
                BILL + "_printsetting");
        ListView view = list(1L);
        view.invokeOperation("printpreview");
        assertEquals(Arrays.asList("lspInstall"), view.getClientCommands());
        Map<Object, Object> answer = new HashMap<>();
        answer.put("version", "2.1");
        // Answering the client method with success and version 2.1 resumes the operation; the page
        // cache then holds the install flag "1" and the version.
        view.answerClientMethod(new ClientMethodResult(true, answer));
        assertEquals("1 2.1", view.getPageCache().get("lspInstall") + " " + view.getPageCache().get("lspInstall_V"));
        // the local client is sent the rendered task to print
        Map<?, ?> post = (Map<?, ?>) ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions().get("lspPostUrl");
        // The lspPostUrl action sent to the local client carries a param map whose taskId names
        // the rendered print task.
        String taskId = (String) ((Map<?, ?>) post.get("param")).get("taskId");
        assertTrue(attachText(PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0)).contains("template tplA, bills [1]"));
    }

    @Test
    public void oldTemplatePreviewIsPrintedUnderTheSameTask() throws Exception {
        // tplA gets type 'A'; the preview of both bills must still be one task with a single
        // attachment.
        TestKit.sql("update t_bas_printtplinfo set ftype = 'A' where fprinttplid = 'tplA'");
        ListView view = list(1L, 3L);
        view.invokeOperation("printpreview");

        String src = onlyShown(view, "bos_printpreview").getCustomParam("src");
        PrtTaskResult result = PrtTaskResultServiceHelper.getPrtResult(src.replaceAll(".*taskId=(\\w+).*", "$1"));
        assertEquals(1, result.getAttach().size());
        assertTrue(attachText(result.getAttach().get(0)).contains("template tplA, bills [1, 3]"));
    }

    @Test
    public void previewRefusesNoSelectionAndAsksAboveHundredBills() {
        // No keys means no selection: the view shows the no-data tip and opens no form.
        ListView none = list();
        none.invokeOperation("printpreview");
        assertEquals(Arrays.asList(NO_DATA), none.getNotifications());
        assertEquals(0, none.getShownForms().size());

        long[] many = new long[101];
        // Keys 1 to 101, one more than the 100-bill limit.
        Arrays.setAll(many, i -> i + 1);
        ListView big = list(many);
        big.invokeOperation("printpreview");
        // Above 100 bills the view asks for confirmation before anything opens.
        assertEquals(1, big.getConfirms().size());
        assertTrue(big.getConfirms().get(0).message.startsWith("您选择的单据已经超过100张"));
        assertEquals(0, big.getShownForms().size());
        // On OK the operation goes on and opens bos_printing, since 101 rows also exceed the
        // threshold of 10.
        big.answerConfirm(MessageBoxResult.OK);
        assertEquals("bos_printing", big.getShownForms().get(0).getFormId());
    }

    @Test
    public void unmatchedBillsOpenTemplatePicker() {
        // One enabled condition names tplB for bills whose amount is at least 100. Bill 1 (500)
        // matches and bill 2 (50) does not, so bill 2 is left without a template.
        TestKit.sql("insert into bos_printcondition (id, billnumber, priority, conditions) values (1, ?, '0', ?)", BILL,
                "[{\"filtername\":\"big\",\"filtertype\":1,\"enable\":true,\"filtertemplateid\":\"tplB\","
                        + "\"filtercondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">=\","
                        + "\"value\":[{\"value\":\"100\"}]}]}}]");
        ListView view = list(1L, 2L);
        view.invokeOperation("printpreview");

        // A selection with an unmatched bill opens the template picker instead of a preview.
        FormShowParameter picker = onlyShown(view, "bos_selecttemplate");
        assertEquals(BILL, picker.getCustomParam("formid"));
        assertEquals("printpreview", picker.getCustomParam("type"));
        // pkids holds only the unmatched bill 2, and sortPkids keeps the whole selection in order.
        // newPrintJobs carries the job already built with tplB.
        assertEquals("[2]", String.valueOf(picker.getCustomParams().get("pkids")));
        assertEquals("[1, 2]", String.valueOf(picker.getCustomParams().get("sortPkids")));
        assertTrue(String.valueOf(picker.getCustomParams().get("newPrintJobs")).contains("\"templateId\":\"tplB\""));
    }

    @Test
    public void cloudPrintIsRefusedByLicenceAndSendsJobsBehindIt() {
        ListView view = list(1L, 2L);
        view.invokeOperation("print");
        // The expected text comes from checkCloudPrintLicense itself, so the test follows whatever
        // message the licence check gives.
        assertEquals(Arrays.asList("tip: " + PrintClientUtil.checkCloudPrintLicense().getMsg()), view.getNotifications());

        // behind the licence: the jobs go to the chosen printer, then the print counts are updated
        TestKit.sql("insert into bos_cloudprintservice (id, number, name, servicetype) values (7, 'S1', 'Cloud', 'A')");
        // Printer 70 belongs to group 7, the cloud print service inserted just above.
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname, fgroupid) values (70, 'P1', 'Office', 7)");
        // The job is built by hand as it would be once past the licence check: bills 1 and 2 with
        // tplA, sent to printer 70 with one copy.
        PrintJob job = new PrintJob(view.getPageId(), BILL);
        job.setBillIds(Arrays.asList(1L, 2L));
        job.setTemplateId("tplA");
        PrintOperationHelper.PrintOperateParam param = new PrintOperationHelper.PrintOperateParam();
        param.setPrintJobs(Arrays.asList(job));
        param.setPkIds(Arrays.asList(1L, 2L));
        param.setFormId(BILL);
        param.setPrinterId(70L);
        param.setCopyNum(1);
        param.setOperateKey("print");
        assertTrue(PrintOperationHelper.doPrintOperation(view, param).isSuccess());
        // Here the print count update is a separate call; the counts below rise only for bills 1
        // and 2.
        PrintOperationHelper.updatePrintCountField(BILL, Arrays.asList(1L, 2L));
        // Index 1 is used because the first notification is still the licence tip.
        assertEquals("success: 打印请求发送成功。", view.getNotifications().get(1));
        // The print job row names printer 70 and a file named after the form and template.
        assertEquals("70 " + BILL + "_tplA.pdf", column("select fprinterid || ' ' || fname from t_svc_printjob"));
        assertEquals("1,1,0", column("select printcount from " + BILL + " order by id"));

        // Bluetooth printing on a mobile bill needs AllowBlueMobilePrint
        TestKit.sql("insert into bos_usersetting (userid, settingkey, setting) values (1, ?, '{\"printmodel\":\"1\"}')",
                BILL + "_printsetting");
        // With printmodel "1" stored, print on a mobile bill is refused with a tip to choose cloud
        // print and add a printer.
        MobileBillShowParameter mp = new MobileBillShowParameter();
        mp.setFormId(BILL);
        MobileBillView mobile = new MobileBillView();
        mobile.openPage(mp, null);
        mobile.invokeOperation("print");
        assertEquals(Arrays.asList("tip: 请在“打印设置”中选择“云打印”方式，并添加打印机。"), mobile.getNotifications());
    }

    @Test
    public void clientPreviewIsRefusedByLicenceAndSkipValidationPrintsTheTemplate() throws Exception {
        ListView view = list(1L);
        view.invokeOperation("clientpreview");
        assertEquals(Arrays.asList("tip: " + PrintClientUtil.checkCloudPrintLicense().getMsg()), view.getNotifications());

        // These custom params on the list's own show parameter get past the licence refusal and
        // fix the template and the bill. Bill 3 is printed even though bill 1 is the one selected.
        view.getFormShowParameter().setCustomParam(ClientPreview.SKIP_VALIDATE, "true");
        view.getFormShowParameter().setCustomParam(ClientPreview.SPECIFY_TEMPLATE, "tplB");
        view.getFormShowParameter().setCustomParam(ClientPreview.SPECIFY_PKID, 3L);
        // The operation result returns the task id in its custom data.
        String taskId = view.invokeOperation("clientpreview").getCustomData().get("taskId");

        FormShowParameter dialog = onlyShown(view, "bos_clientpreview");
        assertEquals(taskId, dialog.getCustomParam("taskId"));
        assertEquals(BILL, dialog.getCustomParam("bizFormId"));
        PrtTaskResult result = PrtTaskResultServiceHelper.getPrtResult(taskId);
        // The task is tagged with the clientpreview extension type.
        assertEquals("clientpreview", result.getExtType());
        assertTrue(attachText(result.getAttach().get(0)).contains("template tplB, bills [3]"));
    }

    @Test
    public void excelExportOffersTheXlsForDownload() throws Exception {
        ListView view = list(1L, 2L);
        assertTrue(view.invokeOperation("printexportexcel").isSuccess());
        assertEquals(1, view.getDownloads().size());
        // The download URL has the same shape as the preview src, so the same regex yields the
        // task id.
        String taskId = view.getDownloads().get(0).replaceAll(".*taskId=(\\w+).*", "$1");
        PrtTaskResult.Attach attach = PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0);
        assertEquals("api/print/download.do?taskId=" + taskId + "&attachId=" + attach.getAttachId(), view.getDownloads().get(0));
        // The file name joins the form id and the template, e.g. "test_printbill_tplA.xls".
        assertEquals(BILL + "_tplA.xls", attach.getFileName());
        // The rendered text ends with the language the export used, zh_CN.
        assertTrue(attachText(attach).endsWith(", lang zh_CN"));
    }

    @Test
    public void listPrintOpensPaperSettingOrRefusesAnEmptyList() {
        ListView view = list();
        // An option variable passed with the operation reaches the dialog as hidePrintUser; the
        // other two flags come through as false.
        OperateOption option = OperateOption.create();
        option.setVariableValue("hidePrintUser", "true");
        view.invokeOperation("listprintpreview", option);
        // With nothing selected, list print still opens the paper setting dialog while the table
        // has rows.
        Map<String, Object> params = onlyShown(view, "bos_papersetting").getCustomParams();
        assertEquals(BILL, params.get("formid"));
        assertEquals(view.getPageId(), params.get("parentpageid"));
        assertEquals("true|false|false", params.get("hidePrintUser") + "|" + params.get("hidePrintTime") + "|"
                + params.get("hidePrintPageNum"));

        // Once the table is emptied, list print refuses with a tip and opens no form.
        TestKit.sql("delete from " + BILL);
        ListView empty = list();
        empty.invokeOperation("listprintpreview");
        assertEquals(Arrays.asList("tip: 没有需要打印的数据。"), empty.getNotifications());
        assertEquals(0, empty.getShownForms().size());
    }

    @Test
    public void selectTemplatePrintAndPrintSettingOpenTheirForms() {
        ListView view = list(1L, 2L);
        view.invokeOperation("selecttplprint");
        FormShowParameter picker = onlyShown(view, "bos_selecttemplate");
        // The picker gets type selectTpl, the selected keys [1, 2] and an empty extParam map.
        assertEquals(BILL + " selectTpl [1, 2] {}", picker.getCustomParam("formid") + " " + picker.getCustomParam("type")
                + " " + picker.getCustomParam("pkids") + " " + picker.getCustomParam("extParam"));

        ListView other = list();
        other.invokeOperation("printsetting");
        FormShowParameter setting = onlyShown(other, "bos_printsetting");
        // printsetting needs no selection; formtype is IListView when it is opened from a list.
        assertEquals(BILL + " IListView", setting.getCustomParam("formid") + " " + setting.getCustomParam("formtype"));
    }

    @Test
    public void aboveProgressThresholdThePrintingFormOpensWithThePrintParameters() {
        // With a threshold of 1, two selected bills exceed it.
        TestKit.sql("update bos_billparameter set showprogressrowcount = 1");
        ListView view = list(1L, 2L);
        view.invokeOperation("printpreview");

        FormShowParameter progress = view.getShownForms().get(0);
        assertEquals("bos_printing", progress.getFormId());
        // selectrows is the count of selected rows, here 2.
        assertEquals("printpreview 2", progress.getCustomParam("operateKey") + " " + progress.getCustomParam("selectrows"));
        Map<String, Object> printParam = progress.getCustomParam("printParam");
        // The print parameter carries the default template tplA and the ready jobs for bills 1 and
        // 2.
        assertEquals(BILL + " tplA", printParam.get("formid") + " " + printParam.get("newDefaultTplId"));
        assertTrue(String.valueOf(printParam.get("newPrintJobs")).contains("\"billIds\":[1,2]"));
        // Print counts stay at 0: opening the progress form does not print yet.
        assertEquals("0,0,0", column("select printcount from " + BILL + " order by id"));
    }

    /** A form plug-in that hears the print and stops what follows it. */
    public static class StopAfterPrint extends AbstractFormPlugin implements IPrintOperatePlugin {
        /**
         * Static so the test can read what the plug-in heard; it keeps the last value written.
         */
        static String heard;

        @Override
        public void afterDoPrintOperation(AfterDoPrintEventArgs e) {
            // Records the operation key and the task id. setDoNext(false) then stops the steps
            // after the print, which the test sees as print counts left at 0.
            heard = e.getEventOption().getOperateKey() + " " + e.getEventOption().getTaskId();
            e.setDoNext(false);
        }
    }

    @Test
    public void printPluginCanStopThePreviewAndSettingsTipOpensSettings() {
        ListView view = list(1L);
        view.addPlugin(new StopAfterPrint());
        view.invokeOperation("printpreview");
        // The task id part is all digits.
        assertTrue(StopAfterPrint.heard.matches("printpreview \\d+"));
        assertEquals("0,0,0", column("select printcount from " + BILL + " order by id"));

        ListView other = list();
        // printerSettingTips asks for confirmation, and answering Yes opens only bos_printsetting.
        PrintOperationHelper.printerSettingTips(other);
        other.answerConfirm(MessageBoxResult.Yes);
        assertEquals("bos_printsetting", onlyShown(other, "bos_printsetting").getFormId());
        List<String> ids = other.getShownForms().stream().map(FormShowParameter::getFormId).collect(Collectors.toList());
        assertEquals(Arrays.asList("bos_printsetting"), ids);
    }
}

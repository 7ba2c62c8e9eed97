/*
 * Tests how TplMatcherUtil assigns print templates to selected bills and which level settles the
 * match: level 1 is a print condition, 2 the user's print setting, 3 a preference printing scheme,
 * 4 the bill type's default from the template manage tool. setUp seeds three bills: 1001
 * (Standard, status C, amount 500), 1002 (Standard, status A, amount 50) and 1003 (Return, status
 * C, amount 5). It also adds two bill types, four templates (A the default, D disabled) and form
 * metadata linking the template ids tplA to tplD to the numbers T_A to T_D. matcher resolves a
 * bill list with the given bills selected. jobs renders the resulting print jobs as a sorted map.
 * Each test adds the rows that enable one level, then checks getEndMatchLevel and the jobs.
 */
package kd.bos.print.matchtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.print.PrintJob;
import kd.bos.testkit.TestKit;

public class TplMatcherUtilTest {
    static final String BILL = "test_salebill";

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        // the bill entity: bill no, status, bill type (a reference: "billtype.name" beside it), amount
        TestKit.billTable(BILL, "\"billtype.name\" VARCHAR(100), amount INT");
        TestKit.sql("insert into " + BILL + " values (1001, 'B001', 'C', 11, 'Standard', 500),"
                + " (1002, 'B002', 'A', 11, 'Standard', 50), (1003, 'B003', 'C', 12, 'Return', 5)");
        TestKit.sql("insert into bos_billtype (id, number, name) values (11, 'std', 'Standard'), (12, 'ret', 'Return')");
        // templates of the form in the template manage tool: A is the default, D is disabled
        TestKit.templates(BILL, "A", "B", "C", "D");
        // Disables template D only, for disabledOrUnpermittedTemplateIsNotUsed.
        TestKit.sql("update t_bas_printtplinfo set fenable = '0' where fprinttplid = 'tplD'");
        for (String t : new String[]{"A", "B", "C", "D"}) {
            // Bill types name their default template by number, so T_B here resolves to template
            // id tplB.
            TestKit.sql("insert into bos_formmeta (id, number, name) values (?, ?, ?)", "tpl" + t, "T_" + t, "Tpl " + t);
        }
    }

    /** The bill list with these bills selected, matched from the start. */
    static TplMatcherUtil matcher(long... pks) {
        // resolveView fills the match parameter from the list's selected primary keys.
        TplMatcherUtil util = new TplMatcherUtil(new TplMatcherParam());
        util.resolveView(TestKit.billList(BILL, null, pks));
        return util;
    }

    /** template -> bills [printer], by template. */
    static String jobs(TplMatcherResult result) {
        Map<String, String> jobs = new TreeMap<>();
        for (PrintJob job : result.getMatchPrintJob()) {
            // The printer id is appended only when the job carries one, giving entries such as
            // "tplC=[1001, 1002] 888".
            jobs.put(String.valueOf(job.getTemplateId()), job.getBillIds() + (job.getPrinterId() == null ? "" : " " + job.getPrinterId()));
        }
        return jobs.toString();
    }

    static void setting(String json) {
        // The setting is stored for user 1 under the bill form id followed by _printsetting.
        TestKit.sql("insert into bos_usersetting (userid, settingkey, setting) values (1, ?, ?)", BILL + "_printsetting", json);
    }

    @Test
    public void level2UserPrintSettingTemplateAndPrinter() {
        setting("{\"templateid\":\"tplC\",\"printerid\":\"888\"}");
        // Both bills go to tplC with printer 888, settled at level 2.
        TplMatcherResult result = matcher(1001L, 1002L).runTplMatcher();
        assertEquals(2, result.getEndMatchLevel());
        assertEquals("{tplC=[1001, 1002] 888}", jobs(result));

        // a print condition goes first, unless its priority "1" puts the user's print setting first
        TestKit.sql("insert into bos_printcondition (id, billnumber, priority, conditions) values (1, ?, '1', ?)", BILL,
                "[" + row("big", "tplB", ">=", "100") + "]");
        assertEquals(2, matcher(1001L, 1002L).runTplMatcher().getEndMatchLevel());
        TestKit.sql("update bos_printcondition set priority = '0'");
        // Once the priority is 0, the print condition decides and the match ends at level 1.
        assertEquals(1, matcher(1001L, 1002L).runTplMatcher().getEndMatchLevel());
    }

    @Test
    public void level4ManageToolDefaultPerBillType() {
        // Only the Return type gets a default template. 1003 goes to tplB, while the Standard
        // bills fall back to the default template A.
        TestKit.sql("update bos_billtype set defprinttemplate = 'T_B' where id = 12");
        TplMatcherResult result = matcher(1001L, 1002L, 1003L).runTplMatcher();
        assertEquals(4, result.getEndMatchLevel());
        assertEquals("{tplA=[1001, 1002], tplB=[1003]}", jobs(result));
    }

    @Test
    public void level1PrintConditionRowsAndUnmatchedBills() {
        // Row big sends amount >= 100 to tplB, which catches 1001 (500). Row small sends amount <
        // 10 to tplC, which catches 1003 (5).
        TestKit.sql("insert into bos_printcondition (id, billnumber, priority, conditions) values (1, ?, '0', ?)", BILL,
                "[" + row("big", "tplB", ">=", "100") + "," + row("small", "tplC", "<", "10") + "]");
        // the user has no default template; a template manage row without a template is none
        TestKit.sql("insert into t_bas_printtplinfo (fid, fbillformid) values (99, 'other')");
        TplMatcherResult result = matcher(1001L, 1002L, 1003L).runTplMatcher();
        assertEquals(1, result.getEndMatchLevel());
        assertEquals("{tplB=[1001], tplC=[1003]}", jobs(result));
        // 1002, with amount 50, meets neither row and gets no template from the other levels, so
        // it is reported as unmatched.
        assertEquals("[1002]", result.getUnMatchBillIds().toString());

        // runMatcher gives the per-bill view of the same match: the unmatched keys and, for each
        // key, its templates.
        MatcherResult byBill = matcher(1001L, 1002L, 1003L).runMatcher();
        assertEquals("[1002]", byBill.getUnMatchPkIdSet().toString());
        assertEquals("tplB", byBill.getPkTplMap().get(1001L).iterator().next().getTplId());
    }

    static String row(String name, String tplId, String cp, String value) {
        // Builds one enabled condition row as JSON, with a single filter on amount using the given
        // compare type and value and the template to print with.
        return "{\"filtername\":\"" + name + "\",\"filtertype\":1,\"enable\":true,\"filtertemplateid\":\"" + tplId
                + "\",\"filtercondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"" + cp
                + "\",\"value\":[{\"value\":\"" + value + "\"}]}]}}";
    }

    @Test
    public void level3PreferenceSchemeDefaultTemplate() {
        // An enabled preference scheme with default template tplC and default cloud printer 555.
        TestKit.sql("insert into bos_printingscheme (id, billformid, ispreference, enable, defaulttemplate, defaulcloudprinter)"
                + " values (1, ?, '1', '1', 'tplC', 555)", BILL);
        TplMatcherResult result = matcher(1001L, 1003L).runTplMatcher();
        assertEquals(3, result.getEndMatchLevel());
        assertEquals("{tplC=[1001, 1003] 555}", jobs(result));
    }

    @Test
    public void disabledOrUnpermittedTemplateIsNotUsed() {
        setting("{\"templateid\":\"tplD\"}");
        // A setting that points at the disabled template yields no jobs and an error message
        // instead.
        TplMatcherResult disabled = matcher(1001L).runTplMatcher();
        assertEquals("{}", jobs(disabled));
        assertEquals("当前模板已为禁用状态，请到【打印设置】重新选择模板。", disabled.getErrorMsg().toString());

        // under template org isolation the user has no permitted org, so template C is not permitted
        TestKit.sql("update bos_usersetting set setting = '{\"templateid\":\"tplC\"}'");
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('templateorgisolated', 'true')");
        // An unpermitted template likewise yields no jobs, with its own error message.
        TplMatcherResult unpermitted = matcher(1001L).runTplMatcher();
        assertEquals("{}", jobs(unpermitted));
        assertEquals("当前单据设置的打印模板无权限，请到【打印设置】重新选择模板。", unpermitted.getErrorMsg().toString());
    }

    @Test
    public void auditBeforePrintAndMaxPrintCountLeaveBillsOut() {
        // Standard bills must be audited before printing. Return bills may be printed at most
        // once.
        TestKit.sql("update bos_billtype set printafteraudit = '1' where id = 11");
        TestKit.sql("update bos_billtype set controlprintcount = '1', maxprintcount = 1 where id = 12");
        // One print log for 1003 means it has already reached that limit of 1.
        TestKit.sql("insert into bos_print_logs (id, formid, bizobjid) values (1, ?, '1003')", BILL);
        TplMatcherResult result = matcher(1001L, 1002L, 1003L).runTplMatcher();
        // 1002 is left out as unaudited and 1003 as having reached its print limit, so only 1001
        // is printed. Both reasons appear in the error message.
        assertEquals("{tplA=[1001]}", jobs(result));
        String msg = result.getErrorMsg().toString();
        assertTrue(msg, msg.contains("单据类型“Return”中设置了“最大打印次数”1次，当前单据“B003”已到达最大打印次数。"));
        assertTrue(msg, msg.contains("单据类型“Standard“设置了“审核后打印”，而单据“B002“未审核。"));
    }

    @Test
    public void billViewGivesTheSavedBillUnlessTheOptionListsPks() {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(BILL);
        BillView bill = new BillView();
        bill.openPage(sp, null);
        TplMatcherUtil util = new TplMatcherUtil(new TplMatcherParam());
        // A new, unsaved bill yields no primary key.
        assertEquals("[]", util.resolveView(bill).getPkIds().toString());

        bill.getModel().getDataEntity().set("id", 1003L);
        // Once the bill has an id, resolving gives the BILL view type and that single key.
        TplMatcherParam param = util.resolveView(bill);
        assertEquals(ViewType.BILL, param.getViewType());
        assertEquals("[1003]", param.getPkIds().toString());

        // After printPkIds is set on the option, resolving again gives those keys instead of 1003.
        param.getOption().setVariableValue("printPkIds", "[1001,1002]");
        assertEquals("[1001, 1002]", util.resolveView(bill).getPkIds().toString());
    }
}

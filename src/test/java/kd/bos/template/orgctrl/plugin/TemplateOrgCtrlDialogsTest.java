/*
 * setUp seeds orgs 100 and 200 and an app. It adds three template rows: templates 1 and 2 with
 * create org 100 and strategy 5, and tplcopy with neither, which the copy tests stamp. It then
 * opens the template list host, which collects returned data in returned, and selects templates 1
 * and 2 under the numbers NUM01 and NUM02. open shows a dialog from that list with one custom
 * parameter, the ids 1 and 2, and a close callback to the list's first plugin. Tests set dialog
 * fields, click save, and check table contents through strings, notifications on the dialog and
 * the list, operation log keywords and returned.
 */
package kd.bos.template.orgctrl.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.testkit.TestKit;

/** The org-control dialogs opened from the template list (two templates selected), used as a person would. */
public class TemplateOrgCtrlDialogsTest {
    /**
     * Reassigned by failedCreateOrgChangeLeavesTemplatesAsTheyWere to a host without the template
     * list.
     */
    private FormView list;
    private final List<Object> returned = new ArrayList<>();

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        TestKit.sql("insert into bos_org (id, number, name) values (100, 'O100', 'Org 100'), (200, 'O200', 'Org 200')");
        TestKit.sql("insert into bos_devportal_bizapp (id, number) values ('ctsapp', 'cts')");
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fnumber, fctrlstrategy, fcreateorg) values "
                + "(1, 'tpl1', 'NUM01', '5', 100), (2, 'tpl2', 'NUM02', '5', 100), (3, 'tplcopy', 'NUM03', null, null)");
        list = TestKit.openHost("bos_manageprinttpl", returned);
        for (ListSelectedRow row : TestKit.select(list, 1L, 2L)) {
            // Gives each selected row its template number, which the operation logs use as their
            // keyword.
            row.setNumber("NUM0" + row.getPrimaryKeyValue());
        }
    }

    private FormView open(String formId, String param, Object value) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam(param, value);
        // The ids always name templates 1 and 2, matching the selection, so template 3 is never
        // changed by the change dialogs.
        p.setCustomParam("ids", Arrays.asList(1L, 2L));
        p.setCloseCallBack(new CloseCallBack(list.getPlugins().get(0), formId));
        list.showForm(p);
        return (FormView) list.getView(p.getPageId());
    }

    private static List<String> strings(String sql) {
        // Returns the first column of each result row as a string, with null for SQL NULL.
        return DB.query(DBRoute.base, sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    private static String last(List<String> notifications) {
        // Dialogs can raise several tips, so only the latest one is checked.
        return notifications.get(notifications.size() - 1);
    }

    @Test
    public void changeStrategyRefusesEmptyAndSameThenUpdatesLogsAndReturns() {
        FormView dialog = open("bos_tplchangestrategy", "ctrlStrategy", "5");
        // The original strategy field is filled from the ctrlStrategy parameter.
        assertEquals("5", dialog.getModel().getValue("oribdctrl"));

        // Saving is refused, and the dialog stays open, while the new strategy is empty or equal
        // to the original one.
        dialog.click("save");
        assertEquals("tip: “新控制策略”不能为空。", last(dialog.getNotifications()));
        dialog.getModel().setValue("targetbdctrl", "5");
        dialog.click("save");
        assertEquals("tip: “新控制策略”不能和“原控制策略”一致。", last(dialog.getNotifications()));
        assertFalse(dialog.isClosed());

        dialog.getModel().setValue("targetbdctrl", "1");
        dialog.click("save");
        // Only the two selected templates take strategy 1. Template 3 keeps its null.
        assertEquals(Arrays.asList("1", "1", null), strings("select fctrlstrategy from t_bas_printtplinfo order by fid"));
        // The success message goes to the list, not to the dialog.
        assertEquals(Collections.singletonList("success: 变更管控策略成功。"), list.getNotifications());
        // One operation log per template, keyed by its number.
        assertEquals(Arrays.asList("NUM01", "NUM02"), strings("select fkeyword from t_log_appoperation order by fkeyword"));
        assertEquals(Collections.singletonList(true), returned);
        assertTrue(dialog.isClosed());
    }

    @Test
    public void changeCreateOrgLimitsF7RefusesThenMovesTemplatesToNewOrg() {
        // Templates 1 and 2 each have an indirect usage row for org 100 (fisassign 0). Template 2
        // also has a direct one (fisassign 1).
        TestKit.sql("insert into t_bas_printtplinfousage (fid, fuseorgid, fdataid, fctrlstrategy, fisassign, fcreateorgid) "
                + "values (10, 100, 1, '5', '0', 100), (11, 100, 2, '5', '0', 100), (12, 100, 2, '5', '1', 100)");
        FormView dialog = open("bos_tplchangeorg", "createOrg", 100L);
        assertEquals(100L, ((DynamicObject) dialog.getModel().getValue("oriorg")).getPkValue());
        // The target-org F7 is limited to orgs the user is permitted for, locked to its function
        // and given the org function id 15.
        BeforeF7SelectEvent f7 = ((OrgEdit) dialog.getControl("targetorg")).showF7();
        assertEquals(true, f7.getFormShowParameter().getCustomParam("isAddUserPermOrgFilter"));
        assertEquals(true, f7.getFormShowParameter().getCustomParam("islockfunc"));
        assertEquals("15", f7.getFormShowParameter().getCustomParam("orgFuncId"));

        dialog.click("save");
        assertEquals("tip: “目标创建组织”不能为空。", last(dialog.getNotifications()));
        dialog.getModel().setValue("targetorg", 100L);
        dialog.click("save");
        assertEquals("tip: “目标创建组织”不能和“原创建组织”一致。", last(dialog.getNotifications()));

        dialog.getModel().setValue("targetorg", 200L);
        dialog.click("save");
        // Both selected templates now have create org 200.
        assertEquals(Arrays.asList("200", "200"), strings("select fcreateorg from t_bas_printtplinfo where fid < 3 order by fid"));
        // the old org's own (indirect) usage rows go, a direct one stays; the new org gets its own rows
        assertEquals(Arrays.asList("100-2-1", "200-1-0", "200-2-0"), strings(
                "select fuseorgid || '-' || fdataid || '-' || fisassign from t_bas_printtplinfousage order by 1"));
        assertEquals(Collections.singletonList("success: 变更创建组织成功。"), list.getNotifications());
        // Each log keyword reads number-old org-->new org.
        assertEquals(Arrays.asList("NUM01-100-->200", "NUM02-100-->200"),
                strings("select fkeyword from t_log_appoperation order by fkeyword"));
        assertEquals(Collections.singletonList(true), returned);
        assertTrue(dialog.isClosed());
    }

    @Test
    public void changeCreateOrgOnNewTenantLeavesOldStyleTemplateUnallocated() {
        // With this tenant version and template 1 of type A, only template 2 gets a usage row for
        // org 200.
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('tenantversion', '7')");
        TestKit.sql("update t_bas_printtplinfo set ftype = 'A' where fid = 1");
        FormView dialog = open("bos_tplchangeorg", "createOrg", 100L);
        dialog.getModel().setValue("targetorg", 200L);
        dialog.click("save");
        assertEquals(Collections.singletonList("success: 变更创建组织成功。"), list.getNotifications());
        assertEquals(Collections.singletonList("200-2"), strings("select fuseorgid || '-' || fdataid from t_bas_printtplinfousage"));
    }

    @Test
    public void failedCreateOrgChangeLeavesTemplatesAsTheyWere() {
        // opened from a form without the template list: logging its selected rows fails after the updates
        list = TestKit.openHost("bill_form", returned);
        FormView dialog = open("bos_tplchangeorg", "createOrg", 100L);
        dialog.getModel().setValue("targetorg", 200L);
        dialog.click("save");
        // The failure is reported on the dialog, and the org updates are undone: both templates
        // keep org 100 and no usage rows remain.
        assertEquals("tip: 变更创建组织失败。", last(dialog.getNotifications()));
        assertEquals(Arrays.asList("100", "100"), strings("select fcreateorg from t_bas_printtplinfo where fid < 3 order by fid"));
        assertEquals(0, strings("select fid from t_bas_printtplinfousage").size());
    }

    @Test
    public void copyWithIsolationStampsParentOrgAndStrategyOnTheReturnedTemplate() {
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('templateorgisolated', 'true')");
        // User 1 is permitted for org 200 in the app ctsapp.
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (1, 'ctsapp', 200)");
        // A createOrg value in the list's page cache sets the copy dialog's create org.
        list.getPageCache().put("createOrg", "200");
        FormView dialog = open("bos_tplcopy", "oritpl", 1L);
        assertEquals(200L, ((DynamicObject) dialog.getModel().getValue("createorg")).getPkValue());
        // The source template field is hidden, while the org and strategy fields are shown under
        // isolation.
        assertFalse(dialog.isVisible("oritpl"));
        assertTrue(dialog.isVisible("createorg") && dialog.isVisible("ctrlstrategy"));

        dialog.getModel().setValue("ctrlstrategy", "2");
        // Returning the copy's template id and closing stamps row 3 with org 200 and strategy 2,
        // and adds a usage row for org 200 that is not directly assigned.
        dialog.returnDataToParent(Collections.singletonMap("tplId", "tplcopy"));
        dialog.close();
        assertEquals(Collections.singletonList("tplcopy-200-2"),
                strings("select fprinttplid || '-' || fcreateorg || '-' || fctrlstrategy from t_bas_printtplinfo where fid = 3"));
        assertEquals(Collections.singletonList("200-3-2-0-200"), strings("select fuseorgid || '-' || fdataid || '-' "
                + "|| fctrlstrategy || '-' || fisassign || '-' || fcreateorgid from t_bas_printtplinfousage"));
        // The list receives exactly one return.
        assertEquals(1, returned.size());
    }

    @Test
    public void copyFallsBackToLoginOrgAndClearsAnOrgWithoutTemplatePermission() {
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('templateorgisolated', 'true')");
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (1, 'ctsapp', 100)");
        // the list page holds no createOrg: the login org 100 is taken
        assertEquals(100L, ((DynamicObject) open("bos_tplcopy", "oritpl", 1L).getModel().getValue("createorg")).getPkValue());

        // Without any permitted org, the dialog leaves the create org empty.
        TestKit.sql("delete from perm_userorg");
        FormView dialog = open("bos_tplcopy", "oritpl", 1L);
        assertNull(dialog.getModel().getValue("createorg"));
        // The template id is returned under the key id here rather than tplId, yet row 3 is still
        // stamped.
        dialog.returnDataToParent(Collections.singletonMap("id", "tplcopy"));
        dialog.close();
        // closing stamps the defaults: the request org and the global strategy
        assertEquals(Collections.singletonList("tplcopy-100-5"),
                strings("select fprinttplid || '-' || fcreateorg || '-' || fctrlstrategy from t_bas_printtplinfo where fid = 3"));
    }

    @Test
    public void copyWithoutIsolationHidesOrgFieldsAndWritesNothing() {
        FormView dialog = open("bos_tplcopy", "oritpl", 1L);
        // Without isolation the org fields are hidden, and closing leaves row 3's create org null
        // and adds no usage rows.
        assertFalse(dialog.isVisible("createorg") || dialog.isVisible("ctrlstrategy"));
        dialog.returnDataToParent(Collections.singletonMap("tplId", "tplcopy"));
        dialog.close();
        assertTrue(dialog.isClosed());
        assertEquals(Collections.singletonList(null), strings("select fcreateorg from t_bas_printtplinfo where fid = 3"));
        assertEquals(0, strings("select fid from t_bas_printtplinfousage").size());
    }
}

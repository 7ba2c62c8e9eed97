/*
 * Exercises the dev portal's copy and new print template dialogs from a bos_devportal_main host.
 * setUp stores app1 of isv_a and the bill form f_bill with entity sal_order. It also stores two
 * print forms, src1 and x2, built on that form, and links f_bill to unit1. open passes the dialog
 * params with a close callback whose action id is the dialog's form id. A confirmed dialog is
 * expected to leave a map with success and formid in returned. assertPageReturned checks the
 * bos_formmeta row that formid names.
 */
package kd.bos.devportal.page.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.testkit.TestKit;

/** The dev portal's copy and new print template dialogs, opened from the portal page and confirmed. */
public class BizPagePrintTemplateTest {
    private FormView portal;
    private final List<Object> returned = new ArrayList<>();

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        TestKit.sql("insert into bos_isvinfo (id, name) values ('isv_a', 'Developer A')");
        TestKit.sql("insert into bos_devportal_bizapp (id, number, isv) values ('app1', 'devapp', 'isv_a')");
        // eo_tpl, numbered bas_manageprinttpl, is the object the copy's log row is expected to
        // name.
        TestKit.sql("insert into bos_entityobject (id, number, name, dentityid) values "
                + "('eo_tpl', 'bas_manageprinttpl', 'Templates', null), ('sal_order', 'sal_order', 'Order', 'f_bill')");
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid, bizappid, modeltype) values "
                + "('f_bill', 'sal_order', 'Order', 'f_bill', 'app1', null),"
                + "('src1', 'sal_order_tpl', 'Order template', 'f_bill', 'app1', 'PrintModel'),"
                + "('x2', 'used_prt', 'Used template', 'f_bill', 'app1', 'PrintModel')");
        TestKit.sql("insert into bos_devportal_unitrelform (id, form, bizapp, bizunit) values ('r1', 'f_bill', 'app1', 'unit1')");
        portal = TestKit.openHost("bos_devportal_main", returned);
    }

    /**
     * The app id is fixed to devapp, app1's number, whatever bizappid the params carry.
     */
    private FormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setAppId("devapp");
        p.getCustomParams().putAll(params);
        p.setCloseCallBack(new CloseCallBack(portal.getPlugins().get(0), formId));
        portal.showForm(p);
        return (FormView) portal.getView(p.getPageId());
    }

    private void assertPageReturned(FormView dialog, String number, String name) {
        assertTrue(dialog.isClosed());
        // Only the first returned value is read, so each caller confirms exactly one dialog before
        // this check.
        Map<?, ?> result = (Map<?, ?>) returned.get(0);
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(List.of(number, name, "f_bill", "app1", "PrintModel"), TestKit.row(
                "select number, name, entityid, bizappid, modeltype from bos_formmeta where id = ?", result.get("formid")));
    }

    @Test
    public void copyTemplate() {
        FormView dialog = open("bos_devpn_copyprinttpl",
                Map.of("bizentity", "src1", "number", "sal_order_tpl", "bizappid", "app1", "bizunitid", "unit1"));
        // The default number is the number param plus _prt: sal_order_tpl gives sal_order_tpl_prt.
        assertEquals("sal_order_tpl_prt", dialog.getModel().getValue("number"));
        dialog.getModel().setValue("name", new LocaleString());
        dialog.click("btnok");
        // Notifications pile up across clicks, so each refusal is read at the next index.
        assertEquals("tip: “名称”不能为空。\r\n", dialog.getNotifications().get(0));

        // Picking x2 sets the number to used_prt, x2's own number, so the next confirm is refused
        // as a duplicate code.
        dialog.getModel().setValue("bizentity", "x2");
        assertEquals("used_prt", dialog.getModel().getValue("number"));
        dialog.getModel().setValue("name", new LocaleString("Copy"));
        dialog.click("btnok");
        assertEquals("tip: 您输入的编码已存在，请重新输入。\r\n", dialog.getNotifications().get(1));

        // Back on src1 the number no longer clashes, but the name Used template is x2's, so the
        // refusal moves to the name.
        dialog.getModel().setValue("bizentity", "src1");
        dialog.getModel().setValue("name", new LocaleString("Used template"));
        dialog.click("btnok");
        assertEquals("tip: 您输入的名称已存在，请重新输入。\r\n", dialog.getNotifications().get(2));

        dialog.getModel().setValue("name", new LocaleString("Copy"));
        dialog.click("btnok");
        assertPageReturned(dialog, "sal_order_tpl_prt", "Copy");
        // The copy is expected to join the source unit unit1 and to log a donothing_copy row under
        // app1 and object eo_tpl.
        assertEquals(List.of("unit1"), TestKit.row("select bizunit from bos_devportal_unitrelform where form = ?",
                ((Map<?, ?>) returned.get(0)).get("formid")));
        assertEquals(List.of("donothing_copy", "sal_order_tpl_prt", "app1", "eo_tpl"),
                TestKit.row("select fopkey, fkeyword, fbizappid, fbizobjid from t_log_appoperation"));
    }

    @Test
    public void newTemplate() {
        FormView dialog = open("bos_devpn_newprinttpl", Map.of("bizappid", "app1", "name", new LocaleString("Order print"),
                "bizentity", "sal_order", "modeltype", "PrintModel", "currentNodeId", "app_app1"));
        // For a new template the default number is bizentity plus _prt, and the ok button shows in
        // app1.
        assertEquals("sal_order_prt", dialog.getModel().getValue("number"));
        assertTrue(dialog.isVisible("btnok"));

        // With no business entity, confirm is refused and the dialog stays open.
        dialog.getModel().setValue("bizentity", null);
        dialog.click("btnok");
        assertEquals("tip: “业务实体”不能为空！", dialog.getNotifications().get(0));
        assertFalse(dialog.isClosed());

        dialog.getModel().setValue("bizentity", "sal_order");
        dialog.click("btnok");
        assertPageReturned(dialog, "sal_order_prt", "Order print");
        // The new template logs operation new with its number and status 1.
        assertEquals(List.of("new", "sal_order_prt", "1"), TestKit.row("select fopkey, fkeyword, fstatus from t_log_appoperation"));
    }

    @Test
    public void copyIntoAppOfAnotherDeveloperGoesToOneExtensionApp() {
        TestKit.sql("insert into bos_devportal_bizapp (id, number, isv) values ('app2', 'otherapp', 'isv_b')");
        // Two copies into app2, which belongs to isv_b, each with its own number and name.
        for (String number : new String[] {"copy_one_prt", "copy_two_prt"}) {
            FormView dialog = open("bos_devpn_copyprinttpl",
                    Map.of("bizentity", "src1", "number", "sal_order_tpl", "bizappid", "app2", "bizunitid", "unit1"));
            dialog.getModel().setValue("number", number);
            dialog.getModel().setValue("name", new LocaleString(number));
            dialog.click("btnok");
        }
        // Both copies must land in a single type '2' app under app2 owned by isv_a; since the
        // count is 1, max(id) is that app's id.
        List<String> apps = TestKit.row("select count(*), max(id) from bos_devportal_bizapp where type = '2' and parentid = 'app2'"
                + " and isv = 'isv_a'");
        assertEquals("1", apps.get(0));
        assertEquals(List.of("2"), TestKit.row("select count(*) from bos_formmeta where bizappid = ?", apps.get(1)));
    }

    @Test
    public void newTemplateRefusedWhileDeployingAndNotOfferedInAppOfAnotherDeveloper() {
        TestKit.sql("insert into bos_devportal_bizapp (id, number, isv) values ('app2', 'otherapp', 'isv_b')");
        FormView other = open("bos_devpn_newprinttpl", Map.of("bizappid", "app2", "bizentity", "sal_order"));
        // In app2, which belongs to another developer, the ok button is hidden.
        assertFalse(other.isVisible("btnok"));

        // With isdeploying set, confirming in app1 is refused with an error and the dialog stays
        // open.
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('isdeploying', 'true')");
        FormView dialog = open("bos_devpn_newprinttpl", Map.of("bizappid", "app1", "bizentity", "sal_order"));
        dialog.click("btnok");
        assertEquals("error: 平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", dialog.getNotifications().get(0));
        assertFalse(dialog.isClosed());
    }
}

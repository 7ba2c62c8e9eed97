/*
 * Tests the print template service from PrintTemplateServiceFactory on a seeded sal_order form.
 * setUp seeds five templates, a print meta row for each, usage rows and the templateorgisolated
 * parameter. Each test varies perm_userorg, bizapp or system parameter rows and then compares
 * either the user's permitted map of meta id to name, put in a TreeMap, or template lists rendered
 * as sorted "id:type" strings. The last test also reads the user's saved print setting and checks
 * the error for a null user id.
 */
package kd.bos.template.orgctrl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.template.orgctrl.model.PrintTemplateInfo;
import kd.bos.template.orgctrl.model.TemplateInfo;
import kd.bos.testkit.TestKit;

public class PrintTemplateServiceTest {
    /**
     * FORM is the formmeta number, every template's bill form, and the prefix of the user setting
     * key.
     */
    static final String FORM = "sal_order";

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(7L, 100L);
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid) values ('f1', ?, 'Order', 'f1')", FORM);
        TestKit.sql("insert into bos_org (id, number, name) values (100, 'o100', 'Org 100'), (200, 'o200', 'Org 200')");
        // templates: 1 used by org 100, 2 used by org 200, 3 global, 4 disabled, 5 old style (type A)
        tpl(1, "m1", "B", "1", "1", 200);
        tpl(2, "m2", "B", "1", "1", 200);
        tpl(3, "m3", "B", "1", "5", 200);
        tpl(4, "m4", "B", "0", "1", 100);
        tpl(5, "m5", "A", "1", "1", 100);
        TestKit.sql("insert into bos_print_meta (id, number, name, type) values ('m1','n1','Tpl 1','B'), ('m2','n2','Tpl 2','B'),"
                + " ('m3','n3','Tpl 3','B'), ('m4','n4','Tpl 4','B'), ('m5','n5','Tpl 5','A')");
        // Template 3 has no usage row. Template 1 is used by org 100 with fisassign '1', template
        // 2 by org 200 with fisassign '0', and the disabled template 4 and the old template 5 by
        // org 100.
        TestKit.sql("insert into t_bas_printtplinfousage (fid, fuseorgid, fdataid, fctrlstrategy, fisassign, fcreateorgid)"
                + " values (11, 100, 1, '1', '1', 200), (12, 200, 2, '1', '0', 200), (14, 100, 4, '1', '0', 100), (15, 100, 5, '1', '0', 100)");
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('templateorgisolated', 'true')");
    }

    /**
     * The arguments are bound in column order, so enable "0" marks the template disabled and
     * strategy "5" marks it global.
     */
    static void tpl(long id, String metaId, String type, String enable, String strategy, long createOrg) {
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, ftype, fenable, fctrlstrategy, fcreateorg)"
                + " values (?, ?, ?, ?, ?, ?, ?)", id, metaId, FORM, type, enable, strategy, createOrg);
    }

    /**
     * The TreeMap sorts the keys, so toString gives a stable order such as "{m1=..., m3=...}".
     */
    static Map<String, String> permMap() {
        return new TreeMap<>(PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(FORM, "app1"));
    }

    @Test
    public void userSeesTemplatesOfPermittedOrgsAndGlobalOnes() {
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (7, 'app1', 100), (7, 'other', 200)");
        // Org 100 is the only org permitted in app1, since org 200 belongs to 'other'. This gives
        // m1 and m5 from their usage rows and m3 as global. m4 has a usage row for org 100 but is
        // left out because it is disabled.
        assertEquals("{m1=Tpl 1, m3=Tpl 3, m5=Tpl 5}", permMap().toString());
    }

    @Test
    public void permissionRulesDecideTheOrgs() {
        // all-org permission: every enabled template with a usage row, plus the global one
        TestKit.sql("insert into perm_userorg (userid, appid, allorg) values (7, 'app1', '1')");
        assertEquals("{m1=Tpl 1, m2=Tpl 2, m3=Tpl 3, m5=Tpl 5}", permMap().toString());
        // no permitted org: only the global template
        TestKit.sql("delete from perm_userorg");
        assertEquals("{m3=Tpl 3}", permMap().toString());
        // an app open to all users falls back to the user's permissions in every app
        TestKit.sql("insert into bos_devportal_bizapp (id, number, allusers) values ('app1', 'app1', '1')");
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (7, 'other', 200)");
        // With app1 open to all users, the org 200 permission from 'other' counts, which brings in
        // m2, while m1 and m5 drop out.
        assertEquals("{m2=Tpl 2, m3=Tpl 3}", permMap().toString());
    }

    @Test
    public void version7TenantsLeaveOutOldTemplates() {
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (7, 'app1', 100)");
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('tenantversion', '7')");
        // The tenantversion '7' row removes the type A template m5, which the first test shows.
        assertEquals("{m1=Tpl 1, m3=Tpl 3}", permMap().toString());
        // With the flag true, only the enabled type B templates are listed; m4 is disabled and m5
        // is type A.
        assertEquals("[m1:B, m2:B, m3:B]", ids(PrintTemplateServiceFactory.getService().getTemplates(FORM, true)));
    }

    /**
     * Sorting the strings makes the assertions independent of the order the service returns.
     */
    static String ids(List<TemplateInfo> list) {
        return list.stream().map(t -> t.getId() + ":" + t.getType()).sorted().collect(Collectors.toList()).toString();
    }

    @Test
    public void templatesOfTheFormAndTheUsersPrintSetting() {
        TestKit.sql("insert into bos_oldprinttpl (id, number, name) values ('old1', 'o1', 'Old 1')");
        // Template 6 points at meta id old1 in bos_oldprinttpl rather than bos_print_meta.
        tpl(6, "old1", "A", "1", "5", 100);
        IPrintTemplateService service = PrintTemplateServiceFactory.getService();
        // With false, only the type A templates are listed; with true, the enabled type B ones m1
        // to m3 join them.
        assertEquals("[m5:A, old1:A]", ids(service.getTemplates(FORM, false)));
        assertEquals("[m1:B, m2:B, m3:B, m5:A, old1:A]", ids(service.getTemplates(FORM, true)));

        // Deleting the parameters removes templateorgisolated, and the list at 169 stays the same
        // as at 162.
        TestKit.sql("delete from bos_sysparam");
        TestKit.sql("insert into bos_usersetting (userid, settingkey, setting) values (7, ?, ?)", FORM + "_printsetting",
                "{\"printlang\":\"en_US\",\"printerid\":\"42\",\"templateid\":\"m3\"}");
        PrintTemplateInfo info = service.getPrintTemplate(7L, FORM);
        assertEquals(FORM + " en_US 42 m3", info.getFormId() + " " + info.getPrintLang() + " " + info.getPrinterId() + " " + info.getUserSettingTplId());
        assertEquals("[m1:B, m2:B, m3:B, m5:A, old1:A]", ids(info.getTplList()));

        // User 8 has no setting row, so the result comes back with a null print language instead
        // of an error.
        PrintTemplateInfo none = service.getPrintTemplate(8L, FORM);
        assertNull(none.getPrintLang());
        try {
            // A null user id must throw KDBizException, and the message is compared exactly.
            service.getPrintTemplate(null, FORM);
            fail();
        } catch (KDBizException e) {
            assertEquals("请输入用户Id和表单Id。", e.getMessage());
        }
    }
}

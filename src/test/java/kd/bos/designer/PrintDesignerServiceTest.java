/*
 * Drives PrintDesignerService through the IFormDesignService calls the designer makes: beforeSave,
 * afterSave, isCanEditTpl and afterCreateTpl, each against rows written with TestKit.sql. The
 * shared setup turns template org isolation on and grants user 1 org 100 only. It also stores an
 * old-style template tpl1 whose number, name, form and modifier reappear in the records the
 * service is expected to write.
 */
package kd.bos.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.service.IFormDesignService;
import kd.bos.testkit.TestKit;

/** The designer's calls on save and on creating a template, with template org isolation on. */
public class PrintDesignerServiceTest {
    private final IFormDesignService service = new PrintDesignerService();

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('templateorgisolated', 'true')");
        TestKit.sql("insert into bos_org (id, number, name) values (100, 'O100', 'Org 100'), (200, 'O200', 'Org 200')");
        TestKit.sql("insert into perm_userorg (userid, orgid) values (1, 100)");
        TestKit.sql("insert into bos_formmeta (id, number, name) values ('f_bill', 'bill_form', 'Bill')");
        // Old template tpl1 with modifier 7 and a basedatafield.number of bill_form; the save and
        // create tests expect these values copied into bos_print_meta.
        TestKit.sql("insert into bos_oldprinttpl (id, number, name, bizappid, basedatafield, \"basedatafield.number\", modifierid)"
                + " values ('tpl1', 'old_num', 'Old name', 'app1', 'f_bill', 'bill_form', 7)");
    }

    @Test
    public void saveOfTemplateOfUnpermittedOrgIsRefused() {
        TestKit.sql("insert into bos_devportal_bizapp (id, number) values ('ctsapp', 'cts')");
        TestKit.sql("insert into bos_formmeta (id, number, name) values ('f_mng', 'bos_manageprinttpl', 'Template manage')");
        TestKit.sql("insert into perm_permitem (id, name) values ('4715a0df000000ac', 'Modify')");
        // The record says org 200 and strategy '1', neither the user's org 100 nor the global code
        // "5", so the first beforeSave must throw.
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fctrlstrategy, fcreateorg) values (1, 'tpl1', '1', 200)");
        Map<String, Object> content = new HashMap<>();
        content.put("id", "tpl1");
        try {
            service.beforeSave(content);
            fail("save must be refused");
        } catch (KDBizException e) {
            // The expected message is built from the names stored above in bos_formmeta and
            // perm_permitem.
            assertEquals("无“Template manage”的“Modify”权限，请联系管理员。", e.getMessage());
        }
        // With printcheckPermission set to false, the same save is expected to pass.
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('printcheckPermission', 'false')");
        service.beforeSave(content);
        TestKit.sql("update bos_sysparam set paramvalue = 'true' where paramkey = 'printcheckPermission'");
        // With the check back on, granting user 1 org 200 for app ctsapp is expected to be enough.
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (1, 'ctsapp', 200)");
        service.beforeSave(content);
    }

    @Test
    public void afterSaveStampsTemplateRecordsMetaAndLocalName() {
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fcreateorg) values (1, 'tpl1', 100)");
        Map<String, Object> content = new HashMap<>();
        content.put("id", "tpl1");
        content.put("caption", "Renamed");
        content.put("language", "zh_CN");
        service.afterSave(content);

        // fmodifierid becomes 1 rather than the old modifier 7, and number and name stay those of
        // bos_oldprinttpl, not the caption Renamed.
        List<String> info = TestKit.row("select fmodifierid, fnumber, fname, fmodifytime from t_bas_printtplinfo where fid = 1");
        assertEquals("1", info.get(0));
        assertEquals("old_num", info.get(1));
        assertEquals("Old name", info.get(2));
        assertNotNull(info.get(3));
        // formid comes from basedatafield.number, creator from the old modifier 7 and org from the
        // record's fcreateorg 100.
        assertEquals(List.of("old_num", "Old name", "bill_form", "7", "100", "A"),
                TestKit.row("select number, name, formid, creator, org, type from bos_print_meta where id = 'tpl1'"));
        assertEquals(List.of("Renamed"), TestKit.row("select fname from t_svc_printmeta_l where fid = 'tpl1' and flocaleid = 'zh_CN'"));

        content.put("caption", "Renamed again");
        service.afterSave(content);
        // A second afterSave must update rather than add: still one meta row and one localized
        // row, now holding the new caption.
        assertEquals(List.of("1"), TestKit.row("select count(*) from bos_print_meta"));
        assertEquals(List.of("1", "Renamed again"), TestKit.row("select count(*), max(fname) from t_svc_printmeta_l"));
    }

    @Test
    public void canEditTemplateByCreateOrgAndStrategy() {
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fctrlstrategy, fcreateorg) values "
                + "(1, 'other', '1', 200), (2, 'global', '5', 200), (3, 'own', '1', 100)");
        // Trace: other is org 200 with strategy '1', so false; global is also org 200 but has
        // strategy '5', so true; own is org 100; unknown has no record and is still editable.
        assertFalse(service.isCanEditTpl("other"));
        assertTrue(service.isCanEditTpl("global"));
        assertTrue(service.isCanEditTpl("own"));
        assertTrue(service.isCanEditTpl("unknown"));
        TestKit.sql("update bos_sysparam set paramvalue = 'false' where paramkey = 'templateorgisolated'");
        assertTrue(service.isCanEditTpl("other"));
    }

    @Test
    public void afterCreateTplRecordsMetaOfNewTemplate() {
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fcreateorg) values (1, 'tpl1', 200)");
        // Meta row m9 already holds number old_num, so the new row is expected to take
        // old_num(old) instead.
        TestKit.sql("insert into bos_print_meta (id, number, name) values ('m9', 'old_num', 'Taken')");
        Map<String, Object> params = new HashMap<>();
        params.put("success", Boolean.TRUE);
        params.put("formid", "tpl1");
        service.afterCreateTpl(params);
        // Unlike afterSave, creator is 1 and not the old modifier 7, and bizappid comes from the
        // old template's app1.
        assertEquals(List.of("old_num(old)", "Old name", "bill_form", "1", "200", "app1"),
                TestKit.row("select number, name, formid, creator, org, bizappid from bos_print_meta where id = 'tpl1'"));
    }
}

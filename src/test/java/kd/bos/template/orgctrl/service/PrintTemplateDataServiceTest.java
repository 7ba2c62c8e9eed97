/*
 * Tests PrintTemplateDataService against a freshly reset database. setUp seeds three orgs, two
 * sal_order templates created by org 100 (one with strategy '1', one with a null strategy) and one
 * existing usage row of template 1 for org 200. The first test allocates both templates to orgs
 * 200 and 300 and then removes org 200's usage. The second test changes strategy and create org
 * and reads both back through two entities. usage() turns the usage rows into one sorted string,
 * so each assertion checks the whole usage table at once.
 */
package kd.bos.template.orgctrl.service;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintTemplateDataServiceTest {

    @Before
    public void setUp() {
        // reset drops and rebuilds the database and replaces the request context, so it must run
        // before session and the inserts.
        TestKit.reset();
        TestKit.session(7L, 100L);
        TestKit.sql("insert into bos_org (id, number, name) values (100, 'o100', 'Org 100'), (200, 'o200', 'Org 200'), (300, 'o300', 'Org 300')");
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, ftype, fctrlstrategy, fcreateorg)"
                + " values (1, 'm1', 'sal_order', 'B', '1', 100), (2, 'm2', 'sal_order', 'B', null, 100)");
        // template 1 already used by org 200
        TestKit.sql("insert into t_bas_printtplinfousage (fid, fuseorgid, fdataid, fctrlstrategy, fisassign, fcreateorgid)"
                + " values (10, 200, 1, '1', '0', 100)");
    }

    /**
     * Each usage row becomes "dataid@useorg:strategy+isassign/createorg"; for example, seed row 10
     * gives "1@200:10/100". The TreeSet sorts these strings, so the query's row order does not
     * matter.
     */
    static String usage() {
        return ORM.create().query("bos_svc_printtplinfousage", "id, fdataid,fuseorgid,fcreateorgid,fctrlstrategy,fisassign",
                        new QFilter[]{new QFilter("fdataid", "in", Arrays.asList(1L, 2L))}).stream()
                .map(u -> u.getLong("fdataid") + "@" + u.getLong("fuseorgid") + ":" + u.getString("fctrlstrategy")
                        + u.getString("fisassign") + "/" + u.getLong("fcreateorgid"))
                .collect(Collectors.toCollection(TreeSet::new)).toString();
    }

    @Test
    public void allocateAndRemoveUsage() {
        List<Long> ids = Arrays.asList(1L, 2L);
        // The new pairs get fisassign '1' and the template's create org 100, which gives
        // "1@300:11/100". The null strategy of template 2 gives "2@200:51/100" and "2@300:51/100".
        PrintTemplateDataService.batchAllocate(ids, new LinkedHashSet<>(Arrays.asList(200L, 300L)));
        // the existing pair stays as it was; a blank strategy is stored as global ("5")
        assertEquals("[1@200:10/100, 1@300:11/100, 2@200:51/100, 2@300:51/100]", usage());

        // Only the allocated row 2@200 goes; the seeded 1@200 row with fisassign '0' stays, and so
        // do both org 300 rows.
        PrintTemplateDataService.removeUsage(ids, 200L, "1");
        assertEquals("[1@200:10/100, 1@300:11/100, 2@300:51/100]", usage());
    }

    @Test
    public void strategyAndCreateOrgChangesShowThroughTheEntities() {
        List<Long> ids = Arrays.asList(1L, 2L);
        PrintTemplateDataService.batchUpdateCtrlStrategy(ids, "5");
        PrintTemplateDataService.batchUpdateCreateOrg(ids, 300L);
        // Both entity names must load the same two rows, with the create org name joined from
        // bos_org.
        for (String entity : new String[]{"bos_manageprinttpl", "bas_manageprinttpl"}) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,createorg.name,createorg.id,ctrlstrategy",
                    new QFilter[]{new QFilter("id", "in", ids)});
            assertEquals(2, rows.length);
            for (DynamicObject row : rows) {
                assertEquals("5 300 Org 300", row.getString("ctrlstrategy") + " " + row.getLong("createorg.id") + " "
                        + row.getString("createorg.name"));
            }
        }
        // Both templates now have strategy "5", and item1 lists it once.
        assertEquals("[5]", PrintTemplateDataService.getTemplateDataCtrlStrategyById(ids, "bos_manageprinttpl").item1.toString());
        // the old-template entity ("bas_manageprinttpl", also the default) leaves out the new "B" templates
        assertEquals("[]", PrintTemplateDataService.getTemplateDataCtrlStrategyById(ids, null).item1.toString());
    }
}

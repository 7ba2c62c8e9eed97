/*
 * Tests OrgEditUtils.addFilter on an org field. openF7 applies the filter to a new OrgEdit and
 * returns the F7 selection event. setUp gives user 1 orgs 100 and 200 in app ctsapp. The tests
 * check the show parameters and that one "id in" QFilter limits the choice to those orgs, unless
 * the user is an admin with the template permission row or has all-org permission.
 */
package kd.bos.template.orgctrl.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.testkit.TestKit;

public class OrgEditUtilsTest {
    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        TestKit.sql("insert into bos_devportal_bizapp (id, number) values ('ctsapp', 'cts')");
        TestKit.sql("insert into perm_userorg (userid, appid, orgid) values (1, 'ctsapp', 100), (1, 'ctsapp', 200)");
    }

    /**
     * A new OrgEdit on each call keeps filters from an earlier call out of the event.
     */
    private static BeforeF7SelectEvent openF7() {
        OrgEdit orgEdit = new OrgEdit();
        OrgEditUtils.addFilter(orgEdit);
        return orgEdit.showF7();
    }

    @Test
    public void f7IsLimitedToThePermittedOrgs() {
        BeforeF7SelectEvent evt = openF7();
        assertEquals("15", evt.getFormShowParameter().getCustomParam("orgFuncId"));
        assertEquals(true, evt.getFormShowParameter().getCustomParam("islockfunc"));
        assertEquals(1, evt.getCustomQFilters().size());
        QFilter filter = evt.getCustomQFilters().get(0);
        assertEquals("id in", filter.getProperty() + " " + filter.getCP());
        // The filter value is an array holding the permitted org ids 100 and 200.
        assertArrayEquals(new Object[]{100L, 200L}, (Object[]) filter.getValue());
    }

    @Test
    public void adminWithTemplatePermissionOrAllOrgPermissionSeesEveryOrg() {
        TestKit.sql("insert into perm_adminuser (userid) values (1)");
        // an admin without the template permission is still limited
        assertEquals(1, openF7().getCustomQFilters().size());
        // This permission row is for bos_manageprinttpl in ctsapp; with the admin row, it clears
        // the filter.
        TestKit.sql("insert into perm_adminperm (userid, appid, entitynum, permitemid) "
                + "values (1, 'ctsapp', 'bos_manageprinttpl', '47156aff000000ac')");
        assertTrue(openF7().getCustomQFilters().isEmpty());

        // With the admin row gone, the all-org permission alone still clears the filter.
        TestKit.sql("delete from perm_adminuser");
        TestKit.sql("insert into perm_userorg (userid, appid, allorg) values (1, 'ctsapp', '1')");
        assertTrue(openF7().getCustomQFilters().isEmpty());
    }
}

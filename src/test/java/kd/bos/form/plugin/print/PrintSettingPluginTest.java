/*
 * Covers the print settings form opened by the printsetting operation: its combo items, loading
 * and saving the user's setting, reset, the checks on advanced rows, and the printer F7. Settings
 * live in user config for user 7 under the bill id plus _printsetting and are read back as a map
 * by saved. The base entry has one row per bill type with its template. The advanced entry holds
 * enabled rows with a filter type and a template. A saved setting also steers a later printpreview
 * on the same list.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintSettingPluginTest {
    static final String FORM = "test_setbill";

    @Before
    public void setUp() {
        PrintSettingFixture.setUp(FORM);
        // bill type 12 names its default template by number
        TestKit.sql("insert into bos_formmeta (id, number, name) values ('m2', 'n2', 'Tpl 2')");
        TestKit.sql("insert into bos_billtype (id, number, name, billformid, defprinttemplate)"
                + " values (11, 'std', 'Standard', ?, null), (12, 'ret', 'Return', ?, 'n2')", FORM, FORM);
        // Two enabled languages fill the printlang combo in this order, and zh_CN is the starting
        // value.
        TestKit.sql("insert into inte_enabledlang (id, number, name) values (1, 'zh_CN', 'Chinese'), (2, 'en_US', 'English')");
        TestKit.sql("insert into bos_cloudprintservice (id, number, name) values (301, 'S1', 'Office')");
        // Printer 501 of service 301 has no org set; the F7 test adds a second printer of org 200.
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname, fgroupid) values (501, 'P1', 'Printer 1', 301)");
    }

    static ListView list(long... pks) {
        return TestKit.billList(FORM, null, pks);
    }

    /** Runs the operation PrintSetting on the list and returns the settings form it opened. */
    static AbstractFormView openSetting(ListView list) {
        return PrintSettingFixture.open(list, "printsetting", "bos_printsetting");
    }

    static String items(AbstractFormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream()
                .map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.toList()).toString();
    }

    /**
     * Parses the stored JSON setting into a map; whole numbers come back as Integer, so printerid
     * is compared with 501 and not 501L.
     */
    static Map<?, ?> saved() {
        return SerializationUtils.fromJsonString(UserConfigServiceHelper.getSetting(7L, FORM + "_printsetting"), Map.class);
    }

    /**
     * Enables one advanced row and sets its filter type and template; the row must already exist
     * in adventryentity.
     */
    static void advRow(IDataModel m, int row, String type, String template) {
        m.setValue("enable", true, row);
        m.setValue("filtertype", type, row);
        m.setValue("filtertemplateid", template, row);
    }

    @Test
    public void settingIsSavedShownAgainAndUsedByPreview() {
        ListView list = list(1L, 2L);
        AbstractFormView view = openSetting(list);
        assertEquals("[m1=Tpl 1, m2=Tpl 2]", items(view, "defaulttemplate"));
        assertEquals("[zh_CN=Chinese, en_US=English]", items(view, "printlang"));
        IDataModel m = view.getModel();
        assertEquals("m1", m.getValue("defaulttemplate"));
        assertEquals("zh_CN", m.getValue("printlang"));
        // One base row per bill type, with row 1 for bill type 12 preset to m2.
        assertEquals(2, m.getEntryRowCount("baseentryentity"));
        assertEquals("12", m.getValue("billtypeid", 1));
        assertEquals("m2", m.getValue("templateid", 1));

        m.setValue("defaulttemplate", "m2");
        m.setValue("defaultprinter", 501L);
        m.setValue("printlang", "en_US");
        m.setValue("templateid", "m1", 0);
        // Adds one enabled advanced row of filter type 2 with template m2.
        m.batchCreateNewEntryRow("adventryentity", 1);
        advRow(m, 0, "2", "m2");
        view.click("btnok");

        assertTrue(view.isClosed());
        Map<?, ?> saved = saved();
        assertEquals("m2", saved.get("templateid"));
        assertEquals(501, saved.get("printerid"));
        assertEquals("en_US", saved.get("printlang"));
        // basesetting keeps both bill types in row order, each with its template id as a string.
        assertEquals("[{\"billtypeid\":\"11\",\"templateid\":\"m1\"},{\"billtypeid\":\"12\",\"templateid\":\"m2\"}]",
                saved.get("basesetting").toString());

        IDataModel again = openSetting(list).getModel();
        assertEquals("m2", again.getValue("defaulttemplate"));
        assertEquals(501L, ((DynamicObject) again.getValue("defaultprinter")).getPkValue());
        assertEquals("en_US", again.getValue("printlang"));
        assertEquals("m1", again.getValue("templateid", 0));
        assertEquals("m2", again.getValue("filtertemplateid", 0));

        // a following preview prints with the saved setting: its enabled "other" row
        list.getShownForms().clear();
        assertTrue(list.invokeOperation("printpreview").isSuccess());
        assertEquals("bos_printpreview", list.getShownForms().get(0).getFormId());
        assertEquals("[m2, m2]", QueryServiceHelper.query("bos_print_logs", "template", new QFilter[0]).stream()
                .map(r -> r.getString("template")).collect(Collectors.toList()).toString());
    }

    @Test
    public void resetRestoresTheManageToolDefault() {
        // The stored JSON holds the advanced rows under complexsetting, which the form loads as
        // one adventryentity row.
        UserConfigServiceHelper.setSetting(7L, FORM + "_printsetting",
                "{\"templateid\":\"m2\",\"printerid\":501,\"printlang\":\"en_US\",\"complexsetting\":[{\"enable\":true,\"filtertype\":2,\"filtertemplateid\":\"m2\"}]}");
        AbstractFormView view = openSetting(list());
        IDataModel m = view.getModel();
        assertEquals("m2", m.getValue("defaulttemplate"));
        assertEquals(1, m.getEntryRowCount("adventryentity"));

        // Reset returns to m1, the manage tool default, clears the printer and the advanced rows,
        // sets zh_CN and keeps both base rows; both base templates are then saved as empty
        // strings, dropping the m2 preset of bill type 12.
        view.click("btnreset");
        assertEquals("m1", m.getValue("defaulttemplate"));
        assertEquals(null, m.getValue("defaultprinter"));
        assertEquals("zh_CN", m.getValue("printlang"));
        assertEquals(2, m.getEntryRowCount("baseentryentity"));
        assertEquals(0, m.getEntryRowCount("adventryentity"));
        view.click("btnok");
        assertEquals("m1", saved().get("templateid"));
        assertEquals("[{\"billtypeid\":\"11\",\"templateid\":\"\"},{\"billtypeid\":\"12\",\"templateid\":\"\"}]",
                saved().get("basesetting").toString());
    }

    @Test
    public void aTemplateChosenAfterResetIsSaved() {
        AbstractFormView view = openSetting(list());
        view.click("btnreset");
        // After reset, row 0 set to m1 is saved, and row 1 is saved with m2 rather than empty.
        view.getModel().setValue("templateid", "m1", 0);
        view.click("btnok");
        assertEquals("[{\"billtypeid\":\"11\",\"templateid\":\"m1\"},{\"billtypeid\":\"12\",\"templateid\":\"m2\"}]",
                saved().get("basesetting").toString());
    }

    @Test
    public void advancedRowsWithoutTemplateOrTwoOtherRowsAreRefused() {
        AbstractFormView view = openSetting(list());
        IDataModel m = view.getModel();
        // Two enabled type 2 rows are refused first; making row 1 type 1 with no template then
        // hits the empty-template check, and neither click saves a setting or closes the form.
        m.batchCreateNewEntryRow("adventryentity", 2);
        advRow(m, 0, "2", "m1");
        advRow(m, 1, "2", "m2");
        view.click("btnok");
        advRow(m, 1, "1", null);
        view.click("btnok");

        assertEquals("[error: 只能添加一条类型为“其它”的条件。, error: 启用条件时，打印模板不能为空。]", view.getNotifications().toString());
        assertFalse(view.isClosed());
        assertEquals(null, UserConfigServiceHelper.getSetting(7L, FORM + "_printsetting"));
    }

    @Test
    public void anAdvancedRowWithoutTypeIsRefused() {
        AbstractFormView view = openSetting(list());
        view.getModel().batchCreateNewEntryRow("adventryentity", 1);
        // A null filter type is refused with its own message even though a template is set.
        advRow(view.getModel(), 0, null, "m1");
        view.click("btnok");
        assertEquals("[error: 条件设置类型为空，请选择类型。]", view.getNotifications().toString());
        assertFalse(view.isClosed());
    }

    @Test
    public void printerF7ShowsThePrintersOfTheLoginOrg() {
        // Printer 502 of org 200 on the same service must be left out; only 501 passes the list
        // filter for the session of user 7 in org 100.
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname, fgroupid, fuseorgid) values (502, 'P2', 'Other org', 301, 200)");
        AbstractFormView view = openSetting(list());
        ListShowParameter f7 = (ListShowParameter) ((BasedataEdit) view.getControl("defaultprinter")).showF7().getFormShowParameter();
        assertEquals("[501]", QueryServiceHelper.query("bos_cloudprintmanage", "id",
                f7.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream()
                .map(r -> r.get("id")).collect(Collectors.toList()).toString());
    }
}

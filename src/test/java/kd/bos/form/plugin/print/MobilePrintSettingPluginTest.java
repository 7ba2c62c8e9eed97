/*
 * Tests the mobile print setting form that the PrintSetting operation of a mobile bill opens. It
 * covers loading and saving the user's stored setting, the preview of a chosen template, the
 * printer F7 filtered by print service, and the Bluetooth mode. setUp calls PrintSettingFixture
 * and then adds two services, 301 and 302, each with one printer, 501 and 502. openSetting builds
 * a fresh bill with id 1 on each call.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.MobileFormPosition;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.util.PrintClientUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.testkit.TestKit;

public class MobilePrintSettingPluginTest {
    static final String FORM = "test_mobbill";

    @Before
    public void setUp() {
        PrintSettingFixture.setUp(FORM);
        // Printer 501 sits in service 301 and printer 502 in service 302, so choosing a printer
        // can fill in its service.
        TestKit.sql("insert into bos_cloudprintservice (id, number, name) values (301, 'S1', 'Office 1'), (302, 'S2', 'Office 2')");
        TestKit.sql("insert into t_bas_cloudprinter (fid, fnumber, fname, fgroupid) values (501, 'P1', 'Printer 1', 301),"
                + " (502, 'P2', 'Printer 2', 302)");
    }

    /** Runs the operation PrintSetting on a mobile bill and returns the mobile print setting form it opened. */
    static AbstractFormView openSetting() {
        MobileBillShowParameter mp = new MobileBillShowParameter();
        mp.setFormId(FORM);
        MobileBillView bill = new MobileBillView();
        bill.openPage(mp, null);
        // Id 1 is why the previews below render "bills [1]".
        bill.getModel().setValue("id", 1L);
        return PrintSettingFixture.open(bill, "printsetting", "bos_mobileprintsetting");
    }

    static Object pk(IDataModel m, String key) {
        Object value = m.getValue(key);
        // Base data values are DynamicObjects; this returns the key, or null when the field is
        // empty.
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    @Test
    public void settingIsLoadedAndSavedAndAPrinterFillsItsService() {
        // The setting for user 7 is stored as JSON before the form opens, so the form must load
        // it.
        UserConfigServiceHelper.setSetting(7L, FORM + "_printsetting",
                "{\"templateid\":\"m2\",\"printerid\":501,\"serviceid\":301,\"printmodel\":\"0\"}");
        AbstractFormView view = openSetting();
        IDataModel m = view.getModel();
        assertEquals("m2", m.getValue("template"));
        assertEquals("0", m.getValue("printmodel"));
        // Here, without the BOS_MOBILE_BLUETOOTH_PRINT parameter that the Bluetooth tests insert,
        // the print model combo offers a single item.
        assertEquals(1, ((ComboEdit) view.getControl("printmodel")).getComboItems().size());
        assertEquals(501L, pk(m, "defaultprinter"));
        assertEquals(301L, pk(m, "printserviceid"));

        m.setValue("printserviceid", null);
        // Clearing the service and then choosing printer 502 fills in service 302 from the
        // printer's group.
        m.setValue("defaultprinter", 502L);
        assertEquals(302L, pk(m, "printserviceid"));
        m.setValue("template", "m1");
        // OK saves the setting and closes the form.
        view.click("btnok");

        assertTrue(view.isClosed());
        Map<?, ?> saved = SerializationUtils.fromJsonString(UserConfigServiceHelper.getSetting(7L, FORM + "_printsetting"), Map.class);
        // Copying into a TreeMap sorts the keys, so the JSON comparison does not depend on the
        // map's order.
        assertEquals("{\"printerid\":502,\"printmodel\":\"0\",\"serviceid\":302,\"templateid\":\"m1\"}",
                SerializationUtils.toJsonString(new TreeMap<>(saved)));
        // A second open loads what OK saved.
        IDataModel again = openSetting().getModel();
        assertEquals("m1", again.getValue("template"));
        assertEquals(502L, pk(again, "defaultprinter"));
        assertEquals(302L, pk(again, "printserviceid"));
    }

    @Test
    public void chosenTemplateIsPreviewedAndTheBillKeepsNoSkipFlags() throws Exception {
        AbstractFormView view = openSetting();
        // Choosing a template renders a preview at once and keeps its task id in the page cache.
        view.getModel().setValue("template", "m2");
        PrtTaskResult.Attach page = PrtTaskResultServiceHelper.getPrtResult(view.getPageCache().get("taskId")).getAttach().get(0);
        assertTrue(new String(Files.readAllBytes(Paths.get(page.getFilePath())), "UTF-8").contains("template m2, bills [1]"));

        IFormView bill = view.getParentView();
        // No custom params stay on the bill, so a later client preview goes through the licence
        // check again and is refused.
        assertEquals("{}", bill.getFormShowParameter().getCustomParams().toString());
        bill.invokeOperation("clientpreview");
        assertEquals("[tip: " + PrintClientUtil.checkCloudPrintLicense().getMsg() + "]", ((AbstractFormView) bill).getNotifications().toString());
    }

    @Test
    public void printerF7IsLimitedToTheServiceOrAnsweredWithItsMessage() {
        AbstractFormView view = openSetting();
        view.getModel().setValue("printserviceid", 302L);
        // The F7 of the default printer opens a mobile list in the middle position.
        MobileListShowParameter f7 = (MobileListShowParameter) ((BasedataEdit) view.getControl("defaultprinter")).showF7().getFormShowParameter();
        assertEquals(MobileFormPosition.Middle, f7.getPosition());
        List<QFilter> filters = f7.getListFilterParameter().getQFilters();
        // Querying the printer entity with the F7's filters returns only 502, the printer of
        // service 302.
        assertEquals("[502]", QueryServiceHelper.query("bos_cloudprintmanage", "id", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.get("id")).collect(Collectors.toList()).toString());

        // With 501 gone, the service still has only 502, and the F7 is cancelled with a success
        // tip. With no printers at all, it is cancelled with an error.
        TestKit.sql("delete from t_bas_cloudprinter where fid = 501");
        assertTrue(((BasedataEdit) view.getControl("defaultprinter")).showF7().isCancel());
        TestKit.sql("delete from t_bas_cloudprinter");
        assertTrue(((BasedataEdit) view.getControl("defaultprinter")).showF7().isCancel());
        assertEquals("[success: 当前只有一个打印机。, error: 当前无打印机。]", view.getNotifications().toString());
    }

    @Test
    public void bluetoothModeLoadsTheDeviceAndTheBluetoothTemplates() {
        // Turns on Bluetooth printing for the system.
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('BOS_MOBILE_BLUETOOTH_PRINT', 'true')");
        // biztype '1' marks m2, so it is the single template offered in Bluetooth mode.
        TestKit.sql("update bos_print_meta set biztype = '1' where id = 'm2'");
        UserConfigServiceHelper.setSetting(7L, FORM + "_printsetting",
                "{\"templateid\":\"m2\",\"printerid\":501,\"printmodel\":\"1\",\"escprinter\":\"BT-1\"}");
        // In Bluetooth mode the stored printer 501 is not loaded, and the Bluetooth printer name
        // fills both the field and the label.
        AbstractFormView view = openSetting();
        assertEquals("BT-1", view.getModel().getValue("escprinter"));
        assertEquals("BT-1", ((Label) view.getControl("esclabel")).getText());
        assertEquals(null, view.getModel().getValue("defaultprinter"));
        assertEquals("m2", ((ComboEdit) view.getControl("template")).getComboItems().get(0).getValue());
        assertEquals(1, ((ComboEdit) view.getControl("template")).getComboItems().size());
    }

    @Test
    public void aBluetoothErrorMakesTheNextPrintAskForAPrinterAgain() {
        TestKit.sql("insert into bos_sysparam (paramkey, paramvalue) values ('BOS_MOBILE_BLUETOOTH_PRINT', 'true')");
        UserConfigServiceHelper.setSetting(7L, FORM + "_printsetting", "{\"templateid\":\"m2\",\"printmodel\":\"1\",\"escprinter\":\"BT-1\"}");
        AbstractFormView view = openSetting();
        // An openBluetooth event with a device list opens a picker form; clicking its first row
        // picks BT-1.
        view.customEvent("esclabel", "openBluetooth", "{\"success\":true,\"data\":[{\"Name\":\"BT-1\",\"Code\":\"c1\"}]}");
        AbstractFormView picker = (AbstractFormView) view.getView(view.getShownForms().get(0).getPageId());
        ((BillList) picker.getControl("billlistapsel")).clickRow(0);
        // A failed bluetoothPrintData answer leaves the printer marked as disconnected.
        view.customEvent("esclabel", "bluetoothPrintData", "{\"success\":false,\"data\":{\"errCode\":\"10003\"}}");

        // The next print shows the disconnected tip and asks for a Bluetooth printer again.
        view.click("btprint");
        assertEquals("[tip: 蓝牙打印机已断开，请重新连接。, tip: 请选择蓝牙打印机。]", view.getNotifications().toString());
    }
}

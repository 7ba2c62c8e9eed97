/*
 * Tests the mobile Bluetooth printer picker as a user drives it. openPicker opens a host form
 * carrying the Opener plugin, then shows the picker with the device rows as a custom parameter and
 * a close callback naming Opener, so the picked device ends up in opener.returned. The picker
 * keeps two lists: billlistap holds the devices found and billlistapsel the selected one. names
 * reads either list as printeraddress/number pairs, which carry a device's Name and Code. The
 * tests click rows, answer the confirm, start a scan through labelrefresh and feed back the
 * client's reply with customEvent.
 */
package kd.bos.form.plugin.print.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.testkit.TestKit;

public class BluePrinterMobileF7PluginTest {

    /** The mobile print setting that opened the picker. */
    public static class Opener extends AbstractFormPlugin {
        /**
         * Stays null until the picker closes and its return data arrives through closedCallBack.
         */
        Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    }

    /**
     * Replaced by each openPicker call, so it always belongs to the picker under test.
     */
    private Opener opener;

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
    }

    /**
     * Builds one device row in the shape the picker takes and returns;
     * pickingADeviceReturnsItsNameAndCode compares the returned map against it by map equality.
     */
    private static Map<String, String> device(String name, String code) {
        Map<String, String> device = new LinkedHashMap<>();
        device.put("Name", name);
        device.put("Code", code);
        return device;
    }

    private AbstractFormView openPicker(List<Map<String, String>> rows) {
        FormShowParameter parentParam = new FormShowParameter();
        parentParam.setFormId("bos_mobileprintsetting_host");
        FormView parent = FormView.open(parentParam);
        opener = new Opener();
        parent.addPlugin(opener);
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId("bos_mobileblueprinter");
        param.setCustomParam("rows", rows);
        // The callback names the Opener class and the action key blueprinter, so closing the
        // picker delivers its return data to Opener.closedCallBack.
        param.setCloseCallBack(new CloseCallBack(Opener.class.getName(), "blueprinter"));
        parent.showForm(param);
        // The picker is looked up on the parent by the page id of its show parameter.
        return (AbstractFormView) parent.getView(param.getPageId());
    }

    private static String names(AbstractFormView picker, String list) {
        // Renders each row of the named list as address/number, joined by commas, for example
        // "Alpha/a1,Mid/m1".
        return ((BillList) picker.getControl(list)).getListModel().getProvider().getData(0, 0).stream()
                .map(r -> r.getString("printeraddress") + "/" + r.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    public void pickingADeviceReturnsItsNameAndCode() {
        AbstractFormView picker = openPicker(Arrays.asList(device("Zeta", "z1"), device("Alpha", "a1"), device("Mid", "m1")));
        // The rows are given as Zeta, Alpha, Mid but listed sorted by name. The selected list
        // stays hidden while it is empty.
        assertEquals("Alpha/a1,Mid/m1,Zeta/z1", names(picker, "billlistap"));
        assertFalse(picker.isVisible("billlistapsel"));

        ((BillList) picker.getControl("billlistap")).clickRow(1);
        // The confirm shows the device name as its message and offers Yes and No.
        assertEquals("Mid", picker.getConfirms().get(0).message);
        assertEquals(MessageBoxOptions.YesNo, picker.getConfirms().get(0).options);
        picker.answerConfirm(MessageBoxResult.Yes);

        // Answering Yes moves Mid from the found list to the selected list, which then becomes
        // visible.
        assertEquals("Alpha/a1,Zeta/z1", names(picker, "billlistap"));
        assertEquals("Mid/m1", names(picker, "billlistapsel"));
        assertTrue(picker.isVisible("billlistapsel"));

        ((BillList) picker.getControl("billlistapsel")).clickRow(0);
        assertTrue(picker.isClosed());
        assertEquals(device("Mid", "m1"), opener.returned);
    }

    @Test
    public void aScanListsTheReportedDevicesButTheSelectedOne() {
        AbstractFormView picker = openPicker(Arrays.asList(device("Alpha", "a1")));
        ((BillList) picker.getControl("billlistap")).clickRow(0);
        picker.answerConfirm(MessageBoxResult.Yes);

        // A refresh sends exactly one client command, callYZJApi, whose first argument map names
        // the openBluetooth method.
        picker.click("labelrefresh");
        assertEquals(Arrays.asList("callYZJApi"), picker.getClientCommands());
        assertEquals("openBluetooth", ((Map<?, ?>) picker.getClientCommandArgs().get(0)[0]).get("method"));
        // The reply reports Zeta, Alpha and Beta. Alpha is already selected, so the found list
        // keeps only Beta and Zeta, sorted.
        picker.customEvent("labelrefresh", "openBluetooth",
                "{\"success\":true,\"data\":[{\"Name\":\"Zeta\",\"Code\":\"z1\"},{\"Name\":\"Alpha\",\"Code\":\"a1\"},{\"Name\":\"Beta\",\"Code\":\"b1\"}]}");

        assertEquals("Beta/b1,Zeta/z1", names(picker, "billlistap"));
        assertEquals("Alpha/a1", names(picker, "billlistapsel"));
    }

    @Test
    public void aDeviceWithoutNameIsListed() {
        AbstractFormView picker = openPicker(Arrays.asList(device(null, "x1"), device("Beta", "b1")));
        // A device with a null Name is still listed after Beta and prints as null/x1.
        assertEquals("Beta/b1,null/x1", names(picker, "billlistap"));
    }

    @Test
    public void aFailedScanSaysWhy() {
        AbstractFormView picker = openPicker(Arrays.asList(device("Alpha", "a1")));

        // Each failed reply raises its own tip, chosen by its errCode, in the order the replies
        // arrive.
        picker.customEvent("labelrefresh", "openBluetooth", "{\"success\":false,\"data\":{\"errCode\":\"10002\"}}");
        picker.customEvent("labelrefresh", "openBluetooth", "{\"success\":false,\"data\":{\"errCode\":\"10004\"}}");

        assertEquals(Arrays.asList("tip: 请在手机设置中开启企业微信的蓝牙访问。", "tip: 蓝牙打印机已断开，请重新连接。"), picker.getNotifications());
        // Failed scans leave the found list as it was.
        assertEquals("Alpha/a1", names(picker, "billlistap"));
    }
}

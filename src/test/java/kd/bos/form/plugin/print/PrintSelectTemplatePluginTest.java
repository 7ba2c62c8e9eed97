package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintSelectTemplatePluginTest {
    static final String FORM = "test_selbill";

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(7L, 100L);
        TestKit.sql("create table " + FORM + " (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus CHAR(1),"
                + " billtype BIGINT, printcount INT)");
        TestKit.sql("insert into " + FORM + " (id, billno, billstatus, printcount) values (1, 'S001', 'C', 0), (2, 'S002', 'C', 0)");
        TestKit.sql("insert into bos_billparameter (id, formid, showprogressrowcount) values (1, ?, 10)", FORM);
        TestKit.sql("insert into bos_formmeta (id, number, name, entityid) values ('f1', ?, 'Bill', 'f1'),"
                + " ('old1', 'o1', 'Old 1', null)", FORM);
        // two new templates (m1 the default) and an old one in the template manage tool
        TestKit.sql("insert into bos_print_meta (id, number, name) values ('m1', 'n1', 'Tpl 1'), ('m2', 'n2', 'Tpl 2')");
        TestKit.sql("insert into bos_oldprinttpl (id, number, name) values ('old1', 'o1', 'Old 1')");
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, fisdefault, ftype)"
                + " values (1, 'm1', ?, '1', 'B'), (2, 'm2', ?, '0', 'B'), (3, 'old1', ?, '0', 'A')", FORM, FORM, FORM);
    }

    static ListView list(long... pks) {
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_list");
        sp.setBillFormId(FORM);
        ListView view = new ListView();
        view.openPage(sp, null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        ((BillList) view.getControl("billlistap")).setSelectedRows(rows);
        return view;
    }

    /** Runs the operation SelectTplPrint on the list and returns the template picker it opened. */
    static AbstractFormView openPicker(ListView list) {
        list.invokeOperation("selecttplprint");
        List<FormShowParameter> shown = list.getShownForms();
        FormShowParameter param = shown.get(shown.size() - 1);
        assertEquals("bos_selecttemplate", param.getFormId());
        return (AbstractFormView) list.getView(param.getPageId());
    }

    static String attachTexts(String taskId) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (PrtTaskResult.Attach attach : PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach()) {
            sb.append(new String(Files.readAllBytes(Paths.get(attach.getFilePath())), "UTF-8"));
        }
        return sb.toString();
    }

    @Test
    public void pickedTemplatePreviewsTheBillsAndIsRemembered() throws Exception {
        ListView list = list(1L, 2L);
        AbstractFormView picker = openPicker(list);
        assertEquals("[m1=Tpl 1, m2=Tpl 2, old1=Old 1]", ((ComboEdit) picker.getControl("selecttemplate")).getComboItems()
                .stream().map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue()).collect(Collectors.toList()).toString());
        assertEquals("m1", picker.getModel().getValue("selecttemplate"));

        picker.getModel().setValue("selecttemplate", "m2");
        picker.getModel().setValue("filetype", "pdf");
        picker.click("btnconfilm");

        assertTrue(picker.isClosed());
        FormShowParameter preview = list.getShownForms().get(1);
        assertEquals("bos_printpreview", preview.getFormId());
        String taskId = preview.<String>getCustomParam("src").replaceAll(".*taskId=(\\w+).*", "$1");
        assertTrue(attachTexts(taskId).contains("template m2, bills [1, 2]"));
        assertEquals("{\"filetype\":\"pdf\",\"selecttemplate\":\"m2\"}",
                UserConfigServiceHelper.getSetting(7L, FORM + "_printSelectTplConfig"));
        assertEquals("m2", openPicker(list).getModel().getValue("selecttemplate"));
    }

    @Test
    public void noTemplateChosenIsRefused() {
        ListView list = list(1L);
        AbstractFormView picker = openPicker(list);
        picker.getModel().setValue("selecttemplate", null);
        picker.click("btnconfilm");
        assertEquals("[tip: 请选择模板。]", picker.getNotifications().toString());
        assertEquals(1, list.getShownForms().size());
    }

    @Test
    public void oldTemplateExportsExcelAsDownload() throws Exception {
        AbstractFormView picker = openPicker(list(1L, 2L));
        picker.getModel().setValue("selecttemplate", "old1");
        picker.getModel().setValue("filetype", "excel");
        picker.click("btnconfilm");

        assertEquals(1, picker.getDownloads().size());
        String taskId = picker.getDownloads().get(0).replaceAll(".*taskId=(\\w+)&.*", "$1");
        assertTrue(attachTexts(taskId).contains("template old1, bills [1, 2]"));
    }
}

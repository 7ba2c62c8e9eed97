/*
 * Exercises the template picker opened by the selecttplprint operation on a bill list, with two
 * new templates from PrintSettingFixture and one old template added in setUp. A confirmed choice
 * either shows a bos_printpreview form or offers a download. In both cases the printed attachment
 * text, read back by attachTexts from the print task result, names the template and the bills. The
 * chosen template and file type are kept in user config for user 7 and become the picker's
 * starting values next time.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.testkit.TestKit;

public class PrintSelectTemplatePluginTest {
    /**
     * Bill entity id that PrintSettingFixture builds its table, parameter and template rows for.
     */
    static final String FORM = "test_selbill";

    @Before
    public void setUp() {
        PrintSettingFixture.setUp(FORM);
        // an old template beside the two new ones
        TestKit.sql("insert into bos_formmeta (id, number, name) values ('old1', 'o1', 'Old 1')");
        TestKit.sql("insert into bos_oldprinttpl (id, number, name) values ('old1', 'o1', 'Old 1')");
        // Row 3 ties the old template to this bill with type A, so the picker lists it after the
        // two new ones.
        TestKit.sql("insert into t_bas_printtplinfo (fid, fprinttplid, fbillformid, ftype) values (3, 'old1', ?, 'A')", FORM);
    }

    static ListView list(long... pks) {
        return TestKit.billList(FORM, null, pks);
    }

    /** Runs the operation SelectTplPrint on the list and returns the template picker it opened. */
    static AbstractFormView openPicker(ListView list) {
        return PrintSettingFixture.open(list, "selecttplprint", "bos_selecttemplate");
    }

    /**
     * Concatenates the content of every attachment file in the task's print result, decoded as
     * UTF-8, so a test can search the rendered text whatever the number of attachments.
     */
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
        // m1 is preselected because it is the row marked default in the template info table.
        assertEquals("m1", picker.getModel().getValue("selecttemplate"));

        picker.getModel().setValue("selecttemplate", "m2");
        picker.getModel().setValue("filetype", "pdf");
        picker.click("btnconfilm");

        assertTrue(picker.isClosed());
        FormShowParameter preview = list.getShownForms().get(1);
        assertEquals("bos_printpreview", preview.getFormId());
        // The task id is cut out of the preview's src URL by the regex, which expects it to
        // consist of word characters.
        String taskId = preview.<String>getCustomParam("src").replaceAll(".*taskId=(\\w+).*", "$1");
        assertTrue(attachTexts(taskId).contains("template m2, bills [1, 2]"));
        // Only the two picker fields are saved, as JSON keyed by field name, and the next picker
        // starts on m2.
        assertEquals("{\"filetype\":\"pdf\",\"selecttemplate\":\"m2\"}",
                UserConfigServiceHelper.getSetting(7L, FORM + "_printSelectTplConfig"));
        assertEquals("m2", openPicker(list).getModel().getValue("selecttemplate"));
    }

    @Test
    public void noTemplateChosenIsRefused() {
        ListView list = list(1L);
        AbstractFormView picker = openPicker(list);
        // With no template chosen the confirm only raises a tip, and no preview form is shown, so
        // the list still shows only the picker.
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

        // An old template with excel ends in a download on the picker instead of a preview form;
        // the regex stops at & because attachId follows taskId in the URL.
        assertEquals(1, picker.getDownloads().size());
        String taskId = picker.getDownloads().get(0).replaceAll(".*taskId=(\\w+)&.*", "$1");
        assertTrue(attachTexts(taskId).contains("template old1, bills [1, 2]"));
    }
}

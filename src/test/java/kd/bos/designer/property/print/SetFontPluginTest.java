/*
 * Opens the font dialog bos_print_setfont from a designer host view, then checks what it lists and
 * what it hands back on confirm. The close callback goes to the designer's first plugin with
 * action id "font", and the tests expect the confirmed result at index 0 of returned. The dialog's
 * entry fontentry shows each font's name in the field fontname and its alias in the field name.
 */
package kd.bos.designer.property.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.testkit.TestKit;

/** The font property dialog opened from the designer, a font chosen and confirmed. */
public class SetFontPluginTest {
    private FormView designer;
    private final List<Object> returned = new ArrayList<>();

    @Before
    public void setUp() {
        TestKit.reset();
        TestKit.session(1L, 100L);
        designer = TestKit.openHost("bos_print_designer", returned);
    }

    /**
     * Passes item, meta type and property name as custom params; the confirmed result is expected
     * to echo all three next to value.
     */
    private FormView openDialog() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_print_setfont");
        p.setCustomParam("itemId", "text1");
        p.setCustomParam("metaType", "Text");
        p.setCustomParam("propertyName", "FontName");
        p.setCloseCallBack(new CloseCallBack(designer.getPlugins().get(0), "font"));
        designer.showForm(p);
        return (FormView) designer.getView(p.getPageId());
    }

    /**
     * Reads one field from every fontentry row, in row order, so a test can compare a whole column
     * at once.
     */
    private static List<Object> column(IDataModel model, String key) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < model.getEntryRowCount("fontentry"); i++) {
            values.add(model.getValue(key, i));
        }
        return values;
    }

    @Test
    public void listsFontsAndReturnsChosenOne() {
        TestKit.sql("insert into bos_prt_font (id, number, name, alias, tenantid, source, billstatus) values "
                + "(1, 'simsun', 'SimSun', 'Song', 'tenant', '0', 'B'),"
                + "(2, 'Microsoft YaHei', 'YaHei', 'YaHei', 'other', '1', 'B'),"
                + "(3, 'kaiti', 'KaiTi', 'Kai', 'other', '1', 'B'),"
                + "(4, 'draft', 'Draft', 'Draft', 'tenant', '0', 'A'),"
                + "(5, 'foreign', 'Foreign', 'Foreign', 'other', '0', 'B'),"
                + "(1186818181369438208, 'hidden', 'Hidden', 'Hidden', 'tenant', '0', 'B')");
        FormView dialog = openDialog();
        // Of the six rows, only ids 1 and 3 are expected, in that order; rows 2, 4 and 5 and the
        // large id stay out of the list.
        assertEquals(List.of("SimSun", "KaiTi"), column(dialog.getModel(), "fontname"));
        assertEquals(List.of("Song", "Kai"), column(dialog.getModel(), "name"));

        // Row index 1 is KaiTi, so the returned value is its fontname KaiTi, not its alias Kai.
        dialog.getModel().setEntryCurrentRowIndex("fontentry", 1);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals(Map.of("itemId", "text1", "metaType", "Text", "propertyName", "FontName", "value", "KaiTi"),
                returned.get(0));
    }

    @Test
    public void withoutFontsOffersDefaultFont() {
        FormView dialog = openDialog();
        // With no font rows, one default row is expected, and confirming without choosing a row
        // returns that font's name.
        assertEquals(List.of("source han serif cn"), column(dialog.getModel(), "number"));
        dialog.click("btnok");
        assertEquals("思源宋体 CN", ((Map<?, ?>) returned.get(0)).get("value"));
    }
}

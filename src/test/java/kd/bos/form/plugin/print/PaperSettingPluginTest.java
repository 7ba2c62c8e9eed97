/*
 * Runs list print preview on a list view and on a report view. It covers the paper setting dialog
 * that opens, the checks on its values and fonts, and the PDF its OK produces. setUp resets
 * TestKit, opens a session for the user Tester, and creates a bill table with two rows, an empty
 * report table and five font rows. paperSetting invokes listprintpreview and returns the dialog
 * page. Clicking OK in it makes the source view open bos_printpreview, whose PDF previewPages
 * downloads and turns into text page by page.
 */
package kd.bos.form.plugin.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.testkit.TestKit;

/** List print preview on a list or a report: the paper setting dialog, then the PDF it opens. */
public class PaperSettingPluginTest {

    @Before
    public void setUp() {
        TestKit.reset();
        // Tester is the name the PDF prints as the print user.
        TestKit.session(1L, 100L).setUserName("Tester");
        TestKit.sql("create table pdf_demobill (id BIGINT PRIMARY KEY, billno VARCHAR(50), billstatus CHAR(1),"
                + " amount DECIMAL(10, 2), bizdate TIMESTAMP)");
        // Two completed bills; their numbers and amounts show up in the PDF text.
        TestKit.sql("insert into pdf_demobill values (1, 'P001', 'C', 12.50, '2024-03-01 00:00:00'),"
                + " (2, 'P002', 'C', 7.00, '2024-03-02 00:00:00')");
        TestKit.sql("create table pdf_demoreport (id BIGINT PRIMARY KEY)");
        // fonts: the tenant's, a shared one (source 1) listed twice by name, a draft, another tenant's
        TestKit.sql("insert into bos_prt_font (id, number, name, alias, tenantid, source, billstatus, ordernum) values"
                + " (1, 'f1', '思源宋体 CN', '宋体', 'tenant', '0', 'B', 1), (2, 'f2', 'Kai', null, 'other', '1', 'B', 2),"
                + " (3, 'f3', 'Kai', 'Kai 2', 'tenant', '0', 'B', 3), (4, 'f4', 'Draft', null, 'tenant', '0', 'A', 4),"
                + " (5, 'f5', 'Foreign', null, 'other', '0', 'B', 5)");
    }

    private static ListView openList() {
        ListShowParameter sp = new ListShowParameter();
        // The list form and the bill form have different ids; the rows come from pdf_demobill.
        sp.setFormId("pdf_demolist");
        sp.setBillFormId("pdf_demobill");
        sp.setCaption("Demo bills");
        ListView view = new ListView();
        view.openPage(sp, null);
        // The captions set here are the headers the PDF prints.
        caption(view, "billno", "单据编号");
        caption(view, "amount", "Amount");
        caption(view, "bizdate", "Date");
        return view;
    }

    /** The caption and width the list's design gives a column. */
    private static void caption(ListView view, String key, String caption) {
        ((ListColumn) view.getControl(key)).setCaption(new LocaleString(caption));
        ((ListColumn) view.getControl(key)).setWidth(new LocaleString("120px"));
    }

    /** Runs list print preview on the view and returns the paper setting dialog it opened. */
    private static AbstractFormView paperSetting(AbstractFormView view) {
        // Clearing first makes index 0 the dialog that this call opened.
        view.getShownForms().clear();
        view.invokeOperation("listprintpreview");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_papersetting", shown.getFormId());
        return (AbstractFormView) AbstractFormView.getPage(shown.getPageId());
    }

    /** The text of each page of the PDF the view opened in bos_printpreview. */
    private static List<String> previewPages(AbstractFormView view) throws Exception {
        // The preview is the last form the view opened.
        FormShowParameter preview = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bos_printpreview", preview.getFormId());
        PdfReader reader = new PdfReader(PrintFileUtil.downloadTempUrl((String) preview.getCustomParam("src")));
        PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String[] pages = new String[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            // PDF pages are numbered from 1, while the array starts at 0.
            pages[i] = extractor.getTextFromPage(i + 1);
        }
        return Arrays.asList(pages);
    }

    @Test
    public void dialogLoadsDefaultsListsFontsRefusesBadSizesAndSavesOnOk() {
        ListView list = openList();
        AbstractFormView dialog = paperSetting(list);
        assertEquals("a4", dialog.getModel().getValue("paper"));
        // compareTo ignores scale, so 8.50 and 8.5 count as equal.
        assertEquals(0, new BigDecimal("8.5").compareTo((BigDecimal) dialog.getModel().getValue("margintop")));
        List<ComboItem> fonts = ((ComboEdit) dialog.getControl("listfont")).getComboItems();
        // The caption is the alias when there is one, otherwise the name, and the value is the
        // name. Font 1 shows as 宋体, and of the two fonts named Kai only font 2, which has no
        // alias, appears. The draft and the other tenant's unshared font 5 are left out.
        assertEquals("宋体=思源宋体 CN, Kai=Kai", fonts.stream().map(i -> i.getCaption().toString() + "=" + i.getValue())
                .collect(Collectors.joining(", ")));

        // font 15 in an 18 high row without wrapping is refused; nothing is saved or printed
        dialog.getModel().setValue("listfieldfont", 15);
        dialog.click("btnok");
        // The font size must sit 4px below the row height: 18 - 4 = 14, and 15 is above that, so
        // OK is refused with a tip.
        assertEquals(Arrays.asList("tip: “列表字体大小”需小于“固定行高”4px，请调整列表字体大小、固定行高或开启自动换行。"),
                dialog.getNotifications());
        // The refusal saves no setting and opens no preview, so the list still shows only the
        // dialog.
        assertNull(UserConfigServiceHelper.getSetting(1L, "pdf_demobill_listprintsetting"));
        assertEquals(1, list.getShownForms().size());
        dialog.getModel().setValue("listfieldfont", null);
        dialog.click("btnok");
        // An empty font size is refused too, as the second notification.
        assertEquals("tip: 请填写列表字体大小。", dialog.getNotifications().get(1));

        // restore puts the margins back and keeps the dialog open
        dialog.getModel().setValue("marginleft", 30);
        dialog.click("restore");
        // Restore brings the left margin back to 10.6 and leaves the dialog open.
        assertEquals(10.6D, dialog.getModel().getValue("marginleft"));
        assertTrue(!dialog.isClosed());

        // 10 is under the limit of 14, so OK now saves and closes.
        dialog.getModel().setValue("listfieldfont", 10);
        dialog.getModel().setValue("paper", "b5");
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Reopening the dialog loads the saved paper and font size.
        AbstractFormView again = paperSetting(list);
        assertEquals("b5", again.getModel().getValue("paper"));
        assertEquals(10, again.getModel().getValue("listfieldfont"));
    }

    @Test
    public void listPrintExportsVisibleColumnsAndRowsToPdf() throws Exception {
        ListView list = openList();
        AbstractFormView dialog = paperSetting(list);
        // Sets horizontal orientation; OK then opens the preview.
        dialog.getModel().setValue("orentation", "horizontal");
        dialog.click("btnok");

        List<String> pages = previewPages(list);
        // Both bills fit on one page, which carries the caption, a column header, the row values,
        // the print user and "1 / 1".
        assertEquals(1, pages.size());
        String page = pages.get(0);
        assertTrue(page, page.contains("Demo bills"));
        assertTrue(page, page.contains("单据编号"));
        assertTrue(page, page.contains("P002"));
        assertTrue(page, page.contains("12.50"));
        assertTrue(page, page.contains("打印人：Tester"));
        assertTrue(page, page.contains("1 / 1"));
    }

    private static ReportView openReport(List<AbstractReportColumn> columns) {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("pdf_demoreport");
        sp.setCaption("Sales report");
        ReportView view = new ReportView();
        view.openPage(sp, null);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Two report rows, each with a region and a sales figure.
        for (String[] r : new String[][] {{"North", "120.5"}, {"South", "80"}}) {
            DynamicObject row = rows.addNew();
            row.set("region", r[0]);
            row.set("sales", new BigDecimal(r[1]));
        }
        ((ReportList) view.getControl("reportlistap")).setReportModel(new ReportListModel(columns, rows));
        return view;
    }

    private static ReportColumn column(String key, String caption) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(key);
        column.setCaption(new LocaleString(caption));
        return column;
    }

    @Test
    public void reportPrintExportsHeaderGroupsAndRowsOrSaysTheHeaderIsEmpty() throws Exception {
        // Figures is a group header over the Sales column, so the PDF header has two levels.
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("figures");
        group.setCaption(new LocaleString("Figures"));
        group.getChildren().add(column("sales", "Sales"));
        ReportView report = openReport(Arrays.asList(column("region", "Area"), group));
        paperSetting(report).click("btnok");

        List<String> pages = previewPages(report);
        assertEquals(1, pages.size());
        String page = pages.get(0);
        // the total page count is a template filled when the document closes, which the extractor does not read
        for (String text : new String[] {"Sales report", "Area", "Figures", "Sales", "North", "120.5", "1 / "}) {
            assertTrue(text + " in " + page, page.contains(text));
        }

        // with a selected row (zero-based index 1) only that row is printed
        ((ReportList) report.getControl("reportlistap")).getEntryState().setSelectedRows(new int[] {1});
        // Running the dialog again prints only South.
        paperSetting(report).click("btnok");
        String selected = previewPages(report).get(0);
        assertTrue(selected, selected.contains("South") && !selected.contains("North"));

        // every column hidden by the user's grid setting: no PDF, the report says its header is empty
        ReportColumn only = column("region", "Region");
        // With its only column hidden, OK leaves the dialog as the last shown form and the report
        // notifies that its header is empty.
        only.setHide(true);
        ReportView hidden = openReport(Arrays.asList(only));
        paperSetting(hidden).click("btnok");
        assertEquals("bos_papersetting", hidden.getShownForms().get(hidden.getShownForms().size() - 1).getFormId());
        assertTrue(hidden.getNotifications().toString(), hidden.getNotifications().contains("error: report head is empty"));
    }
}

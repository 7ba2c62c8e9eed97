/*
 * setUp resets the kit, names the session user Tester, creates the pdf_pagebill table and
 * registers a default font in the execute context's service proxy. listExport builds three list
 * columns, c1 to c3, of one width and rows whose cells read like "c2-5", then runs ListPdfExporter
 * on A4 portrait paper from paper(). gridExport does the same for three report columns of width
 * 300 through GridPdfExporter with a chosen wide type. Each export returns a temporary URL, which
 * pages downloads and reads back as text per page. The tests then check the page count and which
 * cells, headers and footer parts each page holds.
 */
package kd.bos.mvc.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.TimeListColumn;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.service.PrtFont;
import kd.bos.print.service.provider.FontServiceProvider;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.testkit.TestKit;

/** Paging, column slices, fit to width and the footer switches of the list and report PDF export. */
public class PdfExportersTest {

    @Before
    public void setUp() {
        TestKit.reset();
        // Tester is the name the footer prints after the print-user label.
        TestKit.session(1L, 100L).setUserName("Tester");
        TestKit.sql("create table pdf_pagebill (id BIGINT PRIMARY KEY, c1 VARCHAR(20), c2 VARCHAR(20), c3 VARCHAR(20))");
        // the default font the paper setting dialog registers before it exports
        FontServiceProvider fonts = new FontServiceProvider();
        fonts.setDefaultFont(new PrtFont("思源宋体 CN", "Source Han Serif CN", "source han serif cn.ttf"));
        // Registering the provider on the context's service proxy makes this font the default one
        // the exporters can look up.
        ExecuteContext.get().getServiceProxy().register(fonts);
    }

    /**
     * Builds A4 portrait paper with fixed margins and the title Paging, which the first page
     * shows. List exports pass a null wide type here.
     */
    private static PaperSetting paper(String wideType) {
        PaperSetting setting = new PaperSetting();
        setting.setPaperType("a4");
        setting.setOrentation("vertical");
        setting.setMarginTop(8.5f);
        setting.setMarginBottom(8.5f);
        setting.setMarginLeft(10.6f);
        setting.setMarginRight(10.6f);
        setting.setWideType(wideType);
        setting.setTitle("Paging");
        return setting;
    }

    private static String[] pages(String url) throws Exception {
        // The temporary file behind the exporter's URL is downloaded and parsed as a PDF.
        PdfReader reader = new PdfReader(PrintFileUtil.downloadTempUrl(url));
        String[] pages = new String[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++) {
            // PdfTextExtractor numbers pages from 1, hence i + 1 for the zero-based array.
            pages[i] = new PdfTextExtractor(reader).getTextFromPage(i + 1);
        }
        return pages;
    }

    /**
     * rows sets the data row count, width the width text of every column (such as "100px"),
     * customParams the footer switches, and userColumns per-column visibility as chosen by the
     * user.
     */
    private static String listExport(int rows, String width, Map<String, Object> customParams, Map<String, Boolean> userColumns)
            throws Exception {
        List<IListColumn> columns = new ArrayList<>();
        for (String key : new String[] {"c1", "c2", "c3"}) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(key);
            column.setCaption(new LocaleString("Head " + key));
            column.setWidth(new LocaleString(width));
            columns.add(column);
        }
        List<FormatRowData> formatRows = new ArrayList<>();
        for (int r = 1; r <= rows; r++) {
            FormatRowData row = new FormatRowData();
            for (String key : new String[] {"c1", "c2", "c3"}) {
                // The value and the display text are the same string here, for example "c1-3" for
                // row 3.
                row.put(key, new FormatFieldData(key + "-" + r, key + "-" + r));
            }
            formatRows.add(row);
        }
        QueryResult result = new QueryResult();
        result.setFormatRowDatas(formatRows);
        Map<String, Object> columnSetting = new HashMap<>();
        // A column mapped to false in this map is left out of the export, as c3 is in
        // wideListColumnsAreCutIntoSlicesAndFooterPartsCanBeHidden.
        columnSetting.put("userConfigColumnSettings", userColumns);
        return new ListPdfExporter<>().export(null, "pdf_pagebill", columns, result, columnSetting, paper(null), customParams);
    }

    @Test
    public void listRowsRunOverPagesAndTheFooterCountsThem() throws Exception {
        // Sixty rows of 100px columns need two pages. The second page repeats the header and holds
        // the last row, c2-60, with the footer "2 / 2".
        String[] pages = pages(listExport(60, "100px", new HashMap<>(), new HashMap<>()));
        assertEquals(2, pages.length);
        assertTrue(pages[1], pages[1].contains("Head c2") && pages[1].contains("c2-60") && pages[1].contains("2 / 2"));
        // The title, the print user and the print-time label appear on the first page.
        assertTrue(pages[0], pages[0].contains("Paging") && pages[0].contains("打印人：Tester") && pages[0].contains("打印时间："));
    }

    @Test
    public void wideListColumnsAreCutIntoSlicesAndFooterPartsCanBeHidden() throws Exception {
        Map<String, Object> hide = new HashMap<>();
        // The footer switches are given as the string "true", not as Booleans.
        hide.put("hidePrintUser", "true");
        hide.put("hidePrintTime", "true");
        Map<String, Boolean> userColumns = new HashMap<>();
        userColumns.put("c3", false);
        // At 400px only c1 fits across a page, so c2 goes to a second column slice. c3 is hidden
        // by the user setting, and two rows fit on one page, so the two pages are the two slices
        // and the footer counts them.
        String[] pages = pages(listExport(2, "400px", hide, userColumns));
        assertEquals(2, pages.length);
        assertTrue(pages[0], pages[0].contains("c1-2") && !pages[0].contains("c2-2") && pages[0].contains("1 / 2"));
        assertTrue(pages[1], pages[1].contains("Head c2") && pages[1].contains("2 / 2"));
        for (String page : pages) {
            assertFalse(page, page.contains("c3-") || page.contains("打印人") || page.contains("打印时间"));
        }
    }

    @Test
    public void timeColumnsPrintTheirSecondsOfDay() throws Exception {
        TimeListColumn column = new TimeListColumn();
        column.setListFieldKey("c1");
        column.setCaption(new LocaleString("Time"));
        column.setWidth(new LocaleString("100px"));
        FormatRowData row = new FormatRowData();
        // 8231 seconds of the day is 2*3600 + 17*60 + 11, so the PDF must print 02:17:11 from the
        // value rather than the display text "2:17 AM".
        row.put("c1", new FormatFieldData(8231, "2:17 AM"));
        QueryResult result = new QueryResult();
        result.setFormatRowDatas(Arrays.asList(row));
        String[] pages = pages(new ListPdfExporter<>().export(null, "pdf_pagebill", Arrays.asList(column), result,
                new HashMap<>(), paper(null), new HashMap<>()));
        assertTrue(pages[0], pages[0].contains("02:17:11"));
    }

    private static String gridExport(int rows, String wideType, Map<String, Object> customParams) throws Exception {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : new String[] {"c1", "c2", "c3"}) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString("Head " + key));
            // Report column widths are plain numbers, with no px unit.
            column.setWidth(new LocaleString("300"));
            columns.add(column);
        }
        DynamicObjectCollection data = new DynamicObjectCollection();
        for (int r = 1; r <= rows; r++) {
            DynamicObject row = data.addNew();
            for (String key : new String[] {"c1", "c2", "c3"}) {
                row.set(key, key + "-" + r);
            }
        }
        return new GridPdfExporter<AbstractReportColumn>().export(columns, data, new NumberFormatProvider(), paper(wideType),
                new HashMap<>(), columns, customParams);
    }

    @Test
    public void reportColumnsAreSlicedUnlessFitToPageWidthAndRowsRepeatTheHeader() throws Exception {
        // With customwide each 300-wide column gets its own slice: two rows fit on one page, so
        // there are three pages, and the last holds only c3.
        String[] sliced = pages(gridExport(2, "customwide", new HashMap<>()));
        assertEquals(3, sliced.length);
        assertTrue(sliced[2], sliced[2].contains("Head c3") && sliced[2].contains("c3-2") && !sliced[2].contains("c1-2"));

        Map<String, Object> hidePageNum = new HashMap<>();
        hidePageNum.put("hidePrintPageNum", "true");
        // With pagewide all three columns are fitted to the page width, so the 60 rows need only
        // two pages. hidePrintPageNum removes the " / " page counter.
        String[] fitted = pages(gridExport(60, "pagewide", hidePageNum));
        assertEquals(2, fitted.length);
        assertTrue(fitted[1], fitted[1].contains("Head c1") && fitted[1].contains("c3-60") && !fitted[1].contains(" / "));
        // Page one carries both the first and the last column of row 1, so no column slicing took
        // place.
        assertEquals(Arrays.asList(true, true), Arrays.asList(fitted[0].contains("c1-1"), fitted[0].contains("c3-1")));
    }
}

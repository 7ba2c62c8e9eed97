/*
 * Renders a list query result as a paginated PDF table and returns a temporary download URL for
 * it. The export entry points set the entity id and field rules, then createPdf fixes each
 * column's visibility and sizes the page, margins and column widths from the paper settings. It
 * fills one table with a header row, one row per result row and an optional totals row, masking
 * and desensitizing values on the way. Rows are then drawn page by page, and columns too wide for
 * one page are split into bands that go on extra pages. Every table builder must skip the same
 * hidden columns, so each row keeps exactly as many cells as the table has columns.
 */
package kd.bos.mvc.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.IBaseColumn;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.export.IExporter;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.inte.api.IInteService;
import kd.bos.list.CheckBoxListColumn;
import kd.bos.list.ComboListColumn;
import kd.bos.list.DateListColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.MergeListColumn;
import kd.bos.list.TimeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;
import kd.bos.print.core.ctrl.swing.KDFont;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.svc.util.print.PrintDesensitive;
import kd.bos.svc.util.print.PrintFileUtil;

/**
 * Instance fields hold per-call state that the export overloads set, so one instance should not
 * serve overlapping exports.
 */
public class ListPdfExporter<T extends IBaseColumn> implements IExporter<T> {

	private static final Log LOG = LogFactory.getLog(ListPdfExporter.class);
	private static final String ALIAS = "alias";

	/**
	 * Cached screen resolution, where -1 means not yet read; it must be declared before
	 * CURRENT_PIXEL_PER_LOMETRIC so it already holds -1 when that constant's initializer calls
	 * getCurrentDpi.
	 */
	private static int currentDotsPerInch = -1;

	/**
	 * Pixels per lometric unit (0.1 mm; about 254 per inch); at 96 dpi this is 96 / 254.3 ≈
	 * 0.3775.
	 */
	private static final float CURRENT_PIXEL_PER_LOMETRIC = ListPdfExporter.getCurrentDpi() / 254.3f;

	/**
	 * Form or entity id used for metadata lookups, the header and field-rule matching; it stays
	 * null when the no-argument constructor and the first export overload are used.
	 */
	private String entityId;

	/**
	 * Field-level read rules; when null, getFieldControlRule returns null and every field may
	 * print.
	 */
	private FieldControlRules fieldControlRules;

	/**
	 * Printed in place of any value whose field the current rule set marks unreadable.
	 */
	private static final String REPLACE_CHARS_FOR_ENCRYPTION = "******";
	/**
	 * Paper and layout keys compared against PaperSetting values; any other paper type falls back
	 * to A4.
	 */
	private static final String B5 = "b5";
	private static final String VERTICAL = "vertical";
	private static final String PAGEWIDE = "pagewide";
	private static final String CUSTOMWIDE = "customwide";

	/**
	 * 生成pdf时，空字符使用空格“ ” 代替
	 */
	private static final String EMPTY_LINE = " ";

	/**
	 * Lazily loaded by getMainEntityType; once set, it is reused for every later call on the same
	 * instance, even if entityId changes.
	 */
	private MainEntityType mainEntityType = null;

	public ListPdfExporter() {
	}

	public ListPdfExporter(FieldControlRules fieldControlRules, String entityId) {
		this.fieldControlRules = fieldControlRules;
		this.entityId = entityId;
	}

	/**
	 * 取当前屏幕的dpi
	 *
	 * @return dpi
	 */
	public static int getCurrentDpi() {
		// The resolution is read only once; in a headless JVM the toolkit throws, and the 96 dpi
		// fallback applies.
		if (currentDotsPerInch == -1) {
			try {
				currentDotsPerInch = Toolkit.getDefaultToolkit().getScreenResolution();
			} catch (Exception e) {
				// Default to 96 dpi on failures
				currentDotsPerInch = 96;
			}
		}
		return currentDotsPerInch;
	}

	/**
	 * convert from pixel to lometric
	 *
	 * @param pixel
	 *            float value to convert to lometric
	 * @return resulting value in lometric
	 */
	public static final float pixel2Lom(Float pixel) {
		// Divides by pixels per lometric and adds 0.5; the result stays a float, so nothing is
		// truncated.
		return (float) ((pixel / CURRENT_PIXEL_PER_LOMETRIC) + 0.5/* for rounding when dealing with float values */);
	}

	/**
	 * convert a value in lometric to pixel
	 *
	 * @param lom
	 *            lometric number (or value) to convert to pixel
	 * @return the value in pixel
	 */
	public static final float lom2Pixel(float lom) {
		// Example at 96 dpi: a 10 mm margin passed as 100 lometric gives 100 × 0.3775 + 0.5 ≈
		// 38.25, which createPdf uses directly as PDF units.
		return (float) ((lom * CURRENT_PIXEL_PER_LOMETRIC) + 0.5/* for rounding when dealing with float values */);
	}

	@Override
	public String export(List<IListColumn> columns, QueryResult queryReslt, Map<String, Object> columnSetting,
			PaperSetting info) {
		// An empty string is returned when the PDF fails to build or comes out empty, so callers
		// must check for it.
		String tempUrl = "";
		try {
			// No custom parameters are passed here, and the appId and entity id given to the temp
			// file are null.
			ByteArrayOutputStream fos = createPdf(columns, queryReslt, columnSetting, info, new HashMap<>(0));
			byte[] pdfByte = fos.toByteArray();
			if (pdfByte.length > 0) {
				tempUrl = PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf", null, null, pdfByte);
			} else {
				LOG.debug("列表打印--生成了空PDF");
			}
		} catch (IOException | DocumentException e) {
			LOG.error("列表打印--生成pdf失败：" + e);
		}
		return tempUrl;
	}

	@Override
	public String export(FieldControlRules fieldControlRules, String entityId, List<IListColumn> columns,
			QueryResult queryReslt, Map<String, Object> columnSetting, PaperSetting info,
			Map<String, Object> customParams) {
		// Both fields are overwritten on every call, and createPdf and its helpers read them
		// through the instance.
		this.fieldControlRules = fieldControlRules;
		// The incoming id is resolved to the real bill form id before metadata or field rules use
		// it, but the original id is still passed to the temp-file call below.
		this.entityId = PrintServiceHelper.getRealBillFormId(entityId);
		String tempUrl = "";
		try {
			ByteArrayOutputStream fos = createPdf(columns, queryReslt, columnSetting, info, customParams);
			byte[] pdfByte = fos.toByteArray();
			if (pdfByte.length > 0) {
				tempUrl = PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf", info.getAppId(), entityId, pdfByte);
			} else {
				LOG.debug("列表打印--生成了空PDF");
			}
		} catch (IOException | DocumentException e) {
			LOG.error("列表打印--生成pdf失败：" + e);
		}
		return tempUrl;
	}

	/**
	 * Delegates to the full overload with an empty custom-parameter map.
	 */
	@Override
	public String export(FieldControlRules fieldControlRules, String entityId, List<IListColumn> columns,
			QueryResult queryReslt, Map<String, Object> columnSetting, PaperSetting info) {
		return export(fieldControlRules, entityId, columns, queryReslt, columnSetting, info, new HashMap(0));
	}

	/**
	 * 判断列是否显示。
	 */
	private boolean isListColumnVisible(EntityType entityType, Map<String, Boolean> userConfigColumnSettings,
			IListColumn listColumn) {
		// A null column leaves the key null and the visible bits 0, so without a user setting it
		// is treated as hidden.
		String listFieldKey = null;
		int visibleValue = 0;

		if (listColumn != null) {
			listFieldKey = listColumn.getListFieldKey();
			visibleValue = listColumn.getVisible();
		}

		// An explicit user setting for the field key overrides both the column's visible bits and
		// any entity-based hiding.
		Boolean configColumnVisible = userConfigColumnSettings != null ? userConfigColumnSettings.get(listFieldKey)
				: null;
		if (configColumnVisible != null) {
			return configColumnVisible.booleanValue();
		}
		// Decodes the column's visible bit value; a false result hides the column without checking
		// the entity type.
		boolean listColumnVisible = ViewCommonUtil.getListColumnVisible(true, false, visibleValue);
		if (!listColumnVisible) {
			return false;
		}
		boolean lisColumnHidden = false;

		if (listColumn instanceof IListColumn) {
			lisColumnHidden = listColumn.isListColumnHidden(entityType, true,false);
		} else if (listColumn instanceof MergeListColumn) {
			lisColumnHidden = ((MergeListColumn) listColumn).isListColumnHidden(entityType, true,false);
		} else {
			if (listColumn instanceof ListColumnGroup) {
			}
		}
		// A column is shown only if its bits say visible and the entity type does not hide it.
		return listColumnVisible && (!lisColumnHidden);
	}

	@SuppressWarnings("unchecked")
	private ByteArrayOutputStream createPdf(List<IListColumn> columns, QueryResult queryReslt,
			Map<String, Object> columnSetting, PaperSetting pSetting, Map<String, Object> customParams)
			throws IOException, DocumentException {
		// Looked up directly here for visibility checks, while the row builders use
		// getMainEntityType, which has a form-config fallback.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		// "cw" maps field keys, with '.' replaced by '_', to user column widths; it may be absent.
		Map<String, Object> columnWidth = (Map<String, Object>) columnSetting.get("cw");
		Map<String, Object> columnVisible = (Map<String, Object>) columnSetting.get("cv");
		Map<String, Boolean> userConfigColumnSettings = (Map<String, Boolean>) columnSetting
				.getOrDefault("userConfigColumnSettings", new HashMap<String, Boolean>());

		// Writes the computed visibility back onto the caller's column objects as 1 or 0; the
		// width, head, detail and summary builders then all skip columns with 0, which keeps their
		// cell counts equal.
		for (int i = 0; i < columns.size(); i++) {
			IListColumn column = columns.get(i);
			boolean visible = isListColumnVisible(dataEntityType, userConfigColumnSettings, column);
			if (visible) {
				column.setVisible(1);
			} else {
				column.setVisible(0);
			}
		}

		List<FormatRowData> rowDatas = queryReslt.getFormatRowDatas();

		// A4 unless the paper type is "b5"; the page is rotated to landscape for any orientation
		// other than "vertical", including null.
		Rectangle pz = PageSize.A4;
		String paperType = pSetting.getPaperType();
		if (B5.equals(paperType)) {
			pz = PageSize.B5;
		}
		Rectangle rotatePage = new Rectangle(pz);
		String orentation = pSetting.getOrentation();
		if (!VERTICAL.equals(orentation)) {
			rotatePage = pz.rotate();
		}

		// Margins in the settings are multiplied by 10 to get lometric units before conversion,
		// e.g. 10 becomes 100 lometric.
		float marginLeft = lom2Pixel(pSetting.getMarginLeft() * 10);
		float marginRight = lom2Pixel(pSetting.getMarginRight() * 10);
		float marginTop = lom2Pixel(pSetting.getMarginTop() * 10);
		float marginBottom = lom2Pixel(pSetting.getMarginBottom() * 10);

		// Width left between the margins; both the width calculation and the column-band split
		// below compare against it.
		float usableWidth = rotatePage.getWidth() - marginLeft - marginRight;
		float[] relativeWidths = getrelativeWidths(usableWidth, columns, columnWidth);
		// "pagewide" scales every width so they add up to the usable width: widths 100 and 200
		// with 600 usable become 200 and 400.
		if (PAGEWIDE.equals(pSetting.getWideType())) {
			float allRelativeWidths = 0;
			for (float relativeWidth : relativeWidths) {
				allRelativeWidths += relativeWidth;
			}
			float[] newRelativeWidths = new float[relativeWidths.length];
			for (int i = 0; i < relativeWidths.length; i++) {
				newRelativeWidths[i] = relativeWidths[i] * (usableWidth / allRelativeWidths);
			}
			relativeWidths = newRelativeWidths;
		} else if (CUSTOMWIDE.equals(pSetting.getWideType())) {

			// "customwide" scales every width by a percentage, e.g. 80 turns 150 into 120; the
			// font sizes in the builders use the same factor.
			float wideProportion = pSetting.getWideProportion();
			float[] newRelativeWidths = new float[relativeWidths.length];
			for (int i = 0; i < relativeWidths.length; i++) {
				newRelativeWidths[i] = relativeWidths[i] * (wideProportion / 100);
			}
			relativeWidths = newRelativeWidths;

		}
		// The converted margins become the document margins, and top(), leftMargin() and
		// bottomMargin() used for placement later come from them.
		Document document = new Document(rotatePage, marginLeft, marginRight, marginTop, marginBottom);
		PdfWriter writer = PdfWriter.getInstance(document, fos);

		// If the configured font cannot be built, the built-in simplified-Chinese CJK font with
		// horizontal UCS-2 encoding is used instead.
		BaseFont bfChinese = null;
		try {
			bfChinese = createBaseFont(pSetting.getListFont());
		} catch (Exception ex) {
			LOG.error("列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
			bfChinese = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
		}

		// The page event draws the title and page numbers on each page; the page total is given to
		// it after the layout pass below.
		PdfHeaderFooter headerFooter = new PdfHeaderFooter(bfChinese, 16, 12, rotatePage);
		headerFooter.setHeaderText(pSetting.getTitle());
		headerFooter.setFormId(this.entityId);
		headerFooter.setCustomParams(customParams);
		writer.setPageEvent(headerFooter);

		document.open();
		// One table column per visible column, sized by relativeWidths; the rows are built in
		// order as header, details, then summary.
		PdfPTable tbl = new PdfPTable(relativeWidths);
		createHead(columns, tbl, pSetting);

		createDetailRow(columns, rowDatas, tbl, pSetting);

		// Same size rule as the header and detail fonts; this font is null when creation fails,
		// and the summary is still built with it.
		Font summaryfont = null;
		try {
			int fontSize = (int) pSetting.getListFieldFont();
			if (CUSTOMWIDE.equals(pSetting.getWideType())) {
				fontSize = (int) ((pSetting.getListFieldFont() * pSetting.getWideProportion()) / 100);
			}
			summaryfont = getPdfChineseFont(pSetting.getListFont(), Math.max(fontSize, 1));
		} catch (Exception e) {
			LOG.error(e);
		}
		// The summary row is added only when there are totals, and count below adds one row for
		// it.
		List<SummaryResult> summayDatas = queryReslt.getSummaryResults();
		if (!summayDatas.isEmpty()) {
			createSummaryRow(summaryfont, columns, summayDatas, tbl, pSetting);
		}

		// Total table rows including the header at index 0; rows 1 to count-1 are the data and
		// summary rows drawn below.
		int count = rowDatas.size() + 1;
		if (!summayDatas.isEmpty()) {
			count = count + 1;
		}
		float totalWidth = 0f;
		float tempWidth = 0f;
		int numCols = relativeWidths.length;

		/**
		 *
		 * 判断是否需要强制换页
		 */
		List<Integer> splitColIndex = new ArrayList<>(10);
		// Splits columns into page-wide bands: when the running width passes the usable width,
		// column k starts a new band. With 500 usable and widths 200, 200, 200, the split is at 2,
		// giving bands [0,2) and [2,end). No split is made in pagewide mode.
		for (int k = 0; k < numCols; k++) {
			totalWidth += relativeWidths[k];
			tempWidth += relativeWidths[k];
			if (tempWidth > (rotatePage.getWidth() - marginLeft - marginRight)
					&& !PAGEWIDE.equals(pSetting.getWideType())) {
				splitColIndex.add(k);
				tempWidth = relativeWidths[k];
			}
		}
		// The total width must be set before any getRowHeight call, because the table computes row
		// heights from its absolute width.
		tbl.setTotalWidth(totalWidth);
		PdfContentByte canvas = writer.getDirectContent();
		// The header row is drawn just above top on each page, so data rows start below a 35-unit
		// gap under the top margin plus the header row's height.
		float top = document.top() - 20f - 15f - tbl.getRowHeight(0);
		float yPos = top;
		int start = 1;
		int stop = 1;
		int pageTotal = 0;
		// Lowest y a row may reach: the bottom margin plus 20 units.
		float tableAreaHeight = document.bottomMargin() + 20f;
		// 保存根据切分字段进行强制换页
		float splitColIndexSize = splitColIndex.size();

		// 获取总页数
		pageTotal = getPageTotal(tbl, count, top, tableAreaHeight, splitColIndexSize);

		// The page total comes from a separate dry run over the row heights, so it is known before
		// any page is drawn.
		headerFooter.setPageNumber(pageTotal);

		// Largest height a single row may have on an otherwise empty page.
		float largeRowHeight = top - tableAreaHeight;
		int pageNumber = 0;

		yPos = top;
		// yPos tracks the bottom of the last placed row; start is the first row of the current
		// page, and stop is the exclusive end given to writeSelectedRows.
		for (int i = 1; i < count; i++) {

			// 行高大于最大页高
			if (tbl.getRowHeight(i) > largeRowHeight) {
				// Clamps a row taller than a page. If it is the first row on the page, yPos is set
				// exactly to the floor, so the overflow test below fails and the row stays there.
				// Otherwise the clamped height pushes yPos below the floor, and the row moves to
				// the next page.
				tbl.getRow(i).setMaxHeights(largeRowHeight);

				// 当前页打印该行，满页结束
				if (start == i) {
					yPos = tableAreaHeight;
				} else {
					// 不能满足在当前页，到下页打印
					yPos -= tbl.getRowHeight(i);
				}

			} else {
				// 不大于最大页高，正常情况
				yPos -= tbl.getRowHeight(i);
			}

			// Rows start..i-1 fit on this page, and row i moves to the next one.
			if (yPos < tableAreaHeight) {
				stop = i;
				int startIndex = 0;
				int endIndex = -1;
				// For each band, draws the header row and the page's rows for columns
				// [startIndex,endIndex) and starts a new page; the final band runs to the last
				// column (-1) and does not break here.
				for (int index = 0; index < splitColIndex.size(); index++) {
					endIndex = splitColIndex.get(index);
					tbl.writeSelectedRows(startIndex, endIndex, 0, 1, document.leftMargin(),
							top + tbl.getRowHeight(0), canvas);
					tbl.writeSelectedRows(startIndex, endIndex, start, stop, document.leftMargin(), top, canvas);
					document.newPage();
					pageNumber = pageNumber + 1;
					startIndex = endIndex;
					if (index == splitColIndex.size() - 1) {
						tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(), top + tbl.getRowHeight(0),
								canvas);
						tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(), top, canvas);
					}
				}
				// With no column split, the whole table width is drawn once for this page of rows.
				if (splitColIndex.isEmpty()) {
					tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(), top + tbl.getRowHeight(0),
							canvas);
					tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(), top, canvas);
				}
				// The break below closes the last band's page, so each page of rows takes the
				// number of bands plus one pages, which matches getPageTotal.
				start = stop;
				document.newPage();
				// Row i is already counted on the new page, so yPos starts at top minus its
				// height.
				yPos = top - tbl.getRowHeight(i);
				pageNumber = pageNumber + 1;
			}
			// On the last row, everything from start to the end of the table is written;
			// writeSelectedRows limits a row end past the table size to the size, so stop = i + 2
			// covers the final row.
			if (i == count - 1) {
				/**
				 * 到最后一行时，需要判断有无需要强制换页
				 */
				stop = i + 2;
				int startIndex = 0;
				int endIndex = 0;
				for (int index = 0; index < splitColIndex.size(); index++) {
					endIndex = splitColIndex.get(index);
					tbl.writeSelectedRows(startIndex, endIndex, 0, 1, document.leftMargin(),
							top + tbl.getRowHeight(0), canvas);
					tbl.writeSelectedRows(startIndex, endIndex, start, stop, document.leftMargin(), top, canvas);
					document.newPage();
					pageNumber = pageNumber + 1;
					startIndex = endIndex;
					if (index == splitColIndex.size() - 1) {
						tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(), top + tbl.getRowHeight(0),
								canvas);
						tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(), top, canvas);
					}
				}
				if (splitColIndex.isEmpty()) {
					tbl.writeSelectedRows(startIndex, -1, 0, 1, document.leftMargin(), top + tbl.getRowHeight(0),
							canvas);
					tbl.writeSelectedRows(startIndex, -1, start, stop, document.leftMargin(), top, canvas);
				}
				pageNumber = pageNumber + 1;
			}
		}
		// With no data and no summary rows, count is 1, the loop never runs, and no table rows are
		// written.
		document.addTitle(pSetting.getTitle() + ".pdf");
		document.close();
		return fos;
	}

	/**
	 * 计算 列表总页数
	 */
	private int getPageTotal(PdfPTable tbl, int count, float top, float tableAreaHeight, float splitColIndexSize) {
		// Dry run of the drawing loop's page breaks that only counts pages.
		int pageTotal = 0;
		float yPos = top;
		// Each overflow and the final page each add one page plus one for every column split, e.g.
		// 2 row pages with 1 split give 4 pages.
		for (int i = 1; i < count; i++) {
			// 减去行高
			yPos -= tbl.getRowHeight(i);
			// Same rule as the drawing loop: the overflowing row starts the next page.
			if (yPos < tableAreaHeight) {
				pageTotal = pageTotal + 1;
				pageTotal = pageTotal + (int) splitColIndexSize;
				yPos = top - tbl.getRowHeight(i);
			}
			// 剩余最后一页
			if (i == count - 1) {
				// The final partial page is always counted when there is at least one row after
				// the header.
				pageTotal = pageTotal + 1;
				pageTotal = pageTotal + (int) splitColIndexSize;
			}
		}
		return pageTotal;
	}

	private void createSummaryRow(Font font, List<IListColumn> columns, List<SummaryResult> summayDatas,
			PdfPTable tbl, PaperSetting pSetting) {
		// Without entity metadata the summary row is left out, and no cells are added for it.
		MainEntityType mainEntityType = getMainEntityType();
		if (mainEntityType == null) {
			return;
		}
		// All fields keyed by the first segment of a field key; the desensitize lookup below uses
		// it.
		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
		boolean labelled = false;
		// Walks the columns in the same order and with the same visibility filter as the header,
		// so each total lines up under its column.
		for (int i = 0; i < columns.size(); i++) {
			IListColumn lstColumn = columns.get(i);
			if (lstColumn.getVisible() == 0) {
				continue;
			}
			PdfPCell pdfCell = new PdfPCell();
			pdfCell.setHorizontalAlignment(getHorizontalAlignment(lstColumn));
			pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pdfCell.setBackgroundColor(Color.WHITE);
			pdfCell.setBorder(PdfPCell.NO_BORDER);

			pdfCell.setBorderWidthTop(0.1f);
			pdfCell.setBorderWidthBottom(0.1f);
			pdfCell.setBorderWidthLeft(0.1f);
			pdfCell.setBorderWidthRight(0.1f);

			// Fixed 20-unit height for the totals row; in wrap mode a minimum height is also set
			// below.
			pdfCell.setFixedHeight(20f);

			String text = EMPTY_LINE;
			// Only the first visible column gets the total label.
			if (!labelled) {// 第一列，固定为合计
				labelled = true;
				text = ResManager.loadKDString("合计", "ListPdfExporter_0", "bos-noteprint");
			} else { // 其他列，根据累计查询集合，先判断查询的集合中是否还有该字段的值，再转成字符串
				// Finds the total whose field name matches this column's key; a column with no
				// matching total keeps a blank cell.
				for (int r = 0; r < summayDatas.size(); r++) {
					SummaryResult row = summayDatas.get(r);
					String fieldName = row.getFieldName();
					if (lstColumn.getListFieldKey().contentEquals(fieldName)) {
						text = row.toString();
						// 脱敏处理
						String[] fieldArr = fieldName.split("\\.");
						// Only the part of the key before the first '.' names the entity field,
						// e.g. "customer.name" looks up "customer".
						IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
						// Basedata fields are desensitized by entity name and full field name;
						// other fields by their property, which may be null when the key is not an
						// entity field.
						if (fieldProp instanceof BasedataProp) {
							Object desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldName,
									text);
							if (desensitizeObj != null) {
								text = desensitizeObj.toString();
							}
						} else {
							Object desensitizeObj = PrintDesensitive.desensitize(fieldProp, text);
							if (desensitizeObj != null) {
								text = desensitizeObj.toString();
							}
						}
						break;
					}
					// Resets to blank before the next result is tried, so only a matched field
					// leaves text in the cell.
					text = EMPTY_LINE;
				}
			}
			Paragraph paragraph = new Paragraph(text, font);
			pdfCell.setPhrase(paragraph);
			// In wrap mode, the list line height becomes the minimum height and wrapping is
			// allowed.
			if (pSetting.isWrap()) {
				pdfCell.setMinimumHeight(pSetting.getListLineHeight());
				pdfCell.setNoWrap(false);
			}
			tbl.addCell(pdfCell);
		}
	}

	/**
	 * 获取实体类型
	 * 
	 * @return
	 */
	private MainEntityType getMainEntityType() {
		// The first successful lookup is cached for the lifetime of this instance.
		if (mainEntityType != null) {
			return mainEntityType;
		}
		try {
			// When entityId is a form id rather than an entity id, the lookup throws, and the
			// entity type id is taken from the form config instead.
			mainEntityType = EntityMetadataCache.getDataEntityType(this.entityId);
		} catch (Exception e) {
			// 从表单配置中，获取实体编码，再获取实体信息
			String entityTypeId = FormMetadataCache.getFormConfig(this.entityId).getEntityTypeId();
			mainEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
		}
		return mainEntityType;
	}

	private float[] getrelativeWidths(float usableWidth, List<IListColumn> columns, Map<String, Object> columnWidth) {
		// First pass counts visible columns so the array size equals the table column count.
		int length = 0;
		for (int i = 0; i < columns.size(); i++) {
			IListColumn column = columns.get(i);
			if (column.getVisible() == 0) {
				continue;
			}
			++length;
		}

		float[] relativeWidths = new float[length];
		int j = 0;
		for (int i = 0; i < columns.size(); i++) {
			IListColumn column = columns.get(i);
			if (column.getVisible() == 0) {
				continue;
			}
			// User width keys use '_' instead of '.', so nested keys are rewritten before lookup.
			String replaceName = column.getListFieldKey();
			if (column.getListFieldKey() != null && column.getListFieldKey().contains(".")) {
				replaceName = (column.getListFieldKey()).replace('.', '_');
			}
			float width = 0;
			if (columnWidth != null && columnWidth.containsKey(replaceName)) {
				// A user width must be stored as an Integer because of the cast; a quarter of it,
				// by integer division, is subtracted, e.g. 100 gives 75.
				width = Float.parseFloat(String.valueOf(columnWidth.get(replaceName))) - ((Integer) columnWidth.get(replaceName))/4;
			} else if (column.getWidth() == null) {
				// Columns with no width of their own get 30.
				width = 30;
			} else {
				// The width string ends in a two-character unit such as "px", which is cut off
				// before parsing, e.g. "140.8px" gives 140.8.
				String w = column.getWidth().toString();
				// w 的示例值为：140.8px，故截取后两位
				width = Float.parseFloat(w.substring(0, w.length() - 2));
			}
			// A width at least as wide as the page is halved, e.g. 600 on 500 usable becomes 300;
			// the band split can still put it alone on a page.
			if (width >= usableWidth) {
				width = width / 2;
			}
			relativeWidths[j] = width;
			j++;
		}
		return relativeWidths;
	}

	private void createHead(List<IListColumn> columns, PdfPTable table, PaperSetting pSetting) {

		// Font size is the list field size, scaled by the custom width percentage in customwide
		// mode and never below 1, e.g. 10 at 5% gives 0 and then 1.
		Font font = null;
		try {
			int fontSize = (int) pSetting.getListFieldFont();
			if (CUSTOMWIDE.equals(pSetting.getWideType())) {
				fontSize = (int) ((pSetting.getListFieldFont() * pSetting.getWideProportion()) / 100);
			}
			font = getPdfChineseFont(pSetting.getListFont(), Math.max(fontSize, 1));
		} catch (Exception e) {
			LOG.error(e);
		}

		for (int i = 0; i < columns.size(); i++) {
			IListColumn lstColumn = columns.get(i);
			if (lstColumn.getVisible() == 0) {
				continue;
			}

			// 创建表头单元
			PdfPCell pdfCell = new PdfPCell();
			// Header cells have a 30-unit minimum height and thin borders on all four sides.
			pdfCell.setMinimumHeight(30f);
			pdfCell.setHorizontalAlignment(getHorizontalAlignment(lstColumn));
			pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pdfCell.setBackgroundColor(Color.WHITE);
			pdfCell.setBorder(PdfPCell.NO_BORDER);

			pdfCell.setBorderWidthTop(0.1f);
			pdfCell.setBorderWidthBottom(0.1f);
			pdfCell.setBorderWidthLeft(0.1f);
			pdfCell.setBorderWidthRight(0.1f);

			Paragraph paragraph;
			// 判断是否为序号字段，是则列名设置为#
			if ("fseq".equals(lstColumn.getListFieldKey()) || "seq".equals(lstColumn.getListFieldKey())) {
				// Sequence columns get "#" as their heading, and their values are replaced by row
				// numbers in the detail rows.
				paragraph = new Paragraph("#", font);
			} else {
				paragraph = new Paragraph(lstColumn.getCaption().toString(), font);
			}
			pdfCell.setPhrase(paragraph);

			// 添加单元至表头
			table.addCell(pdfCell);
		}
	}

	/**
	 * 创建明细行
	 */
	private void createDetailRow(List<IListColumn> columns, List<FormatRowData> rowDatas, PdfPTable table,
			PaperSetting setting) {

		// Same size rule as the header font, so body text scales with the column widths in
		// customwide mode.
		Font font = null;
		try {
			int fontSize = (int) setting.getListFieldFont();
			if (CUSTOMWIDE.equals(setting.getWideType())) {
				fontSize = (int) ((setting.getListFieldFont() * setting.getWideProportion()) / 100);
			}
			font = getPdfChineseFont(setting.getListFont(), Math.max(fontSize, 1));
		} catch (Exception e) {
			LOG.error(e);
		}
		// Without entity metadata, no detail cells are added at all.
		MainEntityType mainEntityType = getMainEntityType();
		if (mainEntityType == null) {
			return;
		}

		Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

		// 获取主组织ID字段
		String mainOrg = mainEntityType.getMainOrg();

		// 数据行创建
		for (int r = 0; r < rowDatas.size(); r++) {
			// The main organization id is read from the row's "<mainOrg>.id" value and selects
			// which field rules apply to that row; it stays 0 when the entity has no main org or
			// the value is missing.
			FormatRowData row = rowDatas.get(r);
			long mainOrgId = 0;
			if (StringUtils.isNotBlank(mainOrg)) {
				FormatFieldData formatFieldData = (FormatFieldData) row.get(mainOrg + ".id");
				if (formatFieldData != null && formatFieldData.getFieldValue() != null) {
					mainOrgId = Long.parseLong(formatFieldData.getFieldValue().toString());
				}
			}
			// Rules are rebuilt for each row because rows may belong to different organizations.
			FieldControlRule fieldControlRule = getFieldControlRule(mainOrgId);
			for (int i = 0; i < columns.size(); i++) {
				IListColumn lstColumn = columns.get(i);
				if (lstColumn.getVisible() == 0) {
					continue;
				}

				// 创建单元格
				PdfPCell pdfCell = new PdfPCell();

				// 设置对齐方式
				pdfCell.setHorizontalAlignment(getHorizontalAlignment(lstColumn));

				pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				pdfCell.setBackgroundColor(Color.WHITE);
				pdfCell.setBorder(PdfPCell.NO_BORDER);

				pdfCell.setBorderWidthTop(0.1f);
				pdfCell.setBorderWidthBottom(0.1f);
				pdfCell.setBorderWidthLeft(0.1f);
				pdfCell.setBorderWidthRight(0.1f);

				// 设置自动换行时的最小高度
				if (setting.isWrap()) {
					// In wrap mode rows grow to fit their text from the line height upward;
					// otherwise each row has exactly the line height.
					pdfCell.setMinimumHeight(setting.getListLineHeight());
					pdfCell.setNoWrap(false);
				} else {
					pdfCell.setFixedHeight(setting.getListLineHeight());
				}

				// A merged column is drawn as a nested table inside one outer cell, with one
				// column per merged item.
				if (lstColumn instanceof MergeListColumn) {
					List<Control> items = ((MergeListColumn) lstColumn).getItems();
					// At least one column is used, because a table cannot have zero columns, even
					// when there are no items.
					int itemsSize = 1;
					if (items.isEmpty()) {
						itemsSize = 1;
					} else {
						itemsSize = items.size();
					}
					PdfPTable t = new PdfPTable(itemsSize);
					for (Control item : items) {
						Object text = null;

						// Each merged item must be a ListColumn; its own key selects its value in
						// the row.
						String fieldKey = ((ListColumn) item).getListFieldKey();

						FormatFieldData fieldData = (FormatFieldData) row.get(fieldKey);

						if (fieldData != null) {

							if (item instanceof DecimalListColumn) {

								// The value description is an array of [formatted text, raw
								// value]; the formatted text is preferred.
								Object value = fieldData.getFieldValueDesc();
								if (value instanceof Object[]) {
									Object[] objArry = (Object[]) value;
									// The fullwidth yen sign in formatted text is replaced by the
									// halfwidth yen sign.
									if (objArry[0] != null) {
										text = objArry[0].toString().replace('￥', '¥');
									} else if (objArry[1] != null) {
										// A raw value prints only if it is a positive BigDecimal;
										// zero, negative or other types print blank.
										BigDecimal ret = null;
										if (objArry[1] instanceof BigDecimal) {
											ret = (BigDecimal) objArry[1];
										}
										if (ret != null) {
											int cp = ret.compareTo(BigDecimal.ZERO);
											if (cp > 0) {
												text = ret.toString();
											} else {
												text = EMPTY_LINE;
											}
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = EMPTY_LINE;
									}
								} else {
									text = EMPTY_LINE;
								}
							} else if (item instanceof DateListColumn) {

								// The formatted date may itself be an array of [date, zone],
								// printed as "date,zone"; otherwise the raw date is printed as
								// "yyyy-MM-dd HH:mm:ss".
								Object value = fieldData.getFieldValueDesc();
								if (value instanceof Object[]) {
									Object[] objArry = (Object[]) value;
									if (objArry[0] != null) {
										if (objArry[0] instanceof Object[]) {
											Object[] subArry = (Object[]) objArry[0];
											String dd = subArry[0].toString();
											String zone = subArry[1].toString();
											text = dd + "," + zone;
										} else {
											text = objArry[0].toString();
										}
									} else if (objArry[1] != null) {
										text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(objArry[1]);
									} else {
										text = EMPTY_LINE;
									}
								} else {
									text = EMPTY_LINE;
								}
							} else if (item instanceof TimeListColumn) {
								// The raw value must be an Integer count of seconds in the day;
								// formatTime renders it in the user's time format.
								Object value = fieldData.getFieldValue();
								if (!ObjectUtils.isEmpty(value)) {
									text = formatTime((Integer) value);
								} else {
									text = EMPTY_LINE;
								}
							} else if (item instanceof ComboListColumn) {
								Object value = fieldData.getFieldValueDesc();
								if (!ObjectUtils.isEmpty(value)) {
									text = value;
								} else {
									text = EMPTY_LINE;
								}
							} else if (lstColumn instanceof CheckBoxListColumn) {
								Object value = fieldData.getFieldValueDesc();
								if (!ObjectUtils.isEmpty(value)) {
									text = value;
								} else {
									text = EMPTY_LINE;
								}
							} else if (item instanceof FlexListColumn) {
								// Joins the alias of each map in the value list with "; ",
								// skipping blank aliases after the first, e.g. "A", "", "B" gives
								// "A; B".
								StringBuilder flexText = new StringBuilder();
								if (StringUtils.isNotBlank(fieldData.getFieldValue())) {
									ArrayList values = (ArrayList) fieldData.getFieldValue();
									for (Object it : values) {
										Map<String, Object> mp = (Map<String, Object>) it;
										if (StringUtils.isBlank(flexText)) {
											flexText.append((String) mp.get(ALIAS));
											continue;
										}
										if (StringUtils.isNotBlank(mp.get(ALIAS))) {
											flexText.append("; ");
											flexText.append((String) mp.get(ALIAS));
										}
									}
								}
								if (flexText.length() > 0) {
									text = flexText.toString();
								} else {
									text = EMPTY_LINE;
								}
							} else {
								// For other columns, an array description prefers index 1 over
								// index 0, the reverse of the decimal and date order above.
								Object value = fieldData.getFieldValueDesc();
								if (!ObjectUtils.isEmpty(value)) {
									if (value instanceof Object[]) {
										Object[] objArry = (Object[]) value;
										if (objArry[1] != null) {
											text = objArry[1].toString();
										} else if (objArry[0] != null) {
											text = objArry[0].toString();
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = value;
									}
								} else {
									text = EMPTY_LINE;
								}
							}
						}
						// A missing field value stays blank and is not masked; only present values
						// are replaced by the mask when the rules forbid reading.
						String fieldResult = EMPTY_LINE;
						if (text != null) {
							if (!isCanPrint(fieldControlRule, fieldKey)) {
								fieldResult = REPLACE_CHARS_FOR_ENCRYPTION;
							} else {
								fieldResult = text.toString();
							}
						}

						// 判断是否为序号字段，是则设置字段值为序号实际值
						if ("fseq".equals((((ListColumn) item).getFieldName()))
								|| "seq".equals((((ListColumn) item).getFieldName()))) {
							// Sequence fields always show the 1-based row position, overriding any
							// stored or masked value.
							fieldResult = String.valueOf(r + 1);
						}

						// 脱敏处理
						String[] fieldArr = fieldKey.split("\\.");
						// Desensitizing runs after masking and sequence numbering, using the same
						// first-segment lookup as the summary row.
						IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
						if (fieldProp instanceof BasedataProp) {
							Object desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldKey,
									fieldResult);
							if (desensitizeObj != null) {
								fieldResult = desensitizeObj.toString();
							}
						} else {
							Object desensitizeObj = PrintDesensitive.desensitize(fieldProp, fieldResult);
							if (desensitizeObj != null) {
								fieldResult = desensitizeObj.toString();
							}
						}

						// The nested cells use only the item's own alignment and no borders, so
						// the outer cell keeps the grid borders.
						PdfPCell c = new PdfPCell(
								new Phrase(fieldResult, font));
						c.setHorizontalAlignment((getHorizontalAlignment((ListColumn) item)));
						// Rectangle.BOX disables all four borders, so only the outer merged cell's
						// borders show.
						c.setVerticalAlignment(Element.ALIGN_MIDDLE);
						c.setBackgroundColor(Color.WHITE);
						c.disableBorderSide(Rectangle.BOX);
						t.addCell(c);

					}
					// The nested table is added as an element, so the outer cell's alignment and
					// height settings apply to the whole group.
					pdfCell.addElement(t);
					// 添加单元至表格
					table.addCell(pdfCell);
				} else {

					Object text = null;

					// Plain columns read their value by their own list field key; a missing entry
					// gives a blank cell.
					String fieldKey = lstColumn.getListFieldKey();
					FormatFieldData fieldData = (FormatFieldData) row.get(fieldKey);
					if (fieldData != null) {

						// Same value rules as the merged-item branch: decimals, dates, times,
						// combos, checkboxes, flex and other fields are each turned into text.
						if (lstColumn instanceof DecimalListColumn) {
							Object value = fieldData.getFieldValueDesc();
							if (value instanceof Object[]) {
								Object[] objArry = (Object[]) value;
								// Formatted text wins over the raw number; the currency sign is
								// normalized as in the merged branch.
								if (objArry[0] != null) {
									text = objArry[0].toString().replace('￥', '¥');
								} else if (objArry[1] != null) {
									BigDecimal ret = null;
									if (objArry[1] instanceof BigDecimal) {
										ret = (BigDecimal) objArry[1];
									}
									if (ret != null) {
										int cp = ret.compareTo(BigDecimal.ZERO);
										if (cp > 0) {
											text = ret.toString();
										} else {
											text = EMPTY_LINE;
										}
									} else {
										text = EMPTY_LINE;
									}
								} else {
									text = EMPTY_LINE;
								}
							} else {
								text = EMPTY_LINE;
							}
						} else if (lstColumn instanceof DateListColumn) {

							Object value = fieldData.getFieldValueDesc();
							// The formatted date, or a nested [date, zone] pair, wins; otherwise
							// the raw date is formatted with a fixed pattern.
							if (value instanceof Object[]) {
								Object[] objArry = (Object[]) value;
								if (objArry[0] != null) {
									if (objArry[0] instanceof Object[]) {
										Object[] subArry = (Object[]) objArry[0];
										String dd = subArry[0].toString();
										String zone = subArry[1].toString();
										text = dd + "," + zone;
									} else {
										text = objArry[0].toString();
									}
								} else if (objArry[1] != null) {
									text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(objArry[1]);
								} else {
									text = EMPTY_LINE;
								}
							} else {
								text = EMPTY_LINE;
							}
						} else if (lstColumn instanceof TimeListColumn) {
							// As in the merged-item branch, the raw value is seconds of the day and
							// must be an Integer.
							Object value = fieldData.getFieldValue();
							if (!ObjectUtils.isEmpty(value)) {
								text = formatTime((Integer) value);
							} else {
								text = EMPTY_LINE;
							}

						} else if (lstColumn instanceof ComboListColumn) {
							Object value = fieldData.getFieldValueDesc();
							if (!ObjectUtils.isEmpty(value)) {
								text = value;
							} else {
								text = EMPTY_LINE;
							}
						} else if (lstColumn instanceof CheckBoxListColumn) {
							Object value = fieldData.getFieldValueDesc();
							if (!ObjectUtils.isEmpty(value)) {
								text = value;
							} else {
								text = EMPTY_LINE;
							}
						} else if (lstColumn instanceof FlexListColumn) {
							// Aliases are joined with "; " as in the merged branch; an empty
							// result prints blank.
							StringBuilder flexText = new StringBuilder();
							if (StringUtils.isNotBlank(fieldData.getFieldValue())) {
								ArrayList values = (ArrayList) fieldData.getFieldValue();
								for (Object item : values) {
									Map<String, Object> mp = (Map<String, Object>) item;
									if (StringUtils.isBlank(flexText)) {
										flexText.append((String) mp.get(ALIAS));
										continue;
									}
									if (StringUtils.isNotBlank(mp.get(ALIAS))) {
										flexText.append("; ");
										flexText.append((String) mp.get(ALIAS));
									}
								}
							}
							if (flexText.length() > 0) {
								text = flexText.toString();
							} else {
								text = EMPTY_LINE;
							}
						} else {

							// Array descriptions print index 1 first and fall back to index 0.
							Object value = fieldData.getFieldValueDesc();
							if (!ObjectUtils.isEmpty(value)) {
								if (value instanceof Object[]) {
									Object[] objArry = (Object[]) value;
									if (objArry[1] != null) {
										text = objArry[1].toString();
									} else if (objArry[0] != null) {
										text = objArry[0].toString();
									} else {
										text = EMPTY_LINE;
									}
								} else {
									text = value;
								}
							} else {
								text = EMPTY_LINE;
							}
						}

					}

					String fieldResult = EMPTY_LINE;
					// The read rules are checked by the first segment of the key, in the same way
					// as for merged items.
					if (text != null) {
						if (!isCanPrint(fieldControlRule, fieldKey)) {
							fieldResult = REPLACE_CHARS_FOR_ENCRYPTION;
						} else {
							fieldResult = text.toString();
						}
					}

					// 判断是否为序号字段，是则设置字段值为序号实际值
					if ("fseq".equals(lstColumn.getFieldName()) || "seq".equals(lstColumn.getFieldName())) {
						// Overrides the cell with the row number, e.g. the third row prints "3".
						fieldResult = String.valueOf(r + 1);
					}

					// 脱敏处理
					String[] fieldArr = fieldKey.split("\\.");
					// A null property from allFields is passed on to the non-basedata desensitizer
					// unchanged.
					IDataEntityProperty fieldProp = allFields.get(fieldArr[0]);
					if (fieldProp instanceof BasedataProp) {
						Object desensitizeObj = PrintDesensitive.desensitize(mainEntityType.getName(), fieldKey,
								fieldResult);
						if (desensitizeObj != null) {
							fieldResult = desensitizeObj.toString();
						}
					} else {
						Object desensitizeObj = PrintDesensitive.desensitize(fieldProp, fieldResult);
						if (desensitizeObj != null) {
							fieldResult = desensitizeObj.toString();
						}
					}

					// The cell keeps the height and wrap mode set above; the text goes in as a
					// single paragraph.
					Paragraph paragraph = new Paragraph(fieldResult, font);
					pdfCell.setPhrase(paragraph);
					// 添加单元至表格
					table.addCell(pdfCell);
				}
			}
		}
	}

	/**
	 * 获取创建字体
	 */
	private Font getPdfChineseFont(String fontName, int size) throws Exception {
		// Same fallback as in createPdf: the built-in CJK font is used when the configured font
		// cannot be created.
		BaseFont bfChinese = null;
		try {
			bfChinese = createBaseFont(fontName);
		} catch (Exception ex) {
			LOG.error("列表打印--创建打印字体失败, 将尝试使用字体包创建字体。 --- " + ex.getCause());
			bfChinese = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
		}
		// The returned font carries the requested print size, which the builders clamp to at least
		// 1.
		return new Font(bfChinese, size, Font.NORMAL);
	}

	/**
	 * create BaseFont for pdf by font name
	 */
	private static BaseFont createBaseFont(String fontName) {
		// The 12-point size only matters for loading; the PDF font size is set later when the Font
		// is built.
		java.awt.Font kf = null;
		if (fontName != null) {
			// A null font name skips the named lookup and goes straight to the fixed fallback
			// font.
			kf = KDFont.loadFontFromJAR(fontName, java.awt.Font.PLAIN, 12);
		}
		if (kf == null) {
			// The fixed fallback font name is used whenever the requested font is missing from the
			// bundled fonts.
			kf = KDFont.loadFontFromJAR("思源宋体 CN", java.awt.Font.PLAIN, 12);
		}

		// Converts the AWT font to a PDF base font; exceptions thrown here reach the callers'
		// catch blocks, which switch to the CJK font.
		return PrintFontMapper.createInstance().awtToPdf(kf);
	}

	/**
	 * get the field control rule by organization id.
	 *
	 * @param orgId
	 *            organization id
	 * @return field control rule
	 */
	private FieldControlRule getFieldControlRule(long orgId) {
		// Null means no field rules were given, and isCanPrint then allows every field.
		if (fieldControlRules == null) {
			return null;
		}
		// Starts from empty collections so the loops below can merge into them without null
		// checks.
		FieldControlRule fieldControlRule = new FieldControlRule();
		fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotReadFields(new HashSet<>());
		fieldControlRule.setCanNotWriteFields(new HashSet<>());

		// Org id 0 means the row has no main organization, so the rules of every DTO are merged,
		// which gives the widest set of restrictions.
		if (orgId != 0) {
			for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
				// A DTO applies when its main org equals the row's org, or when it includes
				// sub-orgs and lists this org among them; all matching rules are combined.
				if ((Objects.equals(ruleDto.getMainOrgId(), orgId))
						|| ((ruleDto.getIncludeSubOrg() && ruleDto.getSubOrgId().contains(orgId)))) {
					FieldControlRule temp = ruleDto.getFieldControlRule();
					if (temp != null) {
						fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
						fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
						fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
						fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
					}
				}
			}
		} else {
			for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
				FieldControlRule temp = ruleDto.getFieldControlRule();
				if (temp != null) {
					fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
					fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
					fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
					fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
				}
			}
		}
		// The merged sets may hold duplicate rule entries, while the field sets drop duplicates.
		return fieldControlRule;
	}

	/**
	 * if the field can be read.
	 *
	 * @param fieldControlRule
	 *            field control rule
	 * @param field
	 *            field name
	 * @return true if can read the field.
	 */
	private boolean isCanPrint(FieldControlRule fieldControlRule, String field) {
		// No rule object at all allows printing.
		if (fieldControlRule == null) {
			return true;
		}
		Set<String> canNotReadFields = fieldControlRule.getCanNotReadFields();
		// An empty or null unreadable set allows every field.
		if (canNotReadFields == null || canNotReadFields.isEmpty()) {
			return true;
		} else {
			// Only the part before the first '.' is compared, so "customer.name" is blocked when
			// "customer" is unreadable.
			String[] fieldArr = field.split("\\.");
			if (canNotReadFields.contains(fieldArr[0])) {
				return false;
			}
			return true;
		}
	}

	/**
	 * 将秒转换为00:00:00, 进行打印
	 *
	 * @param time
	 *            秒数
	 *
	 * @return like 02:17:11
	 */
	private String getTime(Integer time) {

		// Null or negative input returns "0"; formatTime screens these out before calling.
		if (time == null || time < 0) {
			return "0";
		}
		// Hours are not wrapped at 24, e.g. 8231 seconds give 2, 17, 11 and then "02:17:11", while
		// 90000 seconds give "25:00:00".
		Integer hour = time / 3600;
		time = time % 3600;
		Integer minutes = time / 60;
		Integer second = time % 60;
		// Each part is zero-padded to two digits.
		String result = (hour < 10 ? "0" : "") + hour + ":" + (minutes < 10 ? "0" : "") + minutes + ":"
				+ (second < 10 ? "0" : "") + second;
		return result;
	}

	private String formatTime(Integer time) {

		// Null or negative seconds print as an empty string.
		if (time == null || time < 0) {
			return "";
		}
		String result = this.getTime(time);
		IInteService inteService = ServiceFactory.getService(IInteService.class);
		Long userId = RequestContext.get().getCurrUserId();
		// Takes the current user's time format from the internationalization service; the pattern
		// is stored under the "timeFormat" key.
		Map<String, String> timeFormat = inteService.getTimeFormat(userId);
		try {
			// SimpleDateFormat is lenient by default, so an hour above 23 rolls over into the next
			// day, and "25:00:00" then prints as 01:00:00 in an "HH:mm:ss" pattern.
			Date data = new SimpleDateFormat("HH:mm:ss").parse(result);
			// Formats the parsed time with the user's pattern, e.g. "hh:mm a" gives "02:17 PM" for
			// 14:17:00; a parse failure returns "".
			return new SimpleDateFormat(timeFormat.get("timeFormat")).format(data);
		} catch (ParseException e) {
			return "";
		}

	}

	private int getHorizontalAlignment(IListColumn lstColumn) {
		// Left is the default when the column is not a ListColumn and has no recognized text-align
		// value.
		int hAlignment = Element.ALIGN_LEFT;
		String tAlign = lstColumn.getTextAlign();

		// An explicit "right", "left" or "center" wins; a null text-align value would make the
		// String switch throw.
		switch (tAlign) {
		case "right":
			hAlignment = Element.ALIGN_RIGHT;
			break;
		case "left":
			hAlignment = Element.ALIGN_LEFT;
			break;
		case "center":
			hAlignment = Element.ALIGN_CENTER;
			break;
		default:
			// With no explicit alignment, integer, decimal, big-integer, amount and price fields
			// are right-aligned, sequence fields are centered, and everything else is
			// left-aligned.
			if (lstColumn instanceof ListColumn) {
				// 数值类字段右对齐
				if (((ListColumn) lstColumn).getSrcFieldProp() instanceof IntegerProp
						|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof DecimalProp
						|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof BigIntProp
						|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof AmountProp
						|| ((ListColumn) lstColumn).getSrcFieldProp() instanceof PriceProp) {
					hAlignment = Element.ALIGN_RIGHT;
				} else {
					if ("fseq".equals(((ListColumn) lstColumn).getFieldName())
							|| "seq".equals(((ListColumn) lstColumn).getFieldName())) {
						hAlignment = Element.ALIGN_CENTER;
					} else {
						hAlignment = Element.ALIGN_LEFT;
					}
				}
			}
		}
		return hAlignment;
	}

}

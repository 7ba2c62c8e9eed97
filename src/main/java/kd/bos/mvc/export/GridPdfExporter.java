/*
 * Exports report data to a PDF and returns a temporary download URL. export keeps only the
 * header-tree leaves whose field keys are in the chosen columns. createPdf sizes these leaves from
 * the paper settings and cuts them into column slices that fit the page width. It then writes each
 * slice as a table, page by page, straight onto the canvas, repeating the header rows on every
 * page. createHead builds a multi-row header from the tree with depth and leafCount, createRows
 * formats values through getText, and PdfHeaderFooter draws the title and footer.
 */
package kd.bos.mvc.export;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.print.PaperSetting;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;
import kd.bos.print.core.ctrl.swing.KDFont;
import kd.bos.svc.util.print.PrintFileUtil;

/**
 * The report counterpart of {@link ListPdfExporter}: the report's header columns (groups span their
 * children) and its rows to a PDF with the same paper rules, returned as a temp URL.
 */
public class GridPdfExporter<T extends AbstractReportColumn> {

	private static final String B5 = "b5";
	private static final String VERTICAL = "vertical";
	private static final String PAGEWIDE = "pagewide";
	private static final String CUSTOMWIDE = "customwide";
	/**
	 * A single space, so empty captions and null values still give a cell one line of text.
	 */
	private static final String EMPTY_LINE = " ";
	/**
	 * Used when neither the stored setting nor the column gives a width.
	 */
	private static final float DEFAULT_WIDTH = 100f;

	/**
	 * @param columns       the leaf columns to export
	 * @param headColumns   the header tree; its leaves that are in {@code columns} are exported, in tree order
	 * @throws KDException  reportHeadEmpty when no column is left
	 */
	public String export(List<T> columns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider,
			PaperSetting info, Map<String, Object> columnSetting, List<T> headColumns, Map<String, Object> customParams)
			throws Exception {
		// Only ReportColumn entries contribute keys; other column kinds in columns are ignored.
		Set<String> exportKeys = new HashSet<>();
		for (T column : columns) {
			if (column instanceof ReportColumn) {
				exportKeys.add(((ReportColumn) column).getFieldKey());
			}
		}
		List<ReportColumn> leaves = new ArrayList<>();
		for (T column : headColumns) {
			// A column in columns that is absent from the header tree is not exported.
			collectLeaves(column, exportKeys, leaves);
		}
		if (leaves.isEmpty()) {
			throw new KDException(BosErrorCode.reportHeadEmpty);
		}
		byte[] pdf = createPdf(leaves, headColumns, data, info, columnSetting, customParams);
		// The file is named after the paper setting's title, so the title "Sales" gives
		// "Sales.pdf".
		return PrintFileUtil.byteToTempUrl(info.getTitle() + ".pdf", info.getAppId(), null, pdf);
	}

	/**
	 * Depth-first, so a group's leaves come in child order, ahead of the next sibling's leaves.
	 */
	private void collectLeaves(AbstractReportColumn column, Set<String> exportKeys, List<ReportColumn> leaves) {
		if (column instanceof ReportColumnGroup) {
			for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
				collectLeaves(child, exportKeys, leaves);
			}
		} else if (column instanceof ReportColumn && exportKeys.contains(((ReportColumn) column).getFieldKey())) {
			leaves.add((ReportColumn) column);
		}
	}

	private byte[] createPdf(List<ReportColumn> leaves, List<T> headColumns, DynamicObjectCollection data,
			PaperSetting setting, Map<String, Object> columnSetting, Map<String, Object> customParams) throws Exception {
		// Any paper type other than b5 falls back to A4.
		Rectangle pz = B5.equals(setting.getPaperType()) ? PageSize.B5 : PageSize.A4;
		// Vertical keeps a portrait copy; any other orientation value turns the page to landscape.
		Rectangle page = VERTICAL.equals(setting.getOrentation()) ? new Rectangle(pz) : pz.rotate();
		// Each margin is multiplied by 10 before ListPdfExporter.lom2Pixel converts it to page
		// units.
		float marginLeft = ListPdfExporter.lom2Pixel(setting.getMarginLeft() * 10);
		float marginRight = ListPdfExporter.lom2Pixel(setting.getMarginRight() * 10);
		float marginTop = ListPdfExporter.lom2Pixel(setting.getMarginTop() * 10);
		float marginBottom = ListPdfExporter.lom2Pixel(setting.getMarginBottom() * 10);
		// Page-wide fitting and column slicing are both measured against this width.
		float usableWidth = page.getWidth() - marginLeft - marginRight;

		float[] widths = getWidths(leaves, columnSetting, usableWidth);
		float fontSize = setting.getListFieldFont();
		// Page-wide scales every width by one factor so they sum to the usable width: 100 and 200
		// on 600 usable points become 200 and 400. Custom-wide scales widths and font by the wide
		// proportion taken as a percentage.
		if (PAGEWIDE.equals(setting.getWideType())) {
			float all = 0;
			for (float w : widths) {
				all += w;
			}
			for (int i = 0; i < widths.length; i++) {
				widths[i] = widths[i] * (usableWidth / all);
			}
		} else if (CUSTOMWIDE.equals(setting.getWideType())) {
			for (int i = 0; i < widths.length; i++) {
				widths[i] = widths[i] * (setting.getWideProportion() / 100);
			}
			fontSize = fontSize * setting.getWideProportion() / 100;
		}

		BaseFont baseFont = createBaseFont(setting.getListFont());
		// The font size is truncated to a whole number and kept at least 1.
		Font font = new Font(baseFont, Math.max((int) fontSize, 1), Font.NORMAL);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(page, marginLeft, marginRight, marginTop, marginBottom);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		// Title at 16 points, footer at 12, drawn by the page event on every page.
		PdfHeaderFooter headerFooter = new PdfHeaderFooter(baseFont, 16, 12, page);
		headerFooter.setHeaderText(setting.getTitle());
		headerFooter.setCustomParams(customParams);
		writer.setPageEvent(headerFooter);
		// The page event is set before opening, so it sees the document from its first page.
		document.open();

		// Columns wider than the page together are cut into slices, each printed on its own pages;
		// fitted to the page width, they are never cut.
		List<int[]> slices = new ArrayList<>();
		int sliceStart = 0;
		float sliceWidth = 0;
		// With 500 usable points and widths 200, 200, 200, the third column overflows, which gives
		// slices [0,2) and [2,3). The check k > sliceStart gives even a single over-wide column a
		// slice of its own.
		for (int k = 0; k < widths.length; k++) {
			if (sliceWidth + widths[k] > usableWidth && k > sliceStart && !PAGEWIDE.equals(setting.getWideType())) {
				slices.add(new int[] { sliceStart, k });
				sliceStart = k;
				sliceWidth = 0;
			}
			sliceWidth += widths[k];
		}
		// The open slice is always closed here, so columns that fit give the single slice [0, n).
		slices.add(new int[] { sliceStart, widths.length });

		PdfContentByte canvas = writer.getDirectContent();
		// Same layout as the list: 35 points under the top margin for the title, 20 above the bottom
		// margin for the footer.
		float top = document.top() - 20f - 15f;
		float bottom = document.bottom() + 20f;
		for (int s = 0; s < slices.size(); s++) {
			// leafCount spans a group only over its leaves inside this slice, so a group caption
			// repeats in every slice it touches.
			List<ReportColumn> sliceLeaves = leaves.subList(slices.get(s)[0], slices.get(s)[1]);
			float[] sliceWidths = Arrays.copyOfRange(widths, slices.get(s)[0], slices.get(s)[1]);
			PdfPTable table = new PdfPTable(sliceWidths);
			table.setTotalWidth(sumOf(sliceWidths));
			// Locking keeps the table at the sum of its column widths instead of stretching it to
			// the page.
			table.setLockedWidth(true);
			// Header and data share one table; rows from headRows onward are data.
			int headRows = createHead(table, headColumns, sliceLeaves, font);
			createRows(table, sliceLeaves, data, setting, font);

			float headHeight = 0;
			for (int h = 0; h < headRows; h++) {
				headHeight += table.getRowHeight(h);
			}
			// Height left for data rows under the repeated header on each page.
			float bodyHeight = top - headHeight - bottom;
			int row = headRows;
			do {
				// Every page except the document's first opens a new page, whether it is a later
				// slice's first page or a continuation of the same slice.
				if (s > 0 || row > headRows) {
					document.newPage();
				}
				table.writeSelectedRows(0, headRows, document.leftMargin(), top, canvas);
				int start = row;
				float y = top - headHeight;
				while (row < table.size()) {
					// A row taller than a whole page body is capped at the body height, so it fits
					// on one page and the loop always advances.
					if (table.getRowHeight(row) > bodyHeight) {
						table.getRow(row).setMaxHeights(bodyHeight);
					}
					// Stops before a row that would cross the bottom, but only once this page
					// holds a row. With empty data, table.size() equals headRows and the page
					// holds only the header.
					if (y - table.getRowHeight(row) < bottom && row > start) {
						break;
					}
					y -= table.getRowHeight(row);
					row++;
				}
				table.writeSelectedRows(start, row, document.leftMargin(), top - headHeight, canvas);
			} while (row < table.size());
		}
		document.addTitle(setting.getTitle() + ".pdf");
		document.close();
		return out.toByteArray();
	}

	/** Width of each leaf: the user's stored width, else the column's own, else 100; never the whole page. */
	private float[] getWidths(List<ReportColumn> leaves, Map<String, Object> columnSetting, float usableWidth) {
		// Without a "cw" map, each column uses its own width or the default.
		Map<String, Object> columnWidth = columnSetting == null ? null : (Map<String, Object>) columnSetting.get("cw");
		float[] widths = new float[leaves.size()];
		for (int i = 0; i < widths.length; i++) {
			ReportColumn column = leaves.get(i);
			// Stored widths are keyed with dots turned into underscores, so "org.name" is looked
			// up as "org_name".
			String key = column.getFieldKey().replace('.', '_');
			Object stored = columnWidth == null ? null : columnWidth.get(key);
			String width = stored != null ? stored.toString()
					: column.getWidth() != null ? column.getWidth().toString() : null;
			float w = DEFAULT_WIDTH;
			// A "px" suffix is stripped, so "120px" gives 120; a value that is empty after
			// stripping keeps the default.
			if (width != null && !width.replace("px", "").trim().isEmpty()) {
				w = Float.parseFloat(width.replace("px", "").trim());
			}
			// A column at least as wide as the usable width is halved: 800 on 700 usable points
			// becomes 400.
			widths[i] = w >= usableWidth ? w / 2 : w;
		}
		return widths;
	}

	/**
	 * Header rows: a group's caption spans its exported leaves; a leaf's caption sits on the row of its
	 * level, with blank cells under it down to the last header row.
	 */
	private int createHead(PdfPTable table, List<T> headColumns, List<ReportColumn> leaves, Font font) {
		// Each pass builds the next header level from group children and Blank placeholders.
		List<AbstractReportColumn> level = new ArrayList<>(headColumns);
		int rows = depth(level, leaves);
		for (int r = 0; r < rows; r++) {
			List<AbstractReportColumn> next = new ArrayList<>();
			for (AbstractReportColumn column : level) {
				int span = leafCount(column, leaves);
				// Columns with no leaf in this slice take no cell and add nothing to the next
				// level.
				if (span == 0) {
					continue;
				}
				boolean blank = column instanceof Blank;
				String caption = blank || column.getCaption() == null ? EMPTY_LINE : column.getCaption().toString();
				PdfPCell cell = headCell(caption, font);
				cell.setColspan(span);
				// A leaf and the Blank under it hide their shared border, so together they look
				// like one tall cell. With leaf Name and group Amount over Qty and Price, row 0
				// holds Name and Amount (span 2), and row 1 holds a Blank, Qty and Price.
				if (blank) {
					cell.disableBorderSide(Rectangle.TOP);
				}
				if (column instanceof ReportColumnGroup) {
					next.addAll(((ReportColumnGroup) column).getChildren());
				} else if (r < rows - 1) {
					// A Blank passes itself down, so every header row spans exactly the slice's
					// columns.
					cell.disableBorderSide(Rectangle.BOTTOM);
					next.add(blank ? column : new Blank());
				}
				table.addCell(cell);
			}
			level = next;
		}
		return rows;
	}

	private PdfPCell headCell(String text, Font font) {
		PdfPCell cell = new PdfPCell(new Paragraph(text, font));
		cell.setMinimumHeight(30f);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBackgroundColor(Color.WHITE);
		cell.setBorderWidth(0.1f);
		return cell;
	}

	/**
	 * Counts 1 for a leaf and 1 plus the children's depth for a group; the result is zero when no
	 * column holds an exported leaf.
	 */
	private int depth(List<AbstractReportColumn> columns, List<ReportColumn> leaves) {
		int depth = 0;
		for (AbstractReportColumn column : columns) {
			if (leafCount(column, leaves) == 0) {
				continue;
			}
			int d = column instanceof ReportColumnGroup ? 1 + depth(((ReportColumnGroup) column).getChildren(), leaves) : 1;
			depth = Math.max(depth, d);
		}
		return depth;
	}

	private int leafCount(AbstractReportColumn column, List<ReportColumn> leaves) {
		// A Blank always stands for one column, which keeps the spans under a leaf aligned.
		if (column instanceof Blank) {
			return 1;
		}
		if (column instanceof ReportColumnGroup) {
			int count = 0;
			for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
				count += leafCount(child, leaves);
			}
			return count;
		}
		// List membership means only leaves of the current slice are counted.
		return leaves.contains(column) ? 1 : 0;
	}

	private void createRows(PdfPTable table, List<ReportColumn> leaves, DynamicObjectCollection data,
			PaperSetting setting, Font font) {
		for (DynamicObject row : data) {
			for (ReportColumn column : leaves) {
				Object value = row.get(column.getFieldKey());
				PdfPCell cell = new PdfPCell(new Paragraph(getText(value, column.getUserFormat()), font));
				// Numbers are right-aligned; everything else is left-aligned.
				cell.setHorizontalAlignment(value instanceof Number ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setBackgroundColor(Color.WHITE);
				cell.setBorderWidth(0.1f);
				// With wrap, the line height is a minimum and rows grow for wrapped text;
				// otherwise every row is fixed at the line height.
				if (setting.isWrap()) {
					cell.setMinimumHeight(setting.getListLineHeight());
					cell.setNoWrap(false);
				} else {
					cell.setFixedHeight(setting.getListLineHeight());
				}
				table.addCell(cell);
			}
		}
	}

	private String getText(Object value, FormatObject format) {
		if (value == null) {
			return EMPTY_LINE;
		}
		if (value instanceof Date) {
			// Uses the column's date format when one is set, else a year-month-day pattern.
			String pattern = format != null && format.getDateFormat() != null ? format.getDateFormat().getDateFormat()
					: "yyyy-MM-dd";
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof BigDecimal) {
			// The plain string avoids exponent notation, so 1E+3 prints as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof ILocaleString) {
			return String.valueOf(((ILocaleString) value).getLocaleValue());
		}
		if (value instanceof DynamicObject) {
			DynamicObject obj = (DynamicObject) value;
			// Referenced objects show their name property when they have one, else their primary
			// key.
			return obj.containsProperty("name") ? obj.getString("name") : String.valueOf(obj.getPkValue());
		}
		return value.toString();
	}

	/** Same font lookup as the list export: the chosen font, else the default font. */
	private static BaseFont createBaseFont(String fontName) {
		// A null font name goes straight to the fallback font, and so does a font that fails to
		// load.
		java.awt.Font kf = fontName == null ? null : KDFont.loadFontFromJAR(fontName, java.awt.Font.PLAIN, 12);
		if (kf == null) {
			kf = KDFont.loadFontFromJAR("思源宋体 CN", java.awt.Font.PLAIN, 12);
		}
		return PrintFontMapper.createInstance().awtToPdf(kf);
	}

	private static float sumOf(float[] values) {
		float sum = 0;
		for (float v : values) {
			sum += v;
		}
		return sum;
	}

	/** The empty header cell under a leaf whose caption sits on a higher header row. */
	private static class Blank extends AbstractReportColumn {
	}
}

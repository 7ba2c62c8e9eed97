package kd.bos.mvc.export;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * Page event of the list and report PDF export: the title at the top of every page, and a footer with
 * the print user, the print time and "page n / total".
 */
public class PdfHeaderFooter extends PdfPageEventHelper {

	private static final String TRUE = "true";

	private final BaseFont baseFont;
	private final int headerFontSize;
	private final int footerFontSize;
	private final Rectangle pageSize;

	private String headerText;
	private String formId;
	/**
	 * Never null: setCustomParams turns null into an empty map, so isHidden needs no null check.
	 */
	private Map<String, Object> customParams = new HashMap<>(0);
	/** Total pages when the exporter counted them before writing; 0 means count while writing. */
	private int pageNumber;
	/** Holds the total page count of every footer; filled when the document closes. */
	private PdfTemplate totalTemplate;
	private String printTime;

	public PdfHeaderFooter(BaseFont baseFont, int headerFontSize, int footerFontSize, Rectangle pageSize) {
		this.baseFont = baseFont;
		this.headerFontSize = headerFontSize;
		this.footerFontSize = footerFontSize;
		this.pageSize = pageSize;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams == null ? new HashMap<>(0) : customParams;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public void onOpenDocument(PdfWriter writer, Document document) {
		// Reserves room for the total page count beside every footer. It is 4 font sizes wide, so
		// 48 points at size 12.
		totalTemplate = writer.getDirectContent().createTemplate(footerFontSize * 4f, footerFontSize + 4f);
		// Taken once when the document opens, so every page shows the same print time.
		printTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Title and footer are drawn when a page ends, so a total set after the document opened is used. */
	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		// Center of the area between the margins; both the title and the page text are centered on
		// it.
		float centerX = (pageSize.getLeft() + document.leftMargin() + pageSize.getRight() - document.rightMargin()) / 2;
		if (headerText != null && !headerText.isEmpty()) {
			cb.beginText();
			cb.setFontAndSize(baseFont, headerFontSize);
			cb.showTextAligned(Element.ALIGN_CENTER, headerText, centerX, document.top() - 20f, 0);
			cb.endText();
		}

		float footerY = document.bottom() + 4f;
		cb.beginText();
		cb.setFontAndSize(baseFont, footerFontSize);
		// Each footer part is shown unless its hide key is set to true.
		if (!isHidden("hidePrintUser")) {
			String user = ResManager.loadKDString("打印人：%s", "PdfHeaderFooter_0", "bos-noteprint",
					String.valueOf(RequestContext.get().getUserName()));
			cb.showTextAligned(Element.ALIGN_LEFT, user, document.left(), footerY, 0);
		}
		if (!isHidden("hidePrintTime")) {
			String time = ResManager.loadKDString("打印时间：%s", "PdfHeaderFooter_1", "bos-noteprint", printTime);
			cb.showTextAligned(Element.ALIGN_RIGHT, time, document.right(), footerY, 0);
		}
		String page = null;
		if (!isHidden("hidePrintPageNum")) {
			// Gives "n / " followed by the known total, or by nothing when the total is filled in
			// later.
			page = writer.getPageNumber() + " / ";
			if (pageNumber > 0) {
				page += pageNumber;
			}
			cb.showTextAligned(Element.ALIGN_CENTER, page, centerX, footerY, 0);
		}
		cb.endText();
		// Without a counted total, the total is a template drawn now and filled when the document closes.
		if (page != null && pageNumber <= 0) {
			// Placed right after the centered "n / " text: the center plus half that text's width.
			cb.addTemplate(totalTemplate, centerX + baseFont.getWidthPoint(page, footerFontSize) / 2, footerY);
		}
	}

	@Override
	public void onCloseDocument(PdfWriter writer, Document document) {
		totalTemplate.beginText();
		totalTemplate.setFontAndSize(baseFont, footerFontSize);
		// At close the writer's page number is already one past the last page, hence the minus
		// one.
		totalTemplate.showText(String.valueOf(writer.getPageNumber() - 1));
		totalTemplate.endText();
	}

	private boolean isHidden(String key) {
		// String.valueOf accepts both Boolean.TRUE and "true"; a missing key gives "null" and
		// counts as shown.
		return TRUE.equals(String.valueOf(customParams.get(key)));
	}
}

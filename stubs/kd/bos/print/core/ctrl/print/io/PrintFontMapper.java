// Stand-in for the print engine's AWT-to-PDF font mapper.
package kd.bos.print.core.ctrl.print.io;

import java.awt.Font;
import java.io.File;

import com.lowagie.text.pdf.BaseFont;

import kd.bos.print.core.ctrl.swing.KDFont;

public class PrintFontMapper {
	public static PrintFontMapper createInstance() {
		return new PrintFontMapper();
	}

	/** The embedded Unicode PDF font made from the file the AWT font was loaded from. */
	public BaseFont awtToPdf(Font font) {
		File file = KDFont.getFontFile(font);
		if (file == null) {
			throw new IllegalArgumentException("No font file for " + font);
		}
		try {
			// a font collection (.ttc) is read at its first font, as the AWT font was
			String path = file.getPath().toLowerCase().endsWith(".ttc") ? file.getPath() + ",0" : file.getPath();
			return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

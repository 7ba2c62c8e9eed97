// Stand-in for the print engine's font loader: loads a font known to the registered font service from its file.
package kd.bos.print.core.ctrl.swing;

import java.awt.Font;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtFont;

public class KDFont {
	/** Font file of each loaded font, by the font's own name. */
	private static final Map<String, File> FILES = new ConcurrentHashMap<>();
	/** Each font file is read once. */
	private static final Map<File, Font> LOADED = new ConcurrentHashMap<>();

	/** The named font at this style and size, or null when no registered font service knows it or its file does not load. */
	public static Font loadFontFromJAR(String name, int style, int size) {
		IFontService service = ExecuteContext.get().getServiceProxy().getService(IFontService.class);
		PrtFont prtFont = service == null ? null : service.getFont(name);
		if (prtFont == null) {
			return null;
		}
		File file = service.getFontFile(prtFont);
		try {
			Font font = LOADED.computeIfAbsent(file, KDFont::read).deriveFont(style, (float) size);
			FILES.put(font.getFontName(), file);
			return font;
		} catch (Exception e) {
			return null;
		}
	}

	private static Font read(File file) {
		try {
			return Font.createFont(Font.TRUETYPE_FONT, file);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read font " + file, e);
		}
	}

	/** The file a font was loaded from, or null. */
	public static File getFontFile(Font font) {
		return FILES.get(font.getFontName());
	}
}

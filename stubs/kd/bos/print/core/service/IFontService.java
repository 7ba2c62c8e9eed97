// Stand-in for the print engine's font service.
package kd.bos.print.core.service;

import java.io.File;

public interface IFontService {
	void setDefaultFont(PrtFont font);

	/** The font known under this name or family name, or null. */
	PrtFont getFont(String name);

	/** The font file that renders this font on this machine. */
	File getFontFile(PrtFont font);
}

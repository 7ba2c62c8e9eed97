// Stand-in for the print service's font provider: knows the default font and finds its file on this machine.
package kd.bos.print.service.provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.print.core.service.IFontService;
import kd.bos.print.core.service.PrtFont;

public class FontServiceProvider implements IFontService {
	/** Font folder of this machine, and the CJK font that the machine's CJK font package installs. */
	static final String FONT_DIR = "/usr/share/fonts";
	static final String CJK_FONT = FONT_DIR + "/truetype/arphic/uming.ttc";

	private PrtFont defaultFont;

	@Override
	public void setDefaultFont(PrtFont font) {
		this.defaultFont = font;
	}

	@Override
	public PrtFont getFont(String name) {
		if (defaultFont != null && (defaultFont.getName().equals(name) || defaultFont.getFamilyName().equals(name))) {
			return defaultFont;
		}
		return null;
	}

	/** The font's own file when the machine has it, else the machine's CJK font. */
	@Override
	public File getFontFile(PrtFont font) {
		try (Stream<Path> files = Files.walk(Paths.get(FONT_DIR))) {
			Optional<Path> own = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(font.getFileName())).findFirst();
			if (own.isPresent()) {
				return own.get().toFile();
			}
		} catch (IOException e) {
			// no font folder: fall through to the CJK font
		}
		return new File(CJK_FONT);
	}
}

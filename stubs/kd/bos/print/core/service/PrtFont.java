// Stand-in for the print engine's font descriptor (name, family name, font file name).
package kd.bos.print.core.service;

public class PrtFont {
	private final String name;
	private final String familyName;
	private final String fileName;

	public PrtFont(String name, String familyName, String fileName) {
		this.name = name;
		this.familyName = familyName;
		this.fileName = fileName;
	}

	public String getName() {
		return name;
	}

	public String getFamilyName() {
		return familyName;
	}

	public String getFileName() {
		return fileName;
	}
}

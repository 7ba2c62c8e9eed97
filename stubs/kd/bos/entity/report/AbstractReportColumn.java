// Stand-in for the platform's report column base (caption, user format).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.format.FormatObject;

public abstract class AbstractReportColumn {
	private LocaleString caption;
	private FormatObject userFormat;
	private boolean hideSingleColumnRow;

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public FormatObject getUserFormat() {
		return userFormat;
	}

	public void setUserFormat(FormatObject userFormat) {
		this.userFormat = userFormat;
	}

	public boolean isHideSingleColumnRow() {
		return hideSingleColumnRow;
	}

	public void setHideSingleColumnRow(boolean hideSingleColumnRow) {
		this.hideSingleColumnRow = hideSingleColumnRow;
	}
}

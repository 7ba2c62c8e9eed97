// Stand-in for the platform's user date format.
package kd.bos.entity.format;

public class DateFormatObject {
	private final String dateFormat;

	public DateFormatObject(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}
}

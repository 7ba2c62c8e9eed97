// Stand-in for the platform's user format (number, date, time, currency).
package kd.bos.entity.format;

public class FormatObject {
	private NumberFormatObject numberFormat;
	private DateFormatObject dateFormat;
	private TimeFormatObject timeFormat;
	private CurrencyFormatObject currencyFormat;

	public NumberFormatObject getNumberFormat() { return numberFormat; }
	public void setNumberFormat(NumberFormatObject numberFormat) { this.numberFormat = numberFormat; }
	public DateFormatObject getDateFormat() { return dateFormat; }
	public void setDateFormat(DateFormatObject dateFormat) { this.dateFormat = dateFormat; }
	public TimeFormatObject getTimeFormat() { return timeFormat; }
	public void setTimeFormat(TimeFormatObject timeFormat) { this.timeFormat = timeFormat; }
	public CurrencyFormatObject getCurrencyFormat() { return currencyFormat; }
	public void setCurrencyFormat(CurrencyFormatObject currencyFormat) { this.currencyFormat = currencyFormat; }
}

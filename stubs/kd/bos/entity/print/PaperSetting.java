// Stand-in for the platform's list print paper setting.
package kd.bos.entity.print;

public class PaperSetting {
	private String paperType;
	private String orentation;
	private float marginTop;
	private float marginLeft;
	private float marginBottom;
	private float marginRight;
	private boolean wrap;
	private String wideType;
	private float wideProportion = 100;
	private String title;
	private boolean printRemark;
	private float listFieldFont = 9;
	private float listLineHeight = 18;
	private String listFont;
	private String appId;

	public String getPaperType() { return paperType; }
	public void setPaperType(String paperType) { this.paperType = paperType; }
	public String getOrentation() { return orentation; }
	public void setOrentation(String orentation) { this.orentation = orentation; }
	public float getMarginTop() { return marginTop; }
	public void setMarginTop(float marginTop) { this.marginTop = marginTop; }
	public float getMarginLeft() { return marginLeft; }
	public void setMarginLeft(float marginLeft) { this.marginLeft = marginLeft; }
	public float getMarginBottom() { return marginBottom; }
	public void setMarginBottom(float marginBottom) { this.marginBottom = marginBottom; }
	public float getMarginRight() { return marginRight; }
	public void setMarginRight(float marginRight) { this.marginRight = marginRight; }
	public boolean isWrap() { return wrap; }
	public void setWrap(boolean wrap) { this.wrap = wrap; }
	public String getWideType() { return wideType; }
	public void setWideType(String wideType) { this.wideType = wideType; }
	public float getWideProportion() { return wideProportion; }
	public void setWideProportion(float wideProportion) { this.wideProportion = wideProportion; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public void setPrintRemark(boolean printRemark) { this.printRemark = printRemark; }
	public float getListFieldFont() { return listFieldFont; }
	public void setListFieldFont(float listFieldFont) { this.listFieldFont = listFieldFont; }
	public float getListLineHeight() { return listLineHeight; }
	public void setListLineHeight(float listLineHeight) { this.listLineHeight = listLineHeight; }
	public String getListFont() { return listFont; }
	public void setListFont(String listFont) { this.listFont = listFont; }
	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
}

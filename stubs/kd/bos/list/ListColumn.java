// Stand-in for the platform's list column (field key, caption, width "NNpx", visibility bits, alignment).
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
	private String listFieldKey;
	private String fieldName;
	private LocaleString caption;
	private LocaleString width;
	private String textAlign = "";
	/** Bit 1: shown in the list, bit 2: shown in a lookup list, bit 4: shown on mobile. */
	private int visible = 3;
	private IDataEntityProperty srcFieldProp;
	private boolean blankFieldCanOrderAndFilter;

	@Override
	public String getListFieldKey() { return listFieldKey; }
	public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
	@Override
	public String getFieldName() { return fieldName; }
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	@Override
	public LocaleString getCaption() { return caption; }
	public void setCaption(LocaleString caption) { this.caption = caption; }
	@Override
	public LocaleString getWidth() { return width; }
	public void setWidth(LocaleString width) { this.width = width; }
	@Override
	public String getTextAlign() { return textAlign; }
	public void setTextAlign(String textAlign) { this.textAlign = textAlign; }
	@Override
	public int getVisible() { return visible; }
	@Override
	public void setVisible(int visible) { this.visible = visible; }
	public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }
	public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
	public void setBlankFieldCanOrderAndFilter(boolean value) { this.blankFieldCanOrderAndFilter = value; }
	public boolean isBlankFieldCanOrderAndFilter() { return blankFieldCanOrderAndFilter; }

	/** No field of the stand-in's metadata is hidden from lists. */
	@Override
	public boolean isListColumnHidden(EntityType entityType, boolean isPc, boolean isLookup) {
		return false;
	}
}

// Stand-in for the platform's list column interface.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;

public interface IListColumn {
	String getListFieldKey();

	String getFieldName();

	LocaleString getCaption();

	LocaleString getWidth();

	String getTextAlign();

	int getVisible();

	void setVisible(int visible);

	boolean isListColumnHidden(EntityType entityType, boolean isPc, boolean isLookup);
}

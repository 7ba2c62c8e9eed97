// Stand-in for the platform's formatted list cell (raw value and display value).
package kd.bos.entity.list;

public class FormatFieldData {
	private final Object fieldValue;
	private final Object fieldValueDesc;

	public FormatFieldData(Object fieldValue, Object fieldValueDesc) {
		this.fieldValue = fieldValue;
		this.fieldValueDesc = fieldValueDesc;
	}

	public Object getFieldValue() {
		return fieldValue;
	}

	public Object getFieldValueDesc() {
		return fieldValueDesc;
	}
}

// Stand-in for the platform's list summary (total) of one field.
package kd.bos.entity.list;

public class SummaryResult {
	private final String fieldName;
	private final Object value;

	public SummaryResult(String fieldName, Object value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	@Override
	public String toString() {
		return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : String.valueOf(value);
	}
}

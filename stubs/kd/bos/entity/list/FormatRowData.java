// Stand-in for the platform's formatted list row: field key -> formatted cell.
package kd.bos.entity.list;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormatRowData {
	private final Map<String, Object> cells = new LinkedHashMap<>();

	public Object get(String fieldKey) {
		return cells.get(fieldKey);
	}

	public void put(String fieldKey, Object cell) {
		cells.put(fieldKey, cell);
	}
}

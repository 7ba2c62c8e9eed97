// Stand-in for the print desensitisation service; the stand-in has no desensitisation rules, so no value is masked.
package kd.bos.svc.util.print;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrintDesensitive {
	/** The masked value of a base data field, or null when no rule masks it. */
	public static Object desensitize(String entityName, String fieldKey, Object value) {
		return null;
	}

	/** The masked value of a field, or null when no rule masks it. */
	public static Object desensitize(IDataEntityProperty property, Object value) {
		return null;
	}
}

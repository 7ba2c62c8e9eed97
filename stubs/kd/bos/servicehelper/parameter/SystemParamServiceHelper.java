// Stand-in for the platform's system parameter service: custom parameters are rows of the settings table bos_sysparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

	/** The parameters named in the search keys, or all of them when no key is named. */
	public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
		Set<String> keys = customParam.getSearchKeySet();
		Map<String, String> result = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_sysparam", "paramkey,paramvalue", new QFilter[0])) {
			String key = row.getString("paramkey");
			if (keys.isEmpty() || keys.contains(key)) {
				result.put(key, row.getString("paramvalue"));
			}
		}
		return result;
	}
}

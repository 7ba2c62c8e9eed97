// Stand-in for the platform's environment helper: a deployment is running while the custom parameter "isdeploying" is "true".
package kd.bos.metadata.devportal;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class EnvTypeHelper {

	public static boolean isDeploying() {
		CustomParam param = new CustomParam();
		param.getSearchKeySet().add("isdeploying");
		return "true".equals(SystemParamServiceHelper.loadCustomParameterFromCache(param).get("isdeploying"));
	}
}

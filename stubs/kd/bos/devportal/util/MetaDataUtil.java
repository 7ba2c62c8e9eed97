// Stand-in for the dev portal's metadata checks: is a design number or name already used in bos_formmeta.
package kd.bos.devportal.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetaDataUtil {

	public boolean checkNumber(String number) {
		return QueryServiceHelper.exists("bos_formmeta", new QFilter[] { new QFilter("number", "=", number) });
	}

	public boolean checkName(String name) {
		return QueryServiceHelper.exists("bos_formmeta", new QFilter[] { new QFilter("name", "=", name) });
	}
}

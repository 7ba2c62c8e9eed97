// Stand-in for the platform's list export interface.
package kd.bos.export;

import java.util.List;
import java.util.Map;

import kd.bos.entity.list.QueryResult;
import kd.bos.entity.print.PaperSetting;
import kd.bos.list.IListColumn;
import kd.bos.permission.api.FieldControlRules;

public interface IExporter<T> {
	String export(List<IListColumn> columns, QueryResult queryResult, Map<String, Object> columnSetting, PaperSetting info);

	String export(FieldControlRules fieldControlRules, String entityId, List<IListColumn> columns,
			QueryResult queryResult, Map<String, Object> columnSetting, PaperSetting info,
			Map<String, Object> customParams);

	String export(FieldControlRules fieldControlRules, String entityId, List<IListColumn> columns,
			QueryResult queryResult, Map<String, Object> columnSetting, PaperSetting info);
}

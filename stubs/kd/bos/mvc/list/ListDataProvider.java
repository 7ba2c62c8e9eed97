// Stand-in for the platform's list data provider: reads a page of the list's entity with its filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public String getOrderByExpr() { return orderByExpr; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }

    /** Rows start..start+limit of the entity (all from start when limit is 0); the order uses only stored fields. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<String> orders = new ArrayList<>();
        if (orderByExpr != null) {
            List<String> columns = StandInDatabase.columns(entityId);
            for (String part : orderByExpr.split(",")) {
                if (columns.contains(part.trim().split("\\s+")[0].toLowerCase())) {
                    orders.add(part.trim());
                }
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "*", qFilters.toArray(new QFilter[0]),
                String.join(",", orders), limit > 0 ? start + limit : 0);
        rows.subList(0, Math.min(start, rows.size())).clear();
        return rows;
    }
}

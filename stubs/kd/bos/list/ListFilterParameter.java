// Stand-in for the platform's filter parameter of a list (extra filters and order).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters;
    private String orderBy;
    private QFilter filter;

    public ListFilterParameter() {
        this(new ArrayList<>(), null);
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() { return qFilters; }

    public String getOrderBy() { return orderBy; }

    public QFilter getFilter() { return filter; }

    public void setFilter(QFilter filter) { this.filter = filter; }
}

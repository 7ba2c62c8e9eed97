// Stand-in for the platform's filter builder: a saved filter condition turned into a QFilter on the entity's fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, boolean isShowAllField) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void setTimeService(TimeService timeService) {
    }

    public void setUserService(UserService userService) {
    }

    /** Rows on fields the entity does not have are left out; a row's compare type is the operator ("=", "<>", "in", ...). */
    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        if (filterCondition == null) {
            return;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String field = row.getFieldName();
            String base = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            if (!entityType.getProperties().containsKey(base)) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            String cp = row.getCompareType();
            boolean many = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp);
            QFilter f = new QFilter(field, cp, many ? values : (values.isEmpty() ? null : values.get(0)));
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}

// Stand-in for the platform's SQL text builder with bound parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            params.addAll(Arrays.asList(args));
        }
        return this;
    }

    public SqlBuilder appendIn(String field, List<?> values) {
        if (values == null || values.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(field).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(") ");
        params.addAll(values);
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, values == null ? null : Arrays.asList(values));
    }

    public String getSQL() { return sql.toString(); }
    public Object[] getParams() { return params.toArray(); }

    @Override
    public String toString() { return getSQL(); }
}

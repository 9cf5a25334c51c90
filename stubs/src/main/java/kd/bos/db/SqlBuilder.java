// Stand-in for the host platform: SQL text built piece by piece with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        this.params.addAll(Arrays.asList(params));
        return this;
    }

    /**
     * Appends " field in (?,...)" with one parameter per value.
     */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?")))
            .append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}

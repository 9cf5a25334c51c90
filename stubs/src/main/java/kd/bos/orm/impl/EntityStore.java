// Stand-in for the host platform: the tables behind entities, in an in-memory H2 database.
package kd.bos.orm.impl;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Entity x is table t_x keyed by fid; field f is column ff, base-data f is ffid. Entry e is table
 * t_x_e: fentryid (the row's id), fid (the parent's), fseq and its fields. Data calls run on the
 * thread's innermost open transaction, else on one shared autocommit connection.
 */
public class EntityStore {
    private static final String URL = "jdbc:h2:mem:evp;DB_CLOSE_DELAY=-1";
    private static final Map<Class<?>, String> SQL_TYPES = Map.of(String.class, "varchar", Long.class, "bigint",
        Integer.class, "int", BigDecimal.class, "decimal(23,2)", Boolean.class, "boolean", Date.class, "timestamp");
    private static final Connection SHARED = open(true);
    // tables are made here, as H2 commits a connection's open transaction on DDL
    private static final Connection DDL = open(true);
    private static final ThreadLocal<Deque<Connection>> TRANSACTIONS = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Opens a transaction; it is the current one of this thread until end.
     */
    public static Connection begin() {
        Connection c = open(false);
        TRANSACTIONS.get().push(c);
        return c;
    }

    public static void end(Connection c, boolean rollback) {
        TRANSACTIONS.get().remove(c);
        try {
            if (rollback) {
                c.rollback();
            }
            else {
                c.commit();
            }
            c.close();
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the tables of a type and inserts its preset rows, outside any caller's transaction.
     */
    public static void create(MainEntityType type, JSONArray presets) {
        createTable("t_" + type.getName(), type, false);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                createTable(entryTable(type, p), ((DynamicCollectionProperty)p).getItemType(), true);
            }
        }
        for (int i = 0; presets != null && i < presets.size(); i++) {
            DynamicObject obj = new DynamicObject(type);
            presets.getJSONObject(i).forEach(obj::set);
            save(DDL, obj);
        }
    }

    /**
     * The matching rows, of a type that holds the id and the selected fields; orderBy is
     * "field [desc],..." or null.
     */
    public static DynamicObjectCollection select(MainEntityType type, String selectFields, QFilter[] filters,
        String orderBy) {
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String field : selectFields.split(",")) {
            rowType.addProperty(type.getProperty(field.trim()));
        }
        List<Object> params = new ArrayList<>();
        String tail = where(type, filters, params) + orderBy(type, orderBy);
        return rows(current(), "t_" + type.getName(), rowType, false, tail, params);
    }

    /**
     * The first matching row as a whole object with its entries, or null.
     */
    public static DynamicObject load(MainEntityType type, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        DynamicObjectCollection found = rows(current(), "t_" + type.getName(), type, false, where, params);
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject obj = found.get(0);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection entries = obj.getDynamicObjectCollection(p.getName());
                entries.addAll(rows(current(), entryTable(type, p), entries.getDynamicObjectType(), true,
                    " where fid = ? order by fseq", List.of(obj.get("id"))));
            }
        }
        return obj;
    }

    /**
     * Gives the object and its entry rows new ids where they have none, then replaces the rows
     * stored under their ids.
     */
    public static void save(DynamicObject obj) {
        save(current(), obj);
    }

    public static void execute(String sql, List<Object> params) {
        update(current(), sql, params);
    }

    private static void save(Connection c, DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        Object id = newId(obj);
        update(c, "delete from t_" + type.getName() + " where fid = ?", List.of(id));
        insert(c, "t_" + type.getName(), obj);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                String table = entryTable(type, p);
                update(c, "delete from " + table + " where fid = ?", List.of(id));
                int seq = 0;
                for (DynamicObject entry : obj.getDynamicObjectCollection(p.getName())) {
                    newId(entry);
                    insert(c, table, entry, id, ++seq);
                }
            }
        }
    }

    private static Object newId(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        return obj.get("id");
    }

    /**
     * parent is empty for a main row, else the parent's id and the entry row's sequence number.
     */
    private static void insert(Connection c, String table, DynamicObject obj, Object... parent) {
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty p : fields(obj.getDynamicObjectType())) {
            cols.add(col(p, parent.length > 0));
            values.add(obj.get(p.getName()));
        }
        if (parent.length > 0) {
            cols.addAll(List.of("fid", "fseq"));
            values.addAll(Arrays.asList(parent));
        }
        update(c, "insert into " + table + " (" + String.join(", ", cols) + ") values (" + marks(cols.size()) + ")",
            values);
    }

    private static void createTable(String table, DynamicObjectType type, boolean entry) {
        List<String> cols = new ArrayList<>();
        for (DynamicProperty p : fields(type)) {
            cols.add(col(p, entry) + " " + SQL_TYPES.get(p.getPropertyType())
                + ("id".equals(p.getName()) ? " primary key" : ""));
        }
        if (entry) {
            cols.addAll(List.of("fid bigint", "fseq int"));
        }
        update(DDL, "create table " + table + " (" + String.join(", ", cols) + ")", List.of());
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            String col = col(type.getProperty(filter.getProperty()), false);
            if ("in".equals(filter.getCp())) {
                Collection<?> values = filter.getValue() instanceof Collection ? (Collection<?>)filter.getValue()
                    : Arrays.asList((Object[])filter.getValue());
                conditions.add(values.isEmpty() ? "1 = 0" : col + " in (" + marks(values.size()) + ")");
                params.addAll(values);
            }
            else {
                conditions.add(col + " " + filter.getCp() + " ?");
                params.add(filter.getValue());
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private static String orderBy(DynamicObjectType type, String orderBy) {
        if (orderBy == null) {
            return "";
        }
        List<String> keys = new ArrayList<>();
        for (String key : orderBy.split(",")) {
            String[] parts = key.trim().split("\\s+");
            keys.add(col(type.getProperty(parts[0]), false) + (parts.length > 1 ? " " + parts[1] : ""));
        }
        return " order by " + String.join(", ", keys);
    }

    private static DynamicObjectCollection rows(Connection c, String table, DynamicObjectType rowType, boolean entry,
        String tail, List<Object> params) {
        List<DynamicProperty> props = fields(rowType);
        String cols = props.stream().map(p -> col(p, entry)).collect(Collectors.joining(", "));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        try (PreparedStatement ps = prepare(c, "select " + cols + " from " + table + tail, params);
            ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject row = rows.addNew();
                for (int i = 0; i < props.size(); i++) {
                    Object value = rs.getObject(i + 1);
                    row.set(props.get(i).getName(),
                        value instanceof Timestamp ? new Date(((Timestamp)value).getTime()) : value);
                }
            }
            return rows;
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void update(Connection c, String sql, List<?> params) {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            ps.executeUpdate();
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A java.util.Date goes in as a Timestamp; H2 casts the other values to the column types.
     */
    private static PreparedStatement prepare(Connection c, String sql, List<?> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i);
            ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date)value).getTime()) : value);
        }
        return ps;
    }

    private static Connection current() {
        Deque<Connection> transactions = TRANSACTIONS.get();
        return transactions.isEmpty() ? SHARED : transactions.peek();
    }

    private static Connection open(boolean autoCommit) {
        try {
            Connection c = DriverManager.getConnection(URL);
            c.setAutoCommit(autoCommit);
            return c;
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The fields kept in columns: all but the entries.
     */
    private static List<DynamicProperty> fields(DynamicObjectType type) {
        return type.getProperties().stream().filter(p -> !(p instanceof DynamicCollectionProperty))
            .collect(Collectors.toList());
    }

    private static String col(DynamicProperty p, boolean entry) {
        if (entry && "id".equals(p.getName())) {
            return "fentryid";
        }
        return "f" + p.getName() + (p instanceof BasedataProp ? "id" : "");
    }

    private static String entryTable(DynamicObjectType type, DynamicProperty entry) {
        return "t_" + type.getName() + "_" + entry.getName();
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }
}

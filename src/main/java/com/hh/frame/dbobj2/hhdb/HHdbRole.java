package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The roles of a PostgreSQL or HHDB server, split into the tree's four role groups; catalog names
 * take the prefix.
 */
public class HHdbRole {
    private final Connection conn;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbRole(Connection conn, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.prefix = prefix;
    }

    /**
     * Roles as rows keyed nameKey (the role's name), id, is_super, can_login, is_inherit,
     * create_role, create_db, connection_limit, valid_until, member_of, comment; the flags as the
     * text true/false. The server's own roles (named prefix_...) are left out.
     */
    static List<Map<String, String>> select(Connection conn, HHdbPgsqlPrefixEnum prefix, String nameKey, String where,
                                            Object... params) throws SQLException {
        String sql = String.format("SELECT r.rolname AS %2$s, r.oid AS id,\n" +
                " CASE WHEN r.rolsuper THEN 'true' ELSE 'false' END AS is_super,\n" +
                " CASE WHEN r.rolcanlogin THEN 'true' ELSE 'false' END AS can_login,\n" +
                " CASE WHEN r.rolinherit THEN 'true' ELSE 'false' END AS is_inherit,\n" +
                " CASE WHEN r.rolcreaterole THEN 'true' ELSE 'false' END AS create_role,\n" +
                " CASE WHEN r.rolcreatedb THEN 'true' ELSE 'false' END AS create_db,\n" +
                " r.rolconnlimit AS connection_limit, r.rolvaliduntil AS valid_until,\n" +
                " (SELECT string_agg(g.rolname, ',' ORDER BY g.rolname) FROM %1$s_auth_members m\n" +
                "   JOIN %1$s_roles g ON g.oid = m.roleid WHERE m.member = r.oid) AS member_of,\n" +
                " d.description AS comment\n" +
                "FROM %1$s_roles r LEFT JOIN %1$s_shdescription d ON d.objoid = r.oid\n" +
                "WHERE r.rolname NOT LIKE '%1$s\\_%%' AND %3$s ORDER BY r.rolname", prefix, nameKey, where);
        return SqlQueryUtil.selectStrMapList(conn, sql, params);
    }

    /**
     * The roles of a role group, each row keyed name: super roles are the superusers; of the
     * others, authorized roles are those granted to another role, database roles those that can
     * log in (and have not expired), disabled roles those that cannot.
     */
    public List<Map<String, String>> getUserTypeList(TreeMrType group) throws SQLException {
        String granted = String.format("EXISTS (SELECT 1 FROM %s_auth_members m WHERE m.roleid = r.oid)", prefix);
        String canLogin = "r.rolcanlogin AND COALESCE(r.rolvaliduntil >= now(), true)";
        String where;
        switch (group) {
            case SUPER_ROLE_GROUP:
                where = "r.rolsuper";
                break;
            case AUTHORIZER_ROLE_GROUP:
                where = "NOT r.rolsuper AND " + granted;
                break;
            case DATABASE_ROLE_GROUP:
                where = "NOT r.rolsuper AND NOT " + granted + " AND " + canLogin;
                break;
            case DISABLE_ROLE_GROUP:
                where = "NOT r.rolsuper AND NOT " + granted + " AND NOT (" + canLogin + ")";
                break;
            default:
                throw new IllegalArgumentException(String.valueOf(group));
        }
        return select(conn, prefix, "name", where);
    }

    /**
     * One role's (or login user's) row, empty when there is none.
     */
    public Map<String, String> getProp(String name) throws SQLException {
        List<Map<String, String>> rows = select(conn, prefix, "name", "r.rolname = ?", name);
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }
}

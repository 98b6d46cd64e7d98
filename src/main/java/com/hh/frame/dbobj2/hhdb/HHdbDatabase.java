package com.hh.frame.dbobj2.hhdb;

import com.hh.frame.common.base.HHdbPgsqlPrefixEnum;
import com.hh.frame.common.util.db.SqlQueryUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A database of a PostgreSQL or HHDB server: the server's databases, and the schemas and extensions
 * of the database the connection is on; catalog names take the prefix.
 */
public class HHdbDatabase {
    private final Connection conn;
    private final String name;
    private final HHdbPgsqlPrefixEnum prefix;

    public HHdbDatabase(Connection conn, String name, HHdbPgsqlPrefixEnum prefix) {
        this.conn = conn;
        this.name = name;
        this.prefix = prefix;
    }

    private static Map<String, String> first(List<Map<String, String>> rows) {
        return rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0);
    }

    /**
     * Databases keyed database_name, owner, encoding, lc_collate, lc_ctype, tablespace_name,
     * connection_limit, comment; a null name gives all but the templates, as the tree shows them.
     */
    private List<Map<String, String>> selectDatabase(String dbName) throws SQLException {
        String sql = String.format("SELECT d.datname AS database_name, %1$s_get_userbyid(d.datdba) AS owner,\n" +
                " %1$s_encoding_to_char(d.encoding) AS encoding, d.datcollate AS lc_collate, d.datctype AS lc_ctype,\n" +
                " t.spcname AS tablespace_name, d.datconnlimit AS connection_limit, sd.description AS comment\n" +
                "FROM %1$s_database d LEFT JOIN %1$s_tablespace t ON t.oid = d.dattablespace\n" +
                " LEFT JOIN %1$s_shdescription sd ON sd.objoid = d.oid\n" +
                "WHERE d.datname NOT IN ('template0', 'template1') AND d.datname = COALESCE(?, d.datname) ORDER BY d.datname", prefix);
        return SqlQueryUtil.selectStrMapList(conn, sql, dbName);
    }

    public List<Map<String, String>> getAllDatabase() throws SQLException {
        return selectDatabase(null);
    }

    /**
     * The properties of the database named in the constructor.
     */
    public Map<String, String> getProp() throws SQLException {
        return first(selectDatabase(name));
    }

    /**
     * Schemas keyed name, id, owner, comment; the toast and temporary schemas are left out.
     */
    private List<Map<String, String>> selectSchema(String schema) throws SQLException {
        String sql = String.format("SELECT n.nspname AS name, n.oid AS id, %1$s_get_userbyid(n.nspowner) AS owner,\n" +
                " d.description AS comment\n" +
                "FROM %1$s_namespace n LEFT JOIN %1$s_description d ON d.objoid = n.oid AND d.objsubid = 0\n" +
                "WHERE n.nspname NOT LIKE '%1$s\\_toast%%' AND n.nspname NOT LIKE '%1$s\\_temp\\_%%'\n" +
                " AND n.nspname = COALESCE(?, n.nspname) ORDER BY n.nspname", prefix);
        return SqlQueryUtil.selectStrMapList(conn, sql, schema);
    }

    public List<Map<String, String>> getAllSchema() throws SQLException {
        return selectSchema(null);
    }

    public Map<String, String> getSchemaProp(String schema) throws SQLException {
        return first(selectSchema(schema));
    }

    /**
     * The extensions the server offers keyed extension_name, id, is_install (the text true/false),
     * default_version, installed_version, schema_name, comment.
     */
    private List<Map<String, String>> selectExtension(String extension) throws SQLException {
        String sql = String.format("SELECT a.name AS extension_name, e.oid AS id,\n" +
                " CASE WHEN e.oid IS NULL THEN 'false' ELSE 'true' END AS is_install,\n" +
                " a.default_version, e.extversion AS installed_version, n.nspname AS schema_name, a.comment\n" +
                "FROM %1$s_available_extensions a LEFT JOIN %1$s_extension e ON e.extname = a.name\n" +
                " LEFT JOIN %1$s_namespace n ON n.oid = e.extnamespace\n" +
                "WHERE a.name = COALESCE(?, a.name) ORDER BY a.name", prefix);
        return SqlQueryUtil.selectStrMapList(conn, sql, extension);
    }

    public List<Map<String, String>> getAllExtension() throws SQLException {
        return selectExtension(null);
    }

    public Map<String, String> getExtensionProp(String extension) throws SQLException {
        return first(selectExtension(extension));
    }
}

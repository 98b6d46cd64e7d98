/*
 * Runs against a local MySQL-protocol server, rebuilding database attr_my with tables, keys, a
 * check, an index, a trigger, a view, a function and a procedure. The tree manager is walked to
 * reach each object's node, and the attribute manager is checked on it. Group nodes must give rows
 * keyed like their header, and object nodes must give translated attribute/value rows. Each
 * object's DDL must recreate it so exactly that reading the DDL again gives the same text. The
 * test sets the conn and tree fields and the helpers read them, so the helpers only work inside
 * the test.
 */
package com.hh.frame.create_dbobj.attributeMr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.create_dbobj.attributeMr.mr.AbsAttributeMr;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.create_dbobj.treeMr.base.ViewType;
import com.hh.frame.create_dbobj.treeMr.mr.AbsTreeMr;
import org.junit.Test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.hh.frame.create_dbobj.treeMr.base.TreeMrType.*;
import static org.junit.Assert.*;

public class MysqlAttrMrTest {
    /**
     * Points at attr_my, which exists only once the test has created it, so the connection on it
     * is opened after that step.
     */
    JdbcBean jdbc = TestDb.mysql("attr_my");
    Connection conn;
    AbsTreeMr tree;

    /**
     * Descends one level per step, taking the first child whose type or name equals the step; a
     * step matching no child makes get() throw NoSuchElementException.
     */
    TreeMrNode at(TreeMrNode node, Object... steps) {
        for (Object step : steps) {
            node = tree.getChildNode(node, conn).stream().filter(n -> step.equals(n.getType()) || step.equals(n.getName())).findFirst().get();
        }
        return node;
    }

    @Test
    public void attributePanel() throws Exception {
        // A separate connection to database test drops and recreates attr_my, so each run starts
        // from an empty database whatever an earlier run left.
        try (Connection c = TestDb.conn(TestDb.mysql("test"))) {
            SqlExeUtil.batchExecute(c, Arrays.asList("DROP DATABASE IF EXISTS attr_my", "CREATE DATABASE attr_my"));
        }
        conn = TestDb.conn(jdbc);
        try {
            SqlExeUtil.batchExecute(conn, Arrays.asList(
                    "CREATE TABLE t1 (id INT PRIMARY KEY, a VARCHAR(20) COMMENT 'note', b INT, CONSTRAINT uk_a UNIQUE (a(10)), CONSTRAINT ck_b CHECK (b > 0))",
                    "CREATE INDEX idx_b ON t1 (b DESC, id)",
                    "CREATE TABLE t2 (id INT, x INT, CONSTRAINT pk_t2 PRIMARY KEY (id), CONSTRAINT fk_x FOREIGN KEY (x) REFERENCES t1 (id) ON DELETE CASCADE)",
                    "CREATE TRIGGER trg BEFORE INSERT ON t1 FOR EACH ROW SET NEW.b = NEW.b + 1",
                    "CREATE VIEW v1 AS SELECT id, a FROM t1",
                    "CREATE FUNCTION f1(x INT) RETURNS INT DETERMINISTIC RETURN x + 1",
                    "CREATE PROCEDURE p1(IN x INT, OUT y INT) SET y = x"));
            tree = AbsTreeMr.genTreeMr(jdbc).get();
            AbsAttributeMr mr = AbsAttributeMr.genAttrMr(jdbc);
            // The DATA view's root leads to the schema node, while the DBA view holds the user and
            // database groups.
            TreeMrNode root = tree.getRootNode("my", ViewType.DATA), model = at(root, "attr_my"), admin = tree.getRootNode("my", ViewType.DBA);
            TreeMrNode t1 = at(model, TABLE_GROUP, "t1"), t2 = at(model, TABLE_GROUP, "t2");
            // The check key and its group are built by hand rather than reached with at(), and
            // each is given schema attr_my and table t1.
            TreeMrNode ck = new TreeMrNode("ck_b", CHECK_KEY, "c.png"), ckGroup = new TreeMrNode("c", CHECK_KEY_GROUP, "c.png");
            for (TreeMrNode n : new TreeMrNode[]{ck, ckGroup}) {
                n.setSchemaName("attr_my");
                n.setTableName("t1");
            }

            // groups: one row per child, keyed as the header, every label translated
            List<TreeMrNode> groups = new ArrayList<>(Arrays.asList(at(admin, ROOT_USER_GROUP), at(admin, ROOT_DATABASE_GROUP), ckGroup,
                    at(t1, COLUMN_GROUP), at(t1, INDEX_GROUP), at(t1, TRIGGER_GROUP), at(t1, CONSTRAINT_GROUP, UNIQUE_KEY_GROUP),
                    at(t2, CONSTRAINT_GROUP, PRIMARY_KEY_GROUP), at(t2, CONSTRAINT_GROUP, FOREIGN_KEY_GROUP)));
            for (TreeMrType g : new TreeMrType[]{TABLE_GROUP, VIEW_GROUP, FUNCTION_GROUP, PROCEDURE_GROUP}) {
                groups.add(at(model, g));
            }
            for (TreeMrNode g : groups) {
                AttrMrNode node = new AttrMrNode(g);
                Map<String, String> header = mr.getTableHeader(node);
                List<Map<String, String>> rows = mr.getAttribution(node, conn);
                // Every group must give at least one row, and the group's type name is the failure
                // message.
                assertFalse(g.getType().name(), rows.isEmpty());
                for (Map<String, String> row : rows) {
                    // Comparing key lists rather than sets also checks that each row's keys follow
                    // the header's order.
                    assertEquals(g.getType().name(), new ArrayList<>(header.keySet()), new ArrayList<>(row.keySet()));
                }
            }
            // objects: translated attribute/value rows
            assertEquals("t1", value(mr, t1, "表名"));
            assertEquals("note", value(mr, at(t1, COLUMN_GROUP, "a"), "注释"));
            assertEquals("CASCADE", value(mr, at(t2, CONSTRAINT_GROUP, FOREIGN_KEY_GROUP, "fk_x"), "删除规则"));
            assertEquals("attr_my", value(mr, root, "数据库"));
            // Only the first seven characters are compared, so any charset value beginning with
            // utf8mb4 passes, while a value shorter than seven characters throws.
            assertEquals("utf8mb4", value(mr, at(admin, ROOT_DATABASE_GROUP, "attr_my"), "字符集").substring(0, 7));
            // An object node's header is exactly the attribute and value columns, in that order.
            assertEquals(Arrays.asList("attribute", "value"), new ArrayList<>(mr.getTableHeader(new AttrMrNode(t1)).keySet()));

            // DDL: drop the object, run its DDL, the same object is back
            Object[][] ddl = {{at(model, VIEW_GROUP, "v1"), "DROP VIEW v1"}, {at(model, FUNCTION_GROUP, "f1"), "DROP FUNCTION f1"},
                    {at(model, PROCEDURE_GROUP, "p1"), "DROP PROCEDURE p1"}, {at(t1, TRIGGER_GROUP, "trg"), "DROP TRIGGER trg"},
                    {at(t1, INDEX_GROUP, "idx_b"), "DROP INDEX idx_b ON t1"}, {at(t1, CONSTRAINT_GROUP, UNIQUE_KEY_GROUP, "uk_a"), "DROP INDEX uk_a ON t1"},
                    {ck, "ALTER TABLE t1 DROP CONSTRAINT ck_b"}, {at(t2, CONSTRAINT_GROUP, FOREIGN_KEY_GROUP, "fk_x"), "ALTER TABLE t2 DROP FOREIGN KEY fk_x"},
                    {at(t2, CONSTRAINT_GROUP, PRIMARY_KEY_GROUP, "PRIMARY"), "ALTER TABLE t2 DROP PRIMARY KEY"}, {t2, "DROP TABLE t2"}};
            // Entries run in array order, and each one restores what it dropped before the next
            // runs; t2 comes last, after its own keys have been dropped and restored.
            for (Object[] d : ddl) {
                AttrMrNode node = new AttrMrNode((TreeMrNode) d[0]);
                String sql = mr.getCreateSql(node, conn);
                // The neighbouring DDL is t1's for every entry except the table t2, where it is
                // t2's own; it must read back unchanged after the drop and re-create.
                String table = mr.getCreateSql(new AttrMrNode(node.getType() == TABLE ? t2 : t1), conn);
                SqlExeUtil.executeUpdate(conn, (String) d[1]);
                // Once the object is dropped it must give no attribute rows, which shows the drop
                // took effect before the DDL is replayed.
                assertTrue(sql, mr.getAttribution(node, conn).isEmpty());
                SqlExeUtil.executeUpdate(conn, sql);
                // Replaying the read DDL must restore the object so closely that its DDL reads
                // back character for character.
                assertEquals(sql, mr.getCreateSql(node, conn));
                assertEquals(table, mr.getCreateSql(new AttrMrNode(node.getType() == TABLE ? t2 : t1), conn));
            }
            // A column has no DDL of its own, and its DDL comes back as an empty string.
            assertEquals("", mr.getCreateSql(new AttrMrNode(at(t1, COLUMN_GROUP, "a")), conn));
        } finally {
            // Closed in finally so a failed assertion still releases the connection; attr_my stays
            // until the next run drops it.
            ConnUtil.close(conn);
        }
    }

    /**
     * Returns the value of the first attribute row whose label equals the given translated label;
     * a label missing from the rows throws NoSuchElementException.
     */
    String value(AbsAttributeMr mr, TreeMrNode n, String label) throws Exception {
        return mr.getAttribution(new AttrMrNode(n), conn).stream().filter(r -> label.equals(r.get("attribute"))).findFirst().get().get("value");
    }
}

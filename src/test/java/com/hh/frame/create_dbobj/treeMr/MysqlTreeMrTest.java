/*
 * Tests the tree manager built for a fresh MySQL database, tree_my. setUp recreates that database
 * and fills it with two of each kind of object, then builds the shared mr and conn. The tests walk
 * the DATA and DBA roots under the key "my", page each group one row at a time, and check the
 * right-click menus. Page size is restored in finally because mr is shared.
 */
package com.hh.frame.create_dbobj.treeMr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.create_dbobj.page_query.MysqlPageQuery;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.create_dbobj.treeMr.base.ViewType;
import com.hh.frame.create_dbobj.treeMr.mr.AbsTreeMr;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class MysqlTreeMrTest extends TreeWalk {
    static JdbcBean jdbc = TestDb.mysql("tree_my");

    @BeforeClass
    public static void setUp() throws Exception {
        // tree_my cannot be dropped over its own connection, so the drop and create go through the
        // "test" database.
        try (Connection c = TestDb.conn(TestDb.mysql("test"))) {
            SqlExeUtil.batchExecute(c, Arrays.asList("DROP DATABASE IF EXISTS tree_my", "CREATE DATABASE tree_my"));
        }
        conn = TestDb.conn(jdbc);
        // t1 is created before t2 because t2's foreign keys reference it.
        SqlExeUtil.batchExecute(conn, Arrays.asList(
                "CREATE TABLE t1 (id INT PRIMARY KEY, a INT)",
                "CREATE TABLE t2 (id INT PRIMARY KEY, a INT, b INT, CONSTRAINT uk_a UNIQUE (a), CONSTRAINT uk_b UNIQUE (b),"
                        + " CONSTRAINT fk_1 FOREIGN KEY (a) REFERENCES t1 (id), CONSTRAINT fk_2 FOREIGN KEY (b) REFERENCES t1 (id))",
                "CREATE INDEX idx_ab ON t2 (a, b)",
                "CREATE TRIGGER tr_1 BEFORE INSERT ON t2 FOR EACH ROW SET NEW.a = NEW.a",
                "CREATE TRIGGER tr_2 BEFORE UPDATE ON t2 FOR EACH ROW SET NEW.a = NEW.a",
                "CREATE VIEW v1 AS SELECT id FROM t1", "CREATE VIEW v2 AS SELECT id FROM t2",
                "CREATE FUNCTION f1(x INT) RETURNS INT RETURN x", "CREATE FUNCTION f2() RETURNS INT RETURN 2",
                "CREATE PROCEDURE p1() SELECT 1", "CREATE PROCEDURE p2(IN x INT) SELECT x"));
        mr = AbsTreeMr.genTreeMr(jdbc).get();
    }

    @Test
    public void walk() {
        // Under MySQL the database sits directly below the data root, with no schema group step in
        // between.
        TreeMrNode model = at(mr.getRootNode("my", ViewType.DATA), "tree_my");
        assertEquals(Arrays.asList("t1", "t2"), names(at(model, TreeMrType.TABLE_GROUP)));
        assertEquals(Arrays.asList("v1", "v2"), names(at(model, TreeMrType.VIEW_GROUP)));
        assertEquals(Arrays.asList("f1", "f2"), names(at(model, TreeMrType.FUNCTION_GROUP)));
        assertEquals(Arrays.asList("p1", "p2"), names(at(model, TreeMrType.PROCEDURE_GROUP)));
        TreeMrNode t2 = at(model, TreeMrType.TABLE_GROUP, "t2");
        assertEquals(Arrays.asList("id", "a", "b"), names(at(t2, TreeMrType.COLUMN_GROUP)));
        // MySQL always names a primary key "PRIMARY".
        assertEquals(Arrays.asList("PRIMARY"), names(at(t2, TreeMrType.CONSTRAINT_GROUP, TreeMrType.PRIMARY_KEY_GROUP)));
        assertEquals(Arrays.asList("uk_a", "uk_b"), names(at(t2, TreeMrType.CONSTRAINT_GROUP, TreeMrType.UNIQUE_KEY_GROUP)));
        assertEquals(Arrays.asList("fk_1", "fk_2"), names(at(t2, TreeMrType.CONSTRAINT_GROUP, TreeMrType.FOREIGN_KEY_GROUP)));
        // No separate fk_1 or fk_2 index appears, because MySQL reuses an existing index that
        // starts with the key's column. The list is ordered by name.
        assertEquals(Arrays.asList("idx_ab", "PRIMARY", "uk_a", "uk_b"), names(at(t2, TreeMrType.INDEX_GROUP)));
        assertEquals(Arrays.asList("tr_1", "tr_2"), names(at(t2, TreeMrType.TRIGGER_GROUP)));

        TreeMrNode admin = mr.getRootNode("my", ViewType.DBA);
        // Users are named as user@host.
        assertTrue(names(at(admin, TreeMrType.ROOT_USER_GROUP)).contains("root@localhost"));
        assertTrue(names(at(admin, TreeMrType.ROOT_DATABASE_GROUP)).containsAll(Arrays.asList("test", "tree_my")));
    }

    @Test
    public void pagingGivesMoreThenNextPage() {
        TreeMrNode model = at(mr.getRootNode("my", ViewType.DATA), "tree_my");
        // With a page size of 1, each two-member group lists its first member plus a More node.
        mr.setPageSize(1);
        try {
            for (TreeMrType group : new TreeMrType[]{TreeMrType.TABLE_GROUP, TreeMrType.VIEW_GROUP, TreeMrType.FUNCTION_GROUP, TreeMrType.PROCEDURE_GROUP}) {
                TreeMrNode node = at(model, group);
                List<TreeMrNode> page = kids(node);
                assertEquals(2, page.size());
                assertEquals(TreeMrType.MORE, page.get(1).getType());
                node.setChildSize(1);
                String second = kids(node).get(0).getName();
                // Members come in pairs such as t1 and t2, so a char plus "2" gives the second
                // name: 't' + "2" is "t2".
                assertEquals(page.get(0).getName().charAt(0) + "2", second);
                // the More node itself gives the same next page of its group
                TreeMrNode more = page.get(1);
                more.setChildSize(1);
                List<TreeMrNode> next = new ArrayList<>();
                // A separate MysqlPageQuery with the same jdbc and page size 1 is handed the More
                // node directly. It fills next, which should hold the same page the group gave.
                MysqlPageQuery query = new MysqlPageQuery(jdbc);
                query.setPageSize(1);
                query.getTreeNodes(conn, more, next);
                assertEquals(second, next.get(0).getName());
            }
        } finally {
            // 100 is restored so the walk test still sees whole groups from the shared mr.
            mr.setPageSize(100);
        }
    }

    @Test
    public void schemasAndMenus() {
        // For MySQL each getSchemas row carries both schema_name and database_name, and here both
        // equal the database name.
        assertTrue(mr.getSchemas(conn).stream().anyMatch(r -> "tree_my".equals(r.get("schema_name")) && "tree_my".equals(r.get("database_name"))));
        // This compares the menu's values in the map's iteration order, SEP entry included.
        assertEquals(Arrays.asList(EventType.OPEN, EventType.RENAME, EventType.GEN_DATA, EventType.DELETE, EventType.SEP, EventType.ATTRIBUTE),
                menu(TreeMrType.TABLE, false));
        assertFalse(menu(TreeMrType.ROOT_DATA_MODEL, false).contains(EventType.ATTRIBUTE));
        assertEquals(Arrays.asList(EventType.ATTRIBUTE), menu(TreeMrType.ROOT, false));
        // For a selection of several views, only DELETE is offered.
        assertEquals(Arrays.asList(EventType.DELETE), menu(TreeMrType.VIEW, true));
        assertEquals(Arrays.asList(), menu(TreeMrType.COLUMN, true));
    }

    /**
     * Picks getMultiRightMenu or getRightMenu by multi and returns the map's values as a list in
     * iteration order, so callers can compare them to an expected list.
     */
    static List<EventType> menu(TreeMrType type, boolean multi) {
        TreeMrNode node = new TreeMrNode("x", type, "x.png");
        return Arrays.asList((multi ? mr.getMultiRightMenu(node) : mr.getRightMenu(node)).values().toArray(new EventType[0]));
    }
}

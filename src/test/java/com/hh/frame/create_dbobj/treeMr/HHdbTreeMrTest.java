/*
 * Tests the tree manager built for the PostgreSQL "test" database. setUp rebuilds schema tree_pg
 * and four roles, then creates the shared static mr and conn that TreeWalk's kids, names and at
 * use. The tests walk the DATA and DBA roots under the key "pg" and compare child names and types.
 * mr is shared across all tests, so the paging test must set its page size back in finally.
 */
package com.hh.frame.create_dbobj.treeMr;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.common.util.db.SqlExeUtil;
import com.hh.frame.create_dbobj.TestDb;
import com.hh.frame.create_dbobj.treeMr.base.EventType;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.create_dbobj.treeMr.base.ViewType;
import com.hh.frame.create_dbobj.treeMr.mr.AbsTreeMr;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

public class HHdbTreeMrTest extends TreeWalk {
    static final JdbcBean jdbc = TestDb.pgsql("test");
    static final String db = "test";

    @BeforeClass
    public static void setUp() throws Exception {
        conn = TestDb.conn(jdbc);
        // The drops come first so setUp can run again on a database that still holds the last
        // run's objects. Order matters here: tree_pg_grp must exist before tree_pg_login joins it,
        // t_c before t_a references it, and f_trg before tg_a executes it.
        SqlExeUtil.batchExecute(conn, Arrays.asList("DROP SCHEMA IF EXISTS tree_pg CASCADE",
                "DROP ROLE IF EXISTS tree_pg_login", "DROP ROLE IF EXISTS tree_pg_grp", "DROP ROLE IF EXISTS tree_pg_su",
                "DROP ROLE IF EXISTS tree_pg_off", "CREATE ROLE tree_pg_su SUPERUSER", "CREATE ROLE tree_pg_grp",
                "CREATE ROLE tree_pg_login LOGIN IN ROLE tree_pg_grp", "CREATE ROLE tree_pg_off",
                "CREATE SCHEMA tree_pg", "CREATE TABLE tree_pg.t_c (id int PRIMARY KEY)", "CREATE TABLE tree_pg.t_b (id int)",
                "CREATE TABLE tree_pg.t_a (id serial PRIMARY KEY, code text UNIQUE, qty int CHECK (qty > 0),"
                        + " cid int REFERENCES tree_pg.t_c (id))",
                "CREATE INDEX t_a_qty ON tree_pg.t_a (qty)",
                "CREATE RULE r_a AS ON DELETE TO tree_pg.t_a DO INSTEAD NOTHING",
                "CREATE FUNCTION tree_pg.f_trg() RETURNS trigger LANGUAGE plpgsql AS 'BEGIN RETURN NEW; END'",
                "CREATE TRIGGER tg_a BEFORE INSERT ON tree_pg.t_a FOR EACH ROW EXECUTE FUNCTION tree_pg.f_trg()",
                "CREATE FUNCTION tree_pg.f_add(a int, b int) RETURNS int LANGUAGE sql AS 'SELECT a + b'",
                "CREATE PROCEDURE tree_pg.p_one() LANGUAGE sql AS 'SELECT 1'",
                "CREATE AGGREGATE tree_pg.agg_sum(int) (SFUNC = int4pl, STYPE = int)",
                "CREATE VIEW tree_pg.v_a AS SELECT id FROM tree_pg.t_a",
                "CREATE MATERIALIZED VIEW tree_pg.mv_a AS SELECT id FROM tree_pg.t_a",
                "CREATE SEQUENCE tree_pg.s_a", "CREATE TYPE tree_pg.ty_mood AS ENUM ('a', 'b')"));
        // This runs after every object exists, and get() unwraps what genTreeMr returns.
        mr = AbsTreeMr.genTreeMr(jdbc).get();
    }

    @AfterClass
    public static void tearDown() {
        ConnUtil.close(conn);
    }

    @Test
    public void walkDataView() {
        // The path is data root, then database "test", then the schema group, then schema
        // "tree_pg". Each step matches a child by its type or by its name.
        TreeMrNode schema = at(mr.getRootNode("pg", ViewType.DATA), db, TreeMrType.DATA_MODEL_SCHEMA_GROUP, "tree_pg");
        TreeMrNode ext = at(mr.getRootNode("pg", ViewType.DATA), db, TreeMrType.DATA_MODEL_EXTENSION_GROUP);
        assertEquals(TreeMrType.EXTENSION, at(ext, "plpgsql").getType());
        // setUp never creates cube, so this passes only if the test database already has that
        // extension.
        assertEquals(TreeMrType.EXTENSION, at(ext, "cube").getType());
        assertEquals(Arrays.asList("t_a", "t_b", "t_c"), names(at(schema, TreeMrType.TABLE_GROUP)));
        assertEquals(Arrays.asList("v_a"), names(at(schema, TreeMrType.VIEW_GROUP)));
        assertEquals(Arrays.asList("mv_a"), names(at(schema, TreeMrType.M_VIEW_GROUP)));
        // Each child's type follows its routine kind: an aggregate, a function returning trigger,
        // a plain function and a procedure.
        assertEquals("[agg_sum:AGGREGATE_FUNCTION, f_add:FUNCTION, f_trg:TRIGGER_FUNCTION, p_one:PROCEDURE]",
                kids(at(schema, TreeMrType.FUNCTION_GROUP)).stream().map(n -> n.getName() + ":" + n.getType()).collect(Collectors.toList()).toString());
        // The serial column t_a.id brings its own sequence t_a_id_seq, so two sequences are
        // listed.
        assertEquals(Arrays.asList("s_a", "t_a_id_seq"), names(at(schema, TreeMrType.SEQUENCE_GROUP)));
        assertEquals(Arrays.asList("ty_mood"), names(at(schema, TreeMrType.TYPE_GROUP)));
        TreeMrNode table = at(schema, TreeMrType.TABLE_GROUP, "t_a");
        assertEquals(Arrays.asList("id", "code", "qty", "cid"), names(at(table, TreeMrType.COLUMN_GROUP)));
        // Each child of the constraint group is itself a group. Here each holds exactly one
        // constraint, in the order check, primary key, unique, foreign key.
        assertEquals("[[t_a_qty_check], [t_a_pkey], [t_a_code_key], [t_a_cid_fkey]]", kids(at(table, TreeMrType.CONSTRAINT_GROUP))
                .stream().map(g -> names(g).toString()).collect(Collectors.toList()).toString());
        // The index list includes the indexes that back the primary key and the unique constraint,
        // under PostgreSQL's default names.
        assertEquals(Arrays.asList("t_a_code_key", "t_a_pkey", "t_a_qty"), names(at(table, TreeMrType.INDEX_GROUP)));
        assertEquals(Arrays.asList("r_a"), names(at(table, TreeMrType.RULE_GROUP)));
        assertEquals(Arrays.asList("tg_a"), names(at(table, TreeMrType.TRIGGER_GROUP)));
    }

    @Test
    public void walkDbaView() {
        TreeMrNode root = mr.getRootNode("pg", ViewType.DBA);
        List<String> dbs = names(at(root, TreeMrType.ROOT_DATABASE_GROUP));
        assertTrue(dbs.contains(db) && dbs.contains("postgres"));
        // The two template databases are expected to be left out of the list.
        assertFalse(dbs.contains("template0") || dbs.contains("template1"));
        assertEquals(Arrays.asList("pg_default", "pg_global"), names(at(root, TreeMrType.ROOT_TABLE_SPACE_GROUP)));
        List<String> users = names(at(root, TreeMrType.ROOT_USER_GROUP));
        // tree_pg_grp has no LOGIN, so it must not appear among users. "root" is not created by
        // setUp.
        assertTrue(users.contains("tree_pg_login") && users.contains("root") && !users.contains("tree_pg_grp"));
    }

    @Test
    public void roleGroupsGiveTheirRoleTypes() {
        TreeMrNode roles = at(mr.getRootNode("pg", ViewType.DBA), TreeMrType.ROOT_ROLE_GROUP);
        String[][] expect = {{"SUPER_ROLE", "tree_pg_su"}, {"DATABASE_ROLE", "tree_pg_login"},
                {"AUTHORIZER_ROLE", "tree_pg_grp"}, {"DISABLE_ROLE", "tree_pg_off"}};
        List<TreeMrNode> groups = kids(roles);
        // Groups are compared by position with expect, so the order of the four groups matters.
        assertEquals(4, groups.size());
        for (int i = 0; i < 4; i++) {
            List<TreeMrNode> members = kids(groups.get(i));
            String[] want = expect[i];
            // allMatch is true on an empty group, so the anyMatch on the next line is what makes
            // sure the named role is really there.
            assertTrue(members.stream().allMatch(n -> n.getType().name().equals(want[0])));
            assertTrue(members.stream().anyMatch(n -> n.getName().equals(want[1])));
        }
    }

    @Test
    public void pagingGivesMoreThenTheNextPage() {
        TreeMrNode group = at(mr.getRootNode("pg", ViewType.DATA), db, TreeMrType.DATA_MODEL_SCHEMA_GROUP, "tree_pg",
                TreeMrType.TABLE_GROUP);
        // With three tables and a page size of 2, the first listing is [t_a, t_b, More].
        mr.setPageSize(2);
        try {
            List<TreeMrNode> first = kids(group);
            assertEquals("[t_a, t_b, More]", first.stream().map(TreeMrNode::getName).collect(Collectors.toList()).toString());
            assertEquals(TreeMrType.MORE, first.get(2).getType());
            // After setChildSize(2), the same group lists only the remaining table t_c, and no
            // More node follows it.
            group.setChildSize(2);
            assertEquals(Arrays.asList("t_c"), names(group));
        } finally {
            // 100 is restored because the other tests expect full, unpaged lists from the shared
            // mr.
            mr.setPageSize(100);
        }
    }

    @Test
    public void schemasAndTableMenu() {
        // getSchemas returns rows as maps, keyed here by schema_name.
        assertTrue(mr.getSchemas(conn).stream().anyMatch(m -> "tree_pg".equals(m.get("schema_name"))));
        // PostgreSQL 15 is above 9: the table menu offers ADD_TO_PARTITION
        assertTrue(mr.getRightMenu(new TreeMrNode("t_a", TreeMrType.TABLE, "")).containsValue(EventType.ADD_TO_PARTITION));
    }
}

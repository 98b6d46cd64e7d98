package com.hh.frame.create_dbobj.treeMr;

import com.hh.frame.create_dbobj.treeMr.base.TreeMrType;
import com.hh.frame.dbobj2.ora.OraSessionEnum;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * OracleTreeMr makes a package's reference nodes with TreeMrType.valueOf(kind.getDbType()): a kind
 * whose name is no TreeMrType constant would lose the whole reference list.
 */
public class OraRefKindTest {

    @Test
    public void everyReferenceKindIsATreeType() {
        for (OraSessionEnum kind : OraSessionEnum.values()) {
            TreeMrType.valueOf(kind.getDbType());
            assertEquals(kind, OraSessionEnum.fromObjectType(kind.getObjectType()));
        }
        // kinds the tree has no node for are skipped, not mapped
        assertNull(OraSessionEnum.fromObjectType("JAVA CLASS"));
    }
}

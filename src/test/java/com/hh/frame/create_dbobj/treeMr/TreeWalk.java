package com.hh.frame.create_dbobj.treeMr;

import com.hh.frame.create_dbobj.treeMr.base.TreeMrNode;
import com.hh.frame.create_dbobj.treeMr.mr.AbsTreeMr;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

/** The walk of the tree managers' tests: a node's children, their names, and the node down a path. */
abstract class TreeWalk {
    static AbsTreeMr mr;
    static Connection conn;

    static List<TreeMrNode> kids(TreeMrNode node) {
        return mr.getChildNode(node, conn);
    }

    static List<String> names(TreeMrNode node) {
        return kids(node).stream().map(TreeMrNode::getName).collect(Collectors.toList());
    }

    /** the path's node: each step a child's type or name */
    static TreeMrNode at(TreeMrNode node, Object... steps) {
        for (Object step : steps) {
            node = kids(node).stream().filter(n -> step.equals(n.getType()) || step.equals(n.getName())).findFirst().get();
        }
        return node;
    }
}

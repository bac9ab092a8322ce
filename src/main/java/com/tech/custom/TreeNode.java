/*
 * Adds the links and display state the tree adapter needs to a TreeBean: a parent reference, a
 * child list, a depth and an open flag. The adapter fills parent and children while joining
 * entries and sets level and flag while laying nodes out; a node is a leaf exactly when its child
 * list is empty.
 */
package com.tech.custom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A node of the tree built from TreeBean entries.
 */
public class TreeNode extends TreeBean {
    /**
     * Null for a root.
     */
    private TreeNode m_parent;
    /**
     * Starts empty and is filled through getChildren, which returns this live list rather than a
     * copy.
     */
    private List<TreeNode> m_listChildren = new ArrayList<TreeNode>();
    private int m_s32Level;
    private boolean m_bIsExpanded;

    public TreeNode(int id, int parentId, String name, HashMap<String, Object> hmData) {
        super(id, parentId, name, hmData);
    }

    public TreeNode getParent() {
        return m_parent;
    }

    public void setParent(TreeNode parent) {
        m_parent = parent;
    }

    public List<TreeNode> getChildren() {
        return m_listChildren;
    }

    public boolean isLeaf() {
        return m_listChildren.isEmpty();
    }

    // Depth in the tree, 0 for a root
    public int getLevel() {
        return m_s32Level;
    }

    public void setLevel(int s32Level) {
        m_s32Level = s32Level;
    }

    public boolean isExpanded() {
        return m_bIsExpanded;
    }

    public void setExpanded(boolean bIsExpanded) {
        m_bIsExpanded = bIsExpanded;
    }
}

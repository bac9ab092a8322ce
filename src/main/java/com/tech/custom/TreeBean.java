/*
 * Holds one input entry for the tree adapter, which joins entries by matching a parent id to
 * another entry's id. Fields are set once; the data map is kept as given, so later edits to it
 * show through getHmData.
 */
package com.tech.custom;

import java.util.HashMap;

/**
 * One entry of a tree list: its own id, the id of its parent and a name. Id -1 marks a leaf.
 */
public class TreeBean {
    private int m_s32Id;
    private int m_s32ParentId;
    private String m_strName;
    private HashMap<String, Object> m_hmData;

    public TreeBean(int id, int parentId, String name, HashMap<String, Object> hmData) {
        m_s32Id = id;
        m_s32ParentId = parentId;
        m_strName = name;
        m_hmData = hmData;
    }

    public int getId() {
        return m_s32Id;
    }

    public int getParentId() {
        return m_s32ParentId;
    }

    public String getName() {
        return m_strName;
    }

    public HashMap<String, Object> getHmData() {
        return m_hmData;
    }
}

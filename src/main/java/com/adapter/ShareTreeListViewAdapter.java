/*
 * Extends TreeListViewAdapter and forwards each long press it reports through onNodeLongClick to
 * one listener set from outside, passing the node and its position through unchanged.
 */
package com.adapter;

import android.content.Context;
import android.widget.ListView;

import com.tech.custom.TreeBean;
import com.tech.custom.TreeListViewAdapter;
import com.tech.custom.TreeNode;

import java.util.List;

/**
 * Tree of the devices shared out: a long press goes to its own share listener.
 */
public class ShareTreeListViewAdapter<T extends TreeBean> extends TreeListViewAdapter<T> {
    /**
     * Holds at most one listener: a later set replaces it, and null turns long presses into
     * no-ops.
     */
    private OnShareTreeNodeLongClickListener m_onShareTreeNodeLongClickListener;

    public interface OnShareTreeNodeLongClickListener {
        void onLongClick(TreeNode treeNode, int s32Position);
    }

    /**
     * All arguments go to TreeListViewAdapter unchanged; the only state this class adds is the
     * listener.
     */
    public ShareTreeListViewAdapter(ListView listView, Context context, List<T> listDatas, int s32DefaultExpandLevel) {
        super(listView, context, listDatas, s32DefaultExpandLevel);
    }

    public void setOnShareTreeNodeLongClickListener(OnShareTreeNodeLongClickListener listener) {
        m_onShareTreeNodeLongClickListener = listener;
    }

    @Override
    protected void onNodeLongClick(TreeNode treeNode, int s32Position) {
        if (m_onShareTreeNodeLongClickListener != null) {
            m_onShareTreeNodeLongClickListener.onLongClick(treeNode, s32Position);
        }
    }
}

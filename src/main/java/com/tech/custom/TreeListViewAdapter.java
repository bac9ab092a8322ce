/*
 * Turns a flat list of entries into a tree once, in the constructor, and hands only the currently
 * visible part of it to a ListView. buildSortedNodes links each entry to its parent and lays all
 * nodes out depth first, setting each node's level and its starting open state; filterVisibleNodes
 * then keeps the nodes whose whole ancestor chain is open. A tap flips a branch's flag and
 * recomputes the visible list from the full list, so order and levels never change after
 * construction. getView indents rows by level and fills the device columns from each node's data
 * map.
 */
package com.tech.custom;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solverex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows a tree of TreeBean entries in a ListView. Entries join by parent id, id -1 is always a
 * leaf, and entries whose parent is absent are roots. Only nodes whose ancestors are all expanded
 * are rows of the list.
 */
public class TreeListViewAdapter<T extends TreeBean> extends BaseAdapter {
    protected Context m_context;
    private LayoutInflater m_inflater;
    /**
     * All nodes in depth-first order, built once and never reordered; every visibility pass starts
     * from this list.
     */
    private List<TreeNode> m_listAllNodes;
    /**
     * Rows of the list; the positions given to getView and to the click handlers index into this
     * list.
     */
    private List<TreeNode> m_listVisibleNodes;
    private OnTreeNodeClickListener m_onTreeNodeClickListener;
    private OnTreeNodeLongClickListener m_onTreeNodeLongClickListener;

    public interface OnTreeNodeClickListener {
        void onClick(TreeNode treeNode, int s32Position);
    }

    public interface OnTreeNodeLongClickListener {
        void onLongClick(TreeNode treeNode, int s32Position);
    }

    /**
     * s32DefaultExpandLevel sets how many levels start open: 0 shows only roots, 1 also shows
     * their children. The constructor replaces any click handlers already on the ListView, but it
     * does not set itself as the adapter, so the caller still has to.
     */
    public TreeListViewAdapter(ListView listView, Context context, List<T> listDatas, int s32DefaultExpandLevel) {
        m_context = context;
        m_inflater = LayoutInflater.from(context);
        m_listAllNodes = buildSortedNodes(listDatas, s32DefaultExpandLevel);
        m_listVisibleNodes = filterVisibleNodes(m_listAllNodes);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The node is taken before a branch changes the visible rows
                TreeNode treeNode = m_listVisibleNodes.get(position);
                expandOrCollapse(position);
                if (m_onTreeNodeClickListener != null) {
                    m_onTreeNodeClickListener.onClick(treeNode, position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onNodeLongClick(m_listVisibleNodes.get(position), position);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        m_onTreeNodeClickListener = listener;
    }

    public void setOnTreeNodeLongClickListener(OnTreeNodeLongClickListener listener) {
        m_onTreeNodeLongClickListener = listener;
    }

    // A long press goes to the long click listener
    protected void onNodeLongClick(TreeNode treeNode, int s32Position) {
        if (m_onTreeNodeLongClickListener != null) {
            m_onTreeNodeLongClickListener.onLongClick(treeNode, s32Position);
        }
    }

    // A branch opens or closes; a leaf stays as it is
    public void expandOrCollapse(int s32Position) {
        // The position indexes the visible list and must be below getCount(); after a toggle both
        // the rows and their count change, and notifyDataSetChanged makes the ListView fetch them
        // again.
        TreeNode treeNode = m_listVisibleNodes.get(s32Position);
        if (!treeNode.isLeaf()) {
            // Closing a node hides all its descendants whatever their own flags; those flags are
            // kept, so reopening the node restores the subtree as it was.
            treeNode.setExpanded(!treeNode.isExpanded());
            m_listVisibleNodes = filterVisibleNodes(m_listAllNodes);
            notifyDataSetChanged();
        }
    }

    // Redraws the rows, e.g. after a device's state changed in its data map
    public void myNotifyDataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_listVisibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return m_listVisibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever a branch above opens or closes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field below is set again on each call; otherwise a reused
        // view would keep data from its previous node.
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.item_tree_node, parent, false);
        }
        TreeNode treeNode = m_listVisibleNodes.get(position);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_node_name);
        TextView tvDevState = (TextView) convertView.findViewById(R.id.tv_node_dev_state);
        TextView tvAlarmStatus = (TextView) convertView.findViewById(R.id.tv_node_alarm_status);
        // 20 dp per step, and one step more than the level. For example, on a screen with density
        // 2 a level-1 node gets 20 × 2 × 2 = 80 px of left padding.
        int s32Indent = (int) (20 * m_context.getResources().getDisplayMetrics().density);
        convertView.setPadding(s32Indent * (treeNode.getLevel() + 1), convertView.getPaddingTop(),
                convertView.getPaddingRight(), convertView.getPaddingBottom());
        HashMap<String, Object> hmData = treeNode.getHmData();
        String strName = treeNode.getName();
        // Cleared first because a recycled row may still show an earlier device's state.
        tvDevState.setText("");
        tvAlarmStatus.setText("");
        // A device row: its alias where it has one, its online state and its alarm state
        if (hmData != null && hmData.get("DevId") != null) {
            String strAlias = getBareValue(hmData.get("Alias"));
            if (!TextUtils.isEmpty(strAlias)) {
                strName = strAlias;
            }
            String strDevState = getBareValue(hmData.get("DevState"));
            if (!TextUtils.isEmpty(strDevState)) {
                // Any non-empty state other than "0" shows as online.
                tvDevState.setText("0".equals(strDevState) ? R.string.all_dev_offline : R.string.all_dev_online);
            }
            String strAlarmStatus = getBareValue(hmData.get("AlarmStatus"));
            // Values are compared without their type prefix; any other value, or none, leaves the
            // column empty.
            if ("1".equals(strAlarmStatus)) {
                tvAlarmStatus.setText(R.string.all_system_disarm);
            } else if ("2".equals(strAlarmStatus)) {
                tvAlarmStatus.setText(R.string.all_system_stay);
            } else if ("3".equals(strAlarmStatus)) {
                tvAlarmStatus.setText(R.string.all_system_arm);
            }
        }
        tvName.setText(strName);
        return convertView;
    }

    // Value of a map entry without its type prefix ("S32|1" gives "1"), "" when absent
    private static String getBareValue(Object value) {
        if (value == null) {
            return "";
        }
        // Only the first '|' splits the value, and a value without one is returned whole.
        String strValue = value.toString();
        int s32Index = strValue.indexOf('|');
        return s32Index >= 0 ? strValue.substring(s32Index + 1) : strValue;
    }

    /**
     * Joins the entries into nodes and lists them depth first: each root in list order, followed
     * by its children. Nodes deeper than the expand level start closed.
     */
    private static <T extends TreeBean> List<TreeNode> buildSortedNodes(List<T> listDatas, int s32DefaultExpandLevel) {
        List<TreeNode> listNodes = new ArrayList<TreeNode>();
        // Id -1 is never a parent; with repeated ids the first entry is the parent
        HashMap<Integer, TreeNode> hmParents = new LinkedHashMap<Integer, TreeNode>();
        // A first pass creates every node, so a child can find its parent even when the parent is
        // listed after it.
        for (T bean : listDatas) {
            TreeNode treeNode = new TreeNode(bean.getId(), bean.getParentId(), bean.getName(), bean.getHmData());
            listNodes.add(treeNode);
            if (treeNode.getId() != -1 && !hmParents.containsKey(treeNode.getId())) {
                hmParents.put(treeNode.getId(), treeNode);
            }
        }
        List<TreeNode> listRoots = new ArrayList<TreeNode>();
        for (TreeNode treeNode : listNodes) {
            // An entry whose parent id matches no node becomes a root, and so does a node named as
            // its own parent. With duplicate ids, a later duplicate that names its own id hangs
            // under the first one.
            TreeNode parent = hmParents.get(treeNode.getParentId());
            if (parent == null || parent == treeNode) {
                listRoots.add(treeNode);
            } else {
                treeNode.setParent(parent);
                parent.getChildren().add(treeNode);
            }
        }
        List<TreeNode> listSorted = new ArrayList<TreeNode>();
        // Roots keep their input order, and children keep the order in which they were met in the
        // list.
        for (TreeNode root : listRoots) {
            addNode(listSorted, root, 0, s32DefaultExpandLevel);
        }
        return listSorted;
    }

    /**
     * Preorder recursion: each node comes before its children, so every subtree is one contiguous
     * block. For example, roots R1 and R2 with R1→A→B give R1, A, B, R2; with expand level 1, R1
     * is open (0 < 1) and A is closed (1 < 1 is false), so B starts hidden.
     */
    private static void addNode(List<TreeNode> listSorted, TreeNode treeNode, int s32Level, int s32DefaultExpandLevel) {
        treeNode.setLevel(s32Level);
        treeNode.setExpanded(s32Level < s32DefaultExpandLevel);
        listSorted.add(treeNode);
        for (TreeNode child : treeNode.getChildren()) {
            addNode(listSorted, child, s32Level + 1, s32DefaultExpandLevel);
        }
    }

    private static List<TreeNode> filterVisibleNodes(List<TreeNode> listNodes) {
        List<TreeNode> listVisible = new ArrayList<TreeNode>();
        for (TreeNode treeNode : listNodes) {
            boolean bIsVisible = true;
            // Walks up to the root, and the first closed ancestor hides the node; a root has no
            // parent, so it is always visible.
            for (TreeNode parent = treeNode.getParent(); parent != null; parent = parent.getParent()) {
                if (!parent.isExpanded()) {
                    bIsVisible = false;
                    break;
                }
            }
            if (bIsVisible) {
                listVisible.add(treeNode);
            }
        }
        return listVisible;
    }
}

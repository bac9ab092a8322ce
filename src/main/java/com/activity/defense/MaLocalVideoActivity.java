/*
 * Lists the recorded files in the local video directory, plays a tapped one in an embedded
 * RealView, and deletes files either one at a time through a confirm dialog on long press or
 * several at once in a selection mode. onCreate only requests storage permissions; init, run on
 * success, builds the player, reads the directory and wires the list and buttons. m_filePathes and
 * m_fileNames are parallel lists filled in the same pass, so one position indexes both, and the
 * adapter, tap handlers and delete paths all rely on that. Selected positions are kept in
 * m_listSelectedPicsIndex while m_bIsSelectState is on.
 */
package com.activity.defense;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solverex.R;
import com.tech.struct.StructNetInfo;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.util.FileUtil;
import com.util.PermissionHelper;
import com.util.PermissionInterface;
import com.view.RealView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaLocalVideoActivity extends MaBaseActivity implements View.OnClickListener, PermissionInterface {
    private PermissionHelper m_permissionHelper;
    private LinearLayout m_layoutVideo;
    private ImageView m_ivAudio, m_ivDelete;
    private TextView m_tvBack;
    private Button m_btnDelete, m_btnCancel;
    private AdapterReplay m_adapter;
    private boolean m_bIsSelectState;
    /**
     * Parallel to m_fileNames: entry i of each comes from the same File, so both must change
     * together to stay aligned.
     */
    private ArrayList<String> m_filePathes;
    private ArrayList<String> m_fileNames;
    private RealView m_realView;

    /**
     * Holds list positions, valid only against the current file lists.
     */
    private List<Integer> m_listSelectedPicsIndex;    // 用来保存选择的数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_local_video);

        m_permissionHelper = new PermissionHelper(this, this);
        m_permissionHelper.requestPermissions();
    }

    /**
     * Builds the player with a fresh StructNetInfo, shows its seek bar without a border, and fills
     * m_layoutVideo with it; init calls it after m_layoutVideo is found.
     */
    private void createVideoView() {
        m_realView = new RealView(this);

        StructNetInfo netInfo = new StructNetInfo();// 新建连接信息
        m_realView.setNetInfo(netInfo);
        m_realView.setShowPlaySeekBar();// 设置显示回放进度条
        m_realView.setShowBorder(false);

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        m_layoutVideo.addView(m_realView, layoutParam);// 将播放控件添加到相应布局中
    }

    @Override
    protected void onDestroy() {
        // m_realView stays null when the permissions were refused and init never ran.
        if (m_realView != null) {
            m_realView.closeAudio();
            m_realView.stopPlayLocalFile();
        }
        super.onDestroy();
    }

    /**
     * 当处于是选择状态时调用(将视图、位置传递去)
     *
     * @param view
     * @param position
     */
    private void imageSelectedState(View view, Integer position) {
        // Only the tapped row's mark changes here; the list is not redrawn.
        ImageView image = (ImageView) view.findViewById(R.id.iv_image_selected_state);
        if (m_listSelectedPicsIndex.contains(position)) {
            // 显示为未选择
            image.setImageResource(R.drawable.image_no_selected);
            // position is an Integer, so List.remove(Object) drops the value instead of removing
            // by index.
            m_listSelectedPicsIndex.remove(position);    // 取消选择时让其从选择数据剔除掉
        } else {
            // 显示为已选择状态
            image.setImageResource(R.drawable.image_selected);
            m_listSelectedPicsIndex.add(position);    // 将选择的数据添加到数据列表里
        }
    }

    /**
     * 删除录像确认对话框
     */
    public void delVideoDialog(final String path, final String name) {
        // Confirms deletion of one file by path and name; on confirm the file is deleted and both
        // lists drop the entry before the list redraws.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.all_tips);
        builder.setMessage(getString(R.string.android_host_delete) + "\n" + name);

        // 正面
        builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // 确定删除
                File file = new File(path);
                FileUtil.deleteFile(file);
                // Removal is by value, taking the first equal entry in each list; paths are unique
                // and names come from the same directory, so both lists lose the same position and
                // stay aligned.
                m_filePathes.remove(path);
                m_fileNames.remove(name);
                m_adapter.notifyDataSetChanged();
                dialog.cancel();
            }
        });
        // 侧面
        builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        // 创建和显示
        builder.create().show();
    }


    /**
     * Order matters: m_layoutVideo must be found before createVideoView adds the player to it, and
     * both file lists come from one listFiles pass so their indices match.
     */
    private void init() {
        setTitle(R.string.setting_local_video);
        setBackButton();
        m_layoutVideo = (LinearLayout) findViewById(R.id.layout_video);
        ListView lvReplay = (ListView) findViewById(R.id.lv_onlineFile);

        m_ivAudio = (ImageView) findViewById(R.id.iv_audio);
        createVideoView();

        m_filePathes = new ArrayList<String>();
        m_fileNames = new ArrayList<>();

        File filePath = new File(FileUtil.getLocalVideoPath());
        File[] files = filePath.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the list then starts
        // empty.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                m_filePathes.add(f.getPath());
                m_fileNames.add(f.getName());
            }
        }

        m_adapter = new AdapterReplay(this);
        lvReplay.setAdapter(m_adapter);

        lvReplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (m_bIsSelectState) {
                    imageSelectedState(view, position);// 当处于是选择状态时调用(将视图、位置传递去)
                } else if (m_realView != null) {
                    // Closes audio and stops any current file before starting the new one, then
                    // shows the audio icon as on.
                    m_realView.closeAudio();
                    m_realView.stopPlayLocalFile();
                    m_realView.startPlayLocalFile(m_filePathes.get(position));
                    m_ivAudio.setImageResource(R.drawable.replay_open_audio);

                    // Audio is turned on after a 500 ms wait on a separate thread, so the UI
                    // thread is not blocked by the sleep.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemClock.sleep(500);
                            m_realView.openAudio();
                        }
                    }).start();
                }
            }
        });

        lvReplay.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press deletes a single file, with confirmation, only outside selection
                // mode; playback is stopped first.
                if (!m_bIsSelectState) {
                    if (m_realView.isPlay()) {
                        m_realView.stopPlayLocalFile();
                    }
                    delVideoDialog(m_filePathes.get(position), m_fileNames.get(position));
                }
                return true;
            }
        });

        m_ivAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the sound, and the icon changes only when RealView reports that the
                // switch succeeded.
                if (!m_realView.isAudio()) {
                    if (m_realView.openAudio()) {
                        m_ivAudio.setImageResource(R.drawable.replay_open_audio);
                    }
                } else {
                    if (m_realView.closeAudio()) {
                        m_ivAudio.setImageResource(R.drawable.replay_close_audio);
                    }
                }
            }
        });

        m_tvBack = (TextView) ViewUtil.setViewListener(this, R.id.tv_back, this);
        m_btnDelete = ButtonUtil.setButtonListener(this, R.id.btn_right, this);
        m_btnDelete.setText(R.string.all_del);

        m_btnCancel = ButtonUtil.setButtonListener(this, R.id.btn_left, this);
        // "更多"图标
        m_ivDelete = (ImageView) ViewUtil.setViewListener(this, R.id.iv_more, this);
        m_ivDelete.setImageResource(R.drawable.all_delete_white);
        m_ivDelete.setVisibility(View.VISIBLE);

        m_listSelectedPicsIndex = new ArrayList<>();
    }

    /**
     * List adapter over m_fileNames; the position is both the item id and the value kept in
     * m_listSelectedPicsIndex.
     */
    class AdapterReplay extends BaseAdapter {
        private LayoutInflater m_inflater;

        public AdapterReplay(Context context) {
            this.m_inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return m_fileNames.size();
        }

        public Object getItem(int position) {
            // Returns the position, not the file name.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so convertView is never reused.
            convertView = m_inflater.inflate(R.layout.item_replay, null);
            // 设置文件名
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            tvName.setText(m_fileNames.get(position));

            // 判断是否为选择图标的状态
            ImageView ivImageSelectedState = (ImageView) convertView.findViewById(R.id.iv_image_selected_state);
            ivImageSelectedState.setVisibility(m_bIsSelectState ? View.VISIBLE : View.GONE);
            // Outside selection mode the mark is hidden and set to unchecked.
            ivImageSelectedState.setImageResource(m_bIsSelectState && m_listSelectedPicsIndex.contains(position) ? R.drawable.image_selected : R.drawable.image_no_selected);
            return convertView;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_more:
                // The "more" icon enters selection mode: it stops playback, swaps the title bar
                // icons for cancel and delete, and starts with an empty selection.
                if (m_realView.isPlay()) {
                    m_realView.stopPlayLocalFile();
                }
                m_tvBack.setVisibility(View.GONE);

                m_ivDelete.setVisibility(View.GONE);
                m_btnCancel.setVisibility(View.VISIBLE);
                m_btnCancel.setText(R.string.all_cancel);
                m_btnDelete.setVisibility(View.VISIBLE);

                m_bIsSelectState = true;

                m_listSelectedPicsIndex.clear();
                m_adapter.notifyDataSetChanged();
                break;
            case R.id.btn_right:
                if (m_listSelectedPicsIndex.size() == 0) {
                    ToastUtil.showTips(R.string.video_select_hint);
                    break;
                }

                // Files are deleted by position before the lists are rebuilt, so each position
                // still points at the path that was shown.
                for (Integer position : m_listSelectedPicsIndex) {
                    String strFilePath = m_filePathes.get(position);
                    File file = new File(strFilePath);
                    FileUtil.deleteFile(file);
                }

                // Both lists are rebuilt from disk in one pass, so they match what is left in the
                // directory and stay aligned.
                m_filePathes.clear();
                m_fileNames.clear();

                File filePath = new File(FileUtil.getLocalVideoPath());
                File[] files = filePath.listFiles();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    m_filePathes.add(f.getPath());
                    m_fileNames.add(f.getName());
                }

                m_btnCancel.setVisibility(View.GONE);
                m_tvBack.setVisibility(View.VISIBLE);
                m_ivDelete.setVisibility(View.VISIBLE);
                m_btnDelete.setVisibility(View.GONE);

                m_bIsSelectState = false;

                m_adapter.notifyDataSetChanged();
                break;
            case R.id.btn_left:// 全选左边取消按钮
                // Cancel leaves selection mode without clearing m_listSelectedPicsIndex; the
                // "more" icon clears it when the mode is entered again.
                m_bIsSelectState = false;

                m_btnCancel.setVisibility(View.GONE);
                m_tvBack.setVisibility(View.VISIBLE);
                m_ivDelete.setVisibility(View.VISIBLE);
                m_btnDelete.setVisibility(View.GONE);

                m_adapter.notifyDataSetChanged();    // 更新选择状态
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!m_permissionHelper.requestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public int getPermissionsRequestCode() {
        // The helper uses this code to match its permission request with the result in
        // onRequestPermissionsResult.
        return 10000;
    }

    @Override
    public String[] getPermissions() {
        return new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        };
    }

    @Override
    public void requestPermissionsSuccess() {
        init();
    }

    @Override
    public void requestPermissionsFail() {
        // Without storage access the screen cannot list or play files, so it shows a notice and
        // closes.
        ToastUtil.showTips(R.string.video_all_permissions_prompt_content);
        finish();
    }
}

/*
 * Shows the screenshot thumbnails found in one directory as a grid, opens a tapped thumbnail in a
 * full-image screen, and lets the user select several and delete them. Nothing is set up until the
 * storage permissions are granted: onCreate only asks, and the success callback runs init, which
 * reads the file names and wires the grid. While m_bIsSelectState is on, taps toggle positions in
 * m_listSelectedPicsIndex, and the adapter draws each cell's check mark from that list. Deleting
 * removes each selected name from both the thumbnail and full-size directories, then rereads the
 * thumbnail directory.
 */
package com.activity.defense;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solverex.R;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.util.FileUtil;
import com.util.PermissionHelper;
import com.util.PermissionInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PermissionInterface so PermissionHelper can ask it for the permissions and request
 * code and call back with success or failure.
 */
public class MaLocalShotScreenActivity extends MaBaseActivity implements View.OnClickListener, PermissionInterface {

	private PermissionHelper m_permissionHelper;
	private ImageView m_ivDelete;
	private TextView m_tvBack;
	private LinearLayout m_layoutDelete;
	private Button m_btnCancel, m_btnSelectAll;
	/**
	 * m_bIsSelectState switches taps from opening an image to toggling its selection and shows the
	 * check marks; m_bIsSelectAll only decides what the right button does next and which label it
	 * shows.
	 */
	private boolean m_bIsSelectAll, m_bIsSelectState;	// 布尔变量，用于标识是否为删除状态和全选状态

	private List<String> m_listZoomPicsName; // 存放截屏图片名字的集合
	/**
	 * Holds grid positions, not names, so it only makes sense against the current
	 * m_listZoomPicsName; the delete path that rebuilds that list also clears it.
	 */
	private List<Integer> m_listSelectedPicsIndex;	// 用来保存选择的数据
	private String[] m_strArrayPicsName;	// 读取指定目录下的图片名字列表

	/**
	 * Both directories are joined to a file name with plain string concatenation, so each must end
	 * with a separator; a thumbnail and its full-size picture share the same file name.
	 */
	public String m_strReadDir;// 大图保存地址
	public String m_strWriteDir;// 缩略图保存地址
	private MyAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ma_local_shot_screen);

		// init runs only from requestPermissionsSuccess, so until the permissions are granted
		// every view field and list here is still null.
		m_permissionHelper = new PermissionHelper(this, this);
		m_permissionHelper.requestPermissions();
	}

	private void init() {
		setTitle(R.string.setting_screen_shot);

		m_strReadDir = FileUtil.getPicPath();// 设置读取大图的目录
		m_strWriteDir = FileUtil.getZoomPicture();// 设置缩略图保存目录

		GridView gvImage = (GridView) findViewById(R.id.gv_image);
		m_tvBack = (TextView) ViewUtil.setViewListener(this, R.id.tv_back, this);
		m_btnSelectAll = ButtonUtil.setButtonListener(this, R.id.btn_right, this);
		m_btnCancel = ButtonUtil.setButtonListener(this, R.id.btn_left, this);

		// "更多"图标
		m_ivDelete = (ImageView) ViewUtil.setViewListener(this, R.id.iv_more, this);
		m_ivDelete.setImageResource(R.drawable.all_delete_white);
		m_ivDelete.setVisibility(View.VISIBLE);

		m_layoutDelete = (LinearLayout) findViewById(R.id.layout_delete);
		ViewUtil.setViewListener(this, R.id.iv_delete, this);

		m_listZoomPicsName = new ArrayList<>();
		m_listSelectedPicsIndex = new ArrayList<>();

		// 读取指定目录下的图片名字列表
		m_strArrayPicsName = new File(m_strWriteDir).list();
		// File.list returns null when the directory is missing or cannot be read; the grid then
		// starts empty.
		if (null != m_strArrayPicsName) {
			for (String strName : m_strArrayPicsName) {
				m_listZoomPicsName.add(strName);
			}
		}

		m_adapter = new MyAdapter();
		gvImage.setAdapter(m_adapter);
		gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (m_bIsSelectState) {
					imageSelectedState(view, position);	// 当处于是选择状态时调用(将视图、位置传递去)
				} else {
					Intent intent = new Intent(MaLocalShotScreenActivity.this, MaViewBigImageActivity.class);
					// The path is built from the thumbnail directory, so the full-image screen
					// receives the thumbnail file under the key "IT_DATA_KEY".
					String picPath = m_strWriteDir + m_listZoomPicsName.get(position);

					intent.putExtra("IT_DATA_KEY", picPath);
					startActivity(intent);
				}
			}
		});

		gvImage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on any cell enters selection mode with nothing selected; the
				// pressed cell itself is not marked.
				toSelectState();	// 转换为选择状态
				return true;
			}
		});
	}

	/**
	 * 当处于是选择状态时调用(将视图、位置传递去)
	 * @param view
	 * @param position
	 */
	private void imageSelectedState(View view, Integer position) {
		// Only the tapped cell's mark is changed here; the grid is not redrawn.
		ImageView image = (ImageView) view.findViewById(R.id.iv_image_selected_state);
		if (m_listSelectedPicsIndex.contains(position)) {
			// 显示为未选择
			image.setImageDrawable(getResources().getDrawable(R.drawable.image_no_selected));
			// position is an Integer, so this calls List.remove(Object) and drops the value; for
			// list [3, 7] and position 7 it leaves [3], where remove(int) would try index 7.
			m_listSelectedPicsIndex.remove(position);	// 取消选择时让其从选择数据剔除掉
		} else {
			// 显示为已选择状态
			image.setImageDrawable(getResources().getDrawable(R.drawable.image_selected));
			m_listSelectedPicsIndex.add(position);	// 将选择的数据添加到数据列表里
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.iv_more:
			toSelectState();
			break;
		// The right button toggles between selecting every position and clearing the selection,
		// and its label flips to name the next action.
		case R.id.btn_right:
			if (!m_bIsSelectAll) {// 全选未选中
				m_bIsSelectAll = true;
				// The adapter draws each check mark from m_listSelectedPicsIndex, so every index is
				// added to it. For 5 thumbnails it becomes 0..4.
				m_adapter.notifyDataSetChanged();	// 更新选择状态
				m_listSelectedPicsIndex.clear();
				// 处于全选状态时清空当前已选中的数据,然后将所有的数据添加到已选数据列表中
				for (int i = 0; i < m_listZoomPicsName.size(); i++) {
					m_listSelectedPicsIndex.add(i);
				}
				m_btnSelectAll.setText(R.string.all_not_select_all);
			} else {// 全选选中
				m_bIsSelectAll = false;
				m_adapter.notifyDataSetChanged();
				m_listSelectedPicsIndex.clear();
				m_btnSelectAll.setText(R.string.all_select_all);
			}
			break;
		case R.id.btn_left:// 全选左边取消按钮
			// Cancel leaves selection mode, restores the normal title bar and clears the
			// selection, so a later entry starts empty.
			m_bIsSelectAll = false;
			m_bIsSelectState = false;

			m_btnCancel.setVisibility(View.GONE);

			m_tvBack.setVisibility(View.VISIBLE);
			m_ivDelete.setVisibility(View.VISIBLE);
			m_btnSelectAll.setText(R.string.all_select_all);
			m_btnSelectAll.setVisibility(View.GONE);
			m_layoutDelete.setVisibility(View.GONE);

			m_listSelectedPicsIndex.clear();	// 清空已有的数据
			m_adapter.notifyDataSetChanged();	// 更新选择状态

			break;
		case R.id.iv_delete:// 删除已选中的图片
			// An empty selection only shows a hint and keeps the screen in selection mode.
			if (m_listSelectedPicsIndex.size() == 0) {
				ToastUtil.showTips(R.string.video_select_hint);
				break;
			}

			// The name list is not touched inside this loop, so each stored position still points
			// at the name that was shown.
			for (Integer i : m_listSelectedPicsIndex) {
				// 获取选中图片的名字
				String selectedPicName = m_listZoomPicsName.get(i);
				// 删除缩略图路径
				String deleteZoomPicPath = m_strWriteDir + selectedPicName;
				File zoomPicFile = new File(deleteZoomPicPath);
				zoomPicFile.delete();
				// 删除大图路径
				String deleteBigPicPath = m_strReadDir + selectedPicName;
				File bigPicFile = new File(deleteBigPicPath);
				bigPicFile.delete();
			}

			// 清空一下列表
			m_listZoomPicsName.clear();
			// The list is rebuilt from disk instead of removing entries, so the grid shows what is
			// actually left in the thumbnail directory.
			m_strArrayPicsName = new File(m_strWriteDir).list();
			for (String name : m_strArrayPicsName) {
				m_listZoomPicsName.add(name);
			}

			m_btnCancel.setVisibility(View.GONE);
			m_tvBack.setVisibility(View.VISIBLE);
			m_ivDelete.setVisibility(View.VISIBLE);

			m_btnSelectAll.setVisibility(View.GONE);
			m_layoutDelete.setVisibility(View.GONE);

			m_bIsSelectState = false;

			m_listSelectedPicsIndex.clear();
			m_adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}

	}

	/**
	 * Enters selection mode from the "more" icon or a long press: resets the selection and
	 * select-all state, swaps the back and delete icons for cancel, select-all and the delete bar,
	 * and redraws so every cell shows an unchecked mark.
	 */
	private void toSelectState() {
		m_bIsSelectState = true;
		m_bIsSelectAll = false;
		m_listSelectedPicsIndex.clear();

		m_tvBack.setVisibility(View.GONE);
		m_ivDelete.setVisibility(View.GONE);
		m_btnCancel.setVisibility(View.VISIBLE);
		m_btnCancel.setText(R.string.all_cancel);
		m_btnSelectAll.setVisibility(View.VISIBLE);
		m_btnSelectAll.setText(R.string.all_select_all);
		m_layoutDelete.setVisibility(View.VISIBLE);

		m_adapter.notifyDataSetChanged();
	}

	/**
	 * Grid adapter over m_listZoomPicsName; a position is both the item id and the value kept in
	 * m_listSelectedPicsIndex.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return m_listZoomPicsName.size();
		}

		@Override
		public Object getItem(int position) {
			return m_listZoomPicsName.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 增加ViewHolder类,提高加载速度
			ViewHolder holder;
			// 判断convertView是否为空，如果不为空则直接对其进行重用。
			if (convertView == null) {
				// 利用布局文件item_local_shot_screen得到View对象
				convertView = View.inflate(MaLocalShotScreenActivity.this, R.layout.item_local_shot_screen, null);
				holder = new ViewHolder();
				// 缓存控件，提高加载速度
				holder.flImage = (FrameLayout) convertView.findViewById(R.id.fl_image);
				holder.ivLocalShotScreen = (ImageView) convertView.findViewById(R.id.iv_local_shot_screen);
				holder.ivImageSelectedState = (ImageView) convertView.findViewById(R.id.iv_image_selected_state);
				// 设置holder为Tag，方便重用
				convertView.setTag(holder);
			} else {
				// 取得holder
				holder = (ViewHolder) convertView.getTag();
			}

			// Each call decodes the thumbnail file again; when BitmapFactory cannot decode it, it
			// returns null and the cell shows no image.
			String picPath = m_strWriteDir + m_listZoomPicsName.get(position);
			// 读取缩略图
			Bitmap bitmap = BitmapFactory.decodeFile(picPath);

			holder.flImage.setPadding(4, 2, 4, 2);

			holder.ivLocalShotScreen.setImageBitmap(bitmap);
			// 判断是否为选择图标的状态
			holder.ivImageSelectedState.setVisibility(m_bIsSelectState ? View.VISIBLE : View.GONE);
			// 判断选择图标是否被选中
			if (m_bIsSelectState) {
				// The check mark follows the selection list, so a redraw shows what a delete removes.
				holder.ivImageSelectedState.setImageResource(m_listSelectedPicsIndex.contains(position) ? R.drawable.image_selected : R.drawable.image_no_selected);
			}

			return convertView;
		}

	}

	/**
	 * 新建一个类去缓存控件，提高加载速度。
	 */
	static class ViewHolder {
		/**
		 * Cached views of one grid cell, found once when the cell is inflated and reused through
		 * the view's tag.
		 */
		private FrameLayout flImage;
		private ImageView ivLocalShotScreen;
		private ImageView ivImageSelectedState;
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result goes to the superclass only when the helper reports that it did not handle
        // it.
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
        // Without storage access the screen cannot list files, so it shows a notice and closes.
        ToastUtil.showTips(R.string.video_all_permissions_prompt_content);
        finish();
    }
}

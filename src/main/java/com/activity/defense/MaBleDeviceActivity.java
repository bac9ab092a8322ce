/*
 * Settings screen for a connected smart bracelet, built on MaBaseBleActivity, whose
 * m_bleConnection it uses. Each resume asks the bracelet for its battery level and shows it, or
 * closes the screen if no connection exists. The unbind button asks for confirmation, then
 * broadcasts ACTION_WRISTBAND_UNBIND and opens the main screen.
 */
package com.activity.defense;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.crrepa.ble.conn.callback.CRPDeviceBatteryCallback;
import com.solverex.R;
import com.tech.util.ButtonUtil;
import com.tech.util.ViewUtil;
import com.util.SharedPreferencesUtil;

/**
 * @ClassName: MaBleDeviceActivity
 * @Description: 智能手环设备界面
 */
public class MaBleDeviceActivity extends MaBaseBleActivity {
    private TextView m_tvBattery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_ble_device);
        setTitle(R.string.all_setting);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a connection there is nothing to query, so the screen closes; the return keeps
        // the query from running on null.
        if (m_bleConnection == null) {
            finish();
            return;
        }
        m_bleConnection.queryDeviceBattery(new CRPDeviceBatteryCallback() {
            @Override
            public void onDeviceBattery(int percent) {
                // The callback gives a percentage; for example 80 shows the battery label followed
                // by 80%.
                updateTextView(m_tvBattery, MaBleDeviceActivity.this.getResources().getString(R.string.live_health_electric_quantity) + percent + "%");
            }
        });
    }

    /**
     * @Description: 初始化界面
     */
    private void initView() {
        ButtonUtil.setButtonListener(this, R.id.btn_unbind_bracelet, m_OnClickListener);
        m_tvBattery = (TextView) findViewById(R.id.tv_battery);
        TextView tvName = (TextView) findViewById(R.id.tv_name);
        TextView tvMac = (TextView) findViewById(R.id.tv_mac);
        // 固件升级
        ViewUtil.setViewListener(this, R.id.tv_firmware_update, m_OnClickListener);
        // 其他设置
        ViewUtil.setViewListener(this, R.id.tv_other_settings, m_OnClickListener);
        // 远程拍摄
        ViewUtil.setViewListener(this, R.id.tv_remote_camera, m_OnClickListener);
        // 晨起提醒
        ViewUtil.setViewListener(this, R.id.tv_morning_routine, m_OnClickListener);
        // 通知提醒
        ViewUtil.setViewListener(this, R.id.tv_notification, m_OnClickListener);
        // 表盘切换
        ViewUtil.setViewListener(this, R.id.tv_dial_to_select, m_OnClickListener);

        tvName.setText("C1s");
        // The MAC shown is the one stored in preferences, not one read from the connection.
        tvMac.setText(SharedPreferencesUtil.getWristbandMac());
    }

    /**
     * @Description: 弹出提示框
     */
    private void showSureDialog() {
        // 创建对话框对象
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.all_tips);
        builder.setMessage(getString(R.string.live_health_unbind));
        builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // The intent carries no extras, only the action string.
                intent.setAction("ACTION_WRISTBAND_UNBIND");
                sendBroadcast(intent);
                // The main screen is started after the broadcast is sent; this screen is not
                // finished here.
                startActivity(new Intent(MaBleDeviceActivity.this, MaMainActivity.class));
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it; only its two buttons or the back key do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private View.OnClickListener m_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The unbind button opens the confirmation dialog; every other id, including the rows
            // wired in initView, reaches the default branch.
            switch (view.getId()) {
                case R.id.btn_unbind_bracelet:
                    showSureDialog();
                    break;
                default:
                    break;
            }
        }
    };
}

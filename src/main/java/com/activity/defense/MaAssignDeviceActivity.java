/*
 * Collects an assignment form for one device, whose id arrives in the IT_DEV_ID intent extra, and
 * sends it to the server as a PreDistribute request. One shared click listener routes the taps.
 * The two time fields open a date-time dialog that writes back into whichever field was tapped.
 * The coordinate fields ask the Baidu location client for a new fix, and the commit button builds
 * the request. Location fixes fill the installation address and coordinates, and the registered
 * handler takes the XML reply, closes the waiting dialog and finishes the screen on success.
 */
package com.activity.defense;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.database.MaDataBase;
import com.ndk.manage.NetManage;
import com.solverex.R;
import com.tech.struct.StructDocument;
import com.tech.util.ButtonUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.util.SharedPreferencesUtil;
import com.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.w3c.dom.Document;

// 设备分配
public class MaAssignDeviceActivity extends MaBaseActivity {
    /**
     * Baidu client created and started in initLbs; its one listener writes each fix into the
     * address and coordinate fields.
     */
    private LocationClient m_locationClient;
    /**
     * Rebuilt on every time-field tap and null until the first one, which is why onDestroy checks
     * it for null.
     */
    private Dialog m_dialogSetTime;
    /**
     * Both pickers are replaced by the newest dialog's pickers each time it opens, so the confirm
     * branch reads the dialog that is showing.
     */
    private DatePicker m_datePicker;
    private TimePicker m_timePicker;
    /**
     * m_tvSetTimeTemp is the field the open dialog will fill: set to the open-time or expire-time
     * view just before showSetTimeDialog, written when confirm is tapped.
     */
    private TextView m_tvOpenTime, m_tvExpireTime, m_tvSetTimeTemp;
    private EditText m_etUserId;
    private EditText m_etUserIndustry, m_etUserEmail;
    private EditText m_etDeviceContacts1, m_etDeviceContacts2;
    private EditText m_etDeviceContacts1Number, m_etDeviceContacts1PhoneNumber, m_etDeviceContacts1Address;
    private EditText m_etDeviceContacts2Number, m_etDeviceContacts2PhoneNumber, m_etDeviceContacts2Address;
    private EditText m_etDeviceNote, m_etDeviceInstallationAddress;
    /**
     * Filled only by location fixes; their text is what gets sent as Latitude and Longitude.
     */
    private TextView m_tvDeviceLatitude, m_tvDeviceLongitude;
    /**
     * Shown after a request is sent and dismissed by the handler on any XML reply.
     */
    private LoadingDialog m_dialogWait;

    private String m_strDevId;
    /**
     * Spinner position of the chosen operating level, sent as DevOptType; it stays 0 until a
     * selection callback runs.
     */
    private int m_s32DevOperatingLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_assign_device);
        setTitle(R.string.two_area_dev_group_add_steward);
        setBackButton();
        // Registered before any request can be sent, so the reply to reqAssignDevice reaches
        // m_handler.
        NetManage.getSingleton().registerHandler(m_handler);
        // Location starts while the screen is created, so a first fix can fill the fields before
        // the user touches them.
        initLbs();

        // 设备ID
        m_strDevId = getIntent().getStringExtra("IT_DEV_ID");

        // 提交按钮
        Button btnRight = ButtonUtil.setButtonListener(this, R.id.btn_right, m_onClickListener);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.all_commit);

        // 用户账号
        m_etUserId = (EditText) findViewById(R.id.et_user_id);

        // 开通时间、到期时间
        m_tvOpenTime = (TextView) ViewUtil.setViewListener(this, R.id.tv_open_time, m_onClickListener);
        // Both time fields share the listener, which tells them apart by view id and records which
        // one the dialog will fill.
        m_tvExpireTime = (TextView) ViewUtil.setViewListener(this, R.id.tv_expire_time, m_onClickListener);

        // 行业
        m_etUserIndustry = (EditText) findViewById(R.id.et_user_industry);

        // 邮箱
        m_etUserEmail = (EditText) findViewById(R.id.et_user_email);

        // 联系人1
        m_etDeviceContacts1 = (EditText) findViewById(R.id.et_device_contacts1);
        // 电话1
        m_etDeviceContacts1Number = (EditText) findViewById(R.id.et_device_contacts1_number);
        // 手机号1
        m_etDeviceContacts1PhoneNumber = (EditText) findViewById(R.id.et_device_contacts1_phone_number);
        // 通信地址1
        m_etDeviceContacts1Address = (EditText) findViewById(R.id.et_device_contacts1_address);

        // 联系人2
        m_etDeviceContacts2 = (EditText) findViewById(R.id.et_device_contacts2);
        // 电话2
        m_etDeviceContacts2Number = (EditText) findViewById(R.id.et_device_contacts2_number);
        // 手机号2
        m_etDeviceContacts2PhoneNumber = (EditText) findViewById(R.id.et_device_contacts2_phone_number);
        // 通信地址2
        m_etDeviceContacts2Address = (EditText) findViewById(R.id.et_device_contacts2_address);

        // 备注
        m_etDeviceNote = (EditText) findViewById(R.id.et_device_note);

        // 安装地址
        m_etDeviceInstallationAddress = (EditText) findViewById(R.id.et_device_installation_address);

        // 纬度
        m_tvDeviceLatitude = (TextView) findViewById(R.id.tv_device_latitude);

        // 经度
        m_tvDeviceLongitude = (TextView) findViewById(R.id.tv_device_longitude);
        // 定位
        ViewUtil.setViewListener(this, R.id.tv_device_latitude, m_onClickListener);
        // Tapping either coordinate field asks for one fresh fix; the result arrives in
        // BaiDuLocationListener.
        ViewUtil.setViewListener(this, R.id.tv_device_longitude, m_onClickListener);

        Spinner spinnerOperatingLevel = (Spinner) findViewById(R.id.spinner_operating_level);
        spinnerOperatingLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The raw zero-based position is the value sent, so the order of the spinner's
                // entries defines the level codes.
                m_s32DevOperatingLevel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Created once and reused for every request.
        m_dialogWait = new LoadingDialog(this);
    }

    // 初始化LBS服务
    private void initLbs() {
        // Configured and started here, and started again in onRestart. Later fixes are only asked
        // for by tapping the latitude or longitude field.
        m_locationClient = new LocationClient(this);
        //声明LocationClient类
        m_locationClient.registerLocationListener(new BaiDuLocationListener());
        //注册监听函数
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置定位模式为高精度

        option.setCoorType("bd09ll");
        //设置返回经纬度坐标类型为百度经纬度坐标

        option.setScanSpan(0);
        //设置发起定位请求的间隔，0代表单次定位，即仅定位一次

        option.setIsNeedAddress(true);
        //设置需要地址信息

        option.setOpenGps(true);
        //设置使用gps

        option.setLocationNotify(true);
        //设置当GPS有效时按照1S/1次频率输出GPS结果

        option.setIsNeedLocationDescribe(false);
        //设置不需要位置语义化结果

        option.setIsNeedLocationPoiList(false);
        //设置不需要POI结果

        option.setIgnoreKillProcess(false);
        //设置在stop的时候杀死定位SDK所在的进程

        option.SetIgnoreCacheException(true);
        //设置不收集CRASH信息

        option.setEnableSimulateGps(false);
        //设置过滤gps仿真结果

        m_locationClient.setLocOption(option);

        //开启定位服务
        m_locationClient.start();
        // Requests the first fix right after starting so the form can be filled without a tap.
        m_locationClient.requestLocation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Started again when the screen comes back, so a tap on the coordinates locates anew.
        m_locationClient.start();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop; onRestart starts it again, and the start in initLbs covers
        // the first showing.
        m_locationClient.stop();
        super.onStop();
    }

    View.OnClickListener m_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the commit button, both time fields, both coordinate fields and
            // the confirm button inside the time dialog, told apart by view id.
            switch (v.getId()) {
                case R.id.tv_open_time:
                    // The target must be set before the dialog opens, because the confirm branch
                    // writes into whatever view it holds.
                    m_tvSetTimeTemp = m_tvOpenTime;
                    showSetTimeDialog();
                    break;
                case R.id.tv_expire_time:
                    m_tvSetTimeTemp = m_tvExpireTime;
                    showSetTimeDialog();
                    break;
                case R.id.btn_right:
                    reqAssignDevice();
                    break;
                case R.id.btn_confirm_time:
                    m_dialogSetTime.dismiss();
                    // Starts from the current time and then overwrites year, month, day, hour and
                    // minute, so the seconds stay those of the moment of confirming.
                    Calendar calendar = Calendar.getInstance();
                    // DatePicker's month is zero-based like Calendar's, so it passes through
                    // unchanged; the MM pattern then prints it one-based, for example index 0 as
                    // 01.
                    calendar.set(m_datePicker.getYear(),
                            m_datePicker.getMonth(),
                            m_datePicker.getDayOfMonth(),
                            m_timePicker.getCurrentHour(),
                            m_timePicker.getCurrentMinute());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateStr = sdf.format(calendar.getTime());
                    m_tvSetTimeTemp.setText(dateStr);
                    break;
                case R.id.tv_device_latitude:
                case R.id.tv_device_longitude:
                    // Each tap asks the running client for one more fix; results land in
                    // BaiDuLocationListener.
                    m_locationClient.requestLocation();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the PreDistribute parameter map from the form, sends it and shows the waiting dialog;
     * the reply is handled by m_handler.
     */
    private void reqAssignDevice() {
        MaDataBase database = new MaDataBase();
        HashMap<String, String> mapPara = new HashMap<String, String>();
        // The requesting account, the device id and its alias from the local database are put in
        // before any input is checked.
        mapPara.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapPara.put("DevId", XmlDevice.setStrValue(m_strDevId));
        mapPara.put("DevAlias", XmlDevice.setStrValue(database.getDevAlias(m_strDevId)));
        String strUserId = m_etUserId.getText().toString().trim();
        // An empty or all-space user account stops here with a hint, before anything is sent or
        // the waiting dialog appears.
        if (TextUtils.isEmpty(strUserId)) {
            ToastUtil.showTips(R.string.register_null_hint);
            return;
        }
        mapPara.put("DevOwnerId", XmlDevice.setStrValue(strUserId));
        mapPara.put("Psw", XmlDevice.setStrValue(m_strDevId));
        // The time fields are sent untrimmed, exactly as displayed, which is the yyyy-MM-dd
        // HH:mm:ss text once the dialog has set them.
        mapPara.put("StartTime", XmlDevice.setStrValue(m_tvOpenTime.getText().toString()));
        mapPara.put("EndTime", XmlDevice.setStrValue(m_tvExpireTime.getText().toString()));
        mapPara.put("DevOptType", XmlDevice.setS32Value(m_s32DevOperatingLevel));
        // The remaining text fields are trimmed and sent even when empty; none of them is checked.
        mapPara.put("Email", XmlDevice.setStrValue(m_etUserEmail.getText().toString().trim()));
        mapPara.put("LinkMan1", XmlDevice.setStrValue(m_etDeviceContacts1.getText().toString().trim()));
        mapPara.put("LinkMan2", XmlDevice.setStrValue(m_etDeviceContacts2.getText().toString().trim()));
        mapPara.put("LinkMan1Tel", XmlDevice.setStrValue(m_etDeviceContacts1Number.getText().toString().trim()));
        mapPara.put("LinkMan2Tel", XmlDevice.setStrValue(m_etDeviceContacts2Number.getText().toString().trim()));
        mapPara.put("LinkMan1Mobile", XmlDevice.setStrValue(m_etDeviceContacts1PhoneNumber.getText().toString().trim()));
        mapPara.put("LinkMan2Mobile", XmlDevice.setStrValue(m_etDeviceContacts2PhoneNumber.getText().toString().trim()));
        mapPara.put("LinkMan1Addr", XmlDevice.setStrValue(m_etDeviceContacts1Address.getText().toString().trim()));
        mapPara.put("LinkMan2Addr", XmlDevice.setStrValue(m_etDeviceContacts2Address.getText().toString().trim()));
        mapPara.put("Remarks", XmlDevice.setStrValue(m_etDeviceNote.getText().toString().trim()));
        mapPara.put("DevLocation", XmlDevice.setStrValue(m_etDeviceInstallationAddress.getText().toString().trim()));
        // Coordinates are sent as the text a location fix wrote, the decimal string of
        // getLongitude or getLatitude.
        mapPara.put("Longitude", XmlDevice.setStrValue(m_tvDeviceLongitude.getText().toString().trim()));
        mapPara.put("Latitude", XmlDevice.setStrValue(m_tvDeviceLatitude.getText().toString().trim()));
        mapPara.put("BusinessType", XmlDevice.setS32Value(1));
        // Serializes the map under the Pat and PreDistribute labels; the handler matches replies
        // by that same last label.
        byte[] szData = XmlDevice.setSimplePara("Pat", "PreDistribute", mapPara);
        NetManage.getSingleton().reqTap(szData, 227);
        // The waiting dialog shows only after the request is handed to NetManage; the handler
        // closes it on reply.
        m_dialogWait.show();
    }

    /**
     * Built during construction with no Looper given, so callbacks run on the thread that created
     * the activity.
     */
    private Handler m_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only XML replies are handled; other message types pass through untouched.
            if (msg.what == NetManage.MSG_XML_REPLY) {
                // The waiting dialog closes on any XML reply, even one answering another request.
                if (m_dialogWait.isShowing()) {
                    m_dialogWait.dismiss();
                }

                StructDocument structDocument = (StructDocument) msg.obj;
                Document document = structDocument.getDocument();
                // The label path of the reply; its last entry names the request that was answered.
                String strLabels[] = structDocument.getArrayLabels();
                String strTailLabel = strLabels[strLabels.length - 1];

                // 分配设备
                if ("PreDistribute".equals(strTailLabel)) {
                    // On success the screen closes after the toast; on failure it stays open so
                    // the form can be sent again.
                    if (XmlDevice.parseReqIsSuccess(document, strLabels)) {
                        // 设备分配成功
                        ToastUtil.showTips(R.string.two_area_dev_group_assign_success);
                        finish();
                    } else {
                        // 分配失败
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    }
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which has no
            // override here.
            return false;
        }
    });

    // 自定义的定位监听类，实现BDLocationListener接口
    private class BaiDuLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix leaves the fields unchanged; otherwise each fix overwrites the
            // installation address, even text the user typed, and the coordinates, in the bd09ll
            // type set in initLbs.
            if (location != null) {
                // 安装地址
                m_etDeviceInstallationAddress.setText(location.getAddrStr());
                // 纬度
                m_tvDeviceLatitude.setText("" + location.getLatitude());
                // 经度
                m_tvDeviceLongitude.setText("" + location.getLongitude());
            }
        }
    }

    // 设置显示时间
    private void showSetTimeDialog() {
        // A new view and dialog are built on every call, and the picker fields are pointed at them
        // for the confirm branch.
        View viewSetTime = View.inflate(this, R.layout.dialog_set_time, null);
        m_datePicker = (DatePicker) viewSetTime.findViewById(R.id.datepicker);
        m_timePicker = (TimePicker) viewSetTime.findViewById(R.id.timepicker);

        // The casts expect the DatePicker's first child to be a LinearLayout whose first child
        // holds the column NumberPickers; each column gets 5 px side margins.
        LinearLayout l_year = (LinearLayout) m_datePicker.getChildAt(0);
        LinearLayout l_spinner = (LinearLayout) l_year.getChildAt(0);
        for (int i = 0; i < l_spinner.getChildCount(); i++) {
            if (l_spinner.getChildAt(i) instanceof NumberPicker) {
                NumberPicker np = (NumberPicker) l_spinner.getChildAt(i);
                ViewGroup.LayoutParams lp = np.getLayoutParams();
                // Params without margins are copied into MarginLayoutParams so setMargins has
                // something to act on, then set back on the picker.
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(5, 0, 5, 0);
                } else {
                    lp = new ViewGroup.MarginLayoutParams(lp);
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(5, 0, 5, 0);
                }
                np.setLayoutParams(lp);
            }
        }

        // In the TimePicker, the first child of its first LinearLayout is a NumberPicker column
        // and the second child is a LinearLayout of further columns; all of them get zero margins.
        LinearLayout t_spinner = (LinearLayout) m_timePicker.getChildAt(0);
        if (t_spinner.getChildAt(0) instanceof NumberPicker) {
            NumberPicker np = (NumberPicker) t_spinner.getChildAt(0);
            ViewGroup.LayoutParams lp = np.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
            } else {
                lp = new ViewGroup.MarginLayoutParams(lp);
                ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
            }
            np.setLayoutParams(lp);
        }
        LinearLayout tr_spinner = (LinearLayout) t_spinner.getChildAt(1);
        for (int i = 0; i < tr_spinner.getChildCount(); i++) {
            if (tr_spinner.getChildAt(i) instanceof NumberPicker) {
                NumberPicker np = (NumberPicker) tr_spinner.getChildAt(i);
                ViewGroup.LayoutParams lp = np.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
                } else {
                    lp = new ViewGroup.MarginLayoutParams(lp);
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(0, 0, 0, 0);
                }
                np.setLayoutParams(lp);
            }
        }
        // The confirm button reports to the shared listener, which reads the pickers and fills
        // m_tvSetTimeTemp.
        ButtonUtil.setButtonListener(viewSetTime, R.id.btn_confirm_time, m_onClickListener);

        // Kept in a field so the confirm branch and onDestroy can dismiss it.
        m_dialogSetTime = new Dialog(this, R.style.BaseDialogStyle);
        m_dialogSetTime.setContentView(viewSetTime);
        m_dialogSetTime.show();
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed before the activity is destroyed so no dialog window outlives
        // it; the time dialog may never have been created.
        if (m_dialogWait.isShowing()) {
            m_dialogWait.dismiss();
        }
        if (m_dialogSetTime != null && m_dialogSetTime.isShowing()) {
            m_dialogSetTime.dismiss();
        }
        super.onDestroy();
    }
}

/*
 * Shows the user's devices in three swipe-to-refresh tree lists: devices grouped under areas,
 * devices this account shares out, and devices other accounts share in. Taps and long-presses on
 * them open device screens or edit dialogs. Requests go out as StructTask objects through
 * TaskDispatcher, and replies come back as parsed XML to m_handler, which picks a branch by the
 * last label of the reply. The area refresh is a chain: reqGetAreaList, then GetDevList pages
 * until the running count reaches Total, then initData rebuilds the tree data from MaApplication
 * and updateList rebuilds the adapter, with m_bIsDevListUpdating blocking a second chain
 * meanwhile. Broadcasts and edit replies restart these requests, and a network location fix drives
 * a place lookup and then a weather lookup for the header.
 */
package com.quarevex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.MaApplication;
import com.activity.defense.MaAlarmPushSwitchActivity;
import com.activity.defense.MaAndroidHostMainActivity;
import com.activity.defense.MaApConfigActivity;
import com.activity.defense.MaApConfigColorHostActivity;
import com.activity.defense.MaApConfigFishEye265Activity;
import com.activity.defense.MaAssignDeviceActivity;
import com.activity.defense.MaCaptureActivity;
import com.activity.defense.MaFishEyeExActivity;
import com.activity.defense.MaHiFiHostCtrlNewActivity;
import com.activity.defense.MaHiFiMiniHostCtrlNewActivity;
import com.activity.defense.MaIpcVideoActivity;
import com.activity.defense.MaIpcVideoEasyActivity;
import com.activity.defense.MaPolicyInformationJsonActivity;
import com.activity.defense.MaPolicyUploadPicturesActivity;
import com.activity.defense.MaSmartAccessActivity;
import com.activity.defense.MaSmartGatewayActivity;
import com.activity.defense.MaSmartRemoteActivity;
import com.activity.defense.MaSplashActivity;
import com.activity.defense.MaVideoActivity;
import com.activity.gaosi.GsS2Activity;
import com.activity.guangdianyintong.GdMainActivity;
import com.activity.hebi.HbB2cIndexNewActivity;
import com.activity.panel.MaWifiSmartConfigActivity;
import com.activity.panel.MaWifiSmartConfigEsptouchActivity;
import com.activity.panel.b2c.MaB2cIndex7688NewActivity;
import com.activity.panel.b2c.MaB2cIndexNewActivity;
import com.adapter.ShareTreeListViewAdapter;
import com.database.MaDataBase;
import com.ndk.manage.NetManage;
import com.ndk.manage.NetProcess;
import com.ndk.manage.TaskDispatcher;
import com.solverex.R;
import com.tech.custom.TreeBean;
import com.tech.custom.TreeListViewAdapter;
import com.tech.custom.TreeNode;
import com.tech.struct.StructDocument;
import com.tech.struct.StructTask;
import com.tech.util.LogUtil;
import com.tech.util.ToastUtil;
import com.tech.util.ViewUtil;
import com.tech.xml.XmlDevice;
import com.util.AppUtil;
import com.util.DeviceUtil;
import com.util.DeviceUuidFactory;
import com.util.SharedPreferencesUtil;
import com.util.WeatherUtil;
import com.view.CustomSliderView;
import com.view.LoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Fragment that is also the LocationListener for network-provider updates; the suppression covers
 * the anonymous AsyncTask, Handler and BroadcastReceiver objects, each of which holds a reference
 * to this fragment.
 */
@SuppressLint("StaticFieldLeak")
public class MaAreaDevFragment extends MaBaseFragment implements LocationListener {

    /**
     * Read once when the class is initialized, so a user type saved to preferences later in the
     * same process is not seen by any code in this class.
     */
    private static final int USER_TYPE = SharedPreferencesUtil.getUserType();
    // User type 8 is a sub account and requests with its own mark
    private static final int m_s32ReqMarkMain = USER_TYPE == 8 ?
            SharedPreferencesUtil.getMarkSub() : SharedPreferencesUtil.getMarkMain();
    /**
     * Tab index saved with saveMainListViewSelect whenever the radio group changes; the three
     * SELECT_MARK values name the area, others-share and share tabs.
     */
    private final int SELECT_MARK_AREA = 0;
    private final int SELECT_MARK_OTHERS_SHARE = 1;
    private final int SELECT_MARK_SHARE = 2;
    /**
     * ReqMark values sent with GetShareDevList and read back by getReqMark, which is how the
     * single GetShareDevList branch tells the outgoing-share reply from the incoming-share reply.
     */
    private final int REQ_MARK_OTHERS_SHARE = 1;
    private final int REQ_MARK_SHARE = 2;
    private Context m_context;
    private MaDataBase m_dataBase;
    /**
     * Set by reqGetAreaList and cleared when the chain ends: after the last GetDevList page, on a
     * refused area or device list, or by the pull-down timeout in m_handlerUi. While set, further
     * area refresh requests are dropped.
     */
    private boolean m_bIsDevListUpdating;
    private ListView m_lvAreaDev;
    private ListView m_lvShareDev;
    private ListView m_lvOthersShareDev;
    private TreeListViewAdapter<TreeBean> m_adapterAreaTree;
    private TreeListViewAdapter<TreeBean> m_adapterOthersShareTree;
    private ShareTreeListViewAdapter<TreeBean> m_adapterShareTree;
    private SwipeRefreshLayout m_srlAreaDev;
    private SwipeRefreshLayout m_srlShareDev;
    private SwipeRefreshLayout m_srlOthersShareDev;
    /**
     * One flag shared by all three swipe layouts; the reply handler that finds it set stops its
     * own layout's spinner and clears it.
     */
    private boolean m_bIsPullDownRefresh;
    private LoadingDialog m_loadingDialog;
    private AlertDialog m_dialogEditDev;
    private AlertDialog m_dialogEditShareDev;
    private AlertDialog m_dialogEditOthersShareDev;
    private AlertDialog m_dialogEditName;
    private EditText m_etEditName;
    private EditText m_etToAccount;
    /**
     * Flat TreeBean lists handed to the tree adapters; a node's id and parent id place it in the
     * tree, and leaves use id -1.
     */
    private List<TreeBean> m_listAreaDatas;
    private List<TreeBean> m_listShareDatas;
    private List<TreeBean> m_listOthersShareDatas;
    /**
     * Accumulates GetDevList pages in the background task; its size is sent as OffPos for the next
     * page, so it must be cleared before the first page of a refresh.
     */
    private List<HashMap<String, Object>> m_listMapCtrlDev;
    /**
     * First Ln entry of the GetAccountInfo reply. showEditNameDialog reads Alias from it,
     * reqEditDeviceInfo adds ReqAccount and Alias and sends the whole map, and the
     * ModifyAccountInfo reply reads AccountId from it.
     */
    private HashMap<String, String> m_hmCurrentDevInfo;
    /**
     * Alias typed in the edit-name dialog, kept so the ModifyAccountInfo reply handler can store
     * it locally after the server accepts it.
     */
    private String m_strAlias;
    /**
     * Set by showConfigureWifiDialog; value 2 makes tv_smart and tv_ap open one activity directly
     * instead of the two-choice dialog, and both handlers reset it to 0 afterwards.
     */
    private int m_s32AdditionalFeaturesType;
    private LocationManager m_locationManager;
    /**
     * NodeId of the first main area, used as the root of the share tree; long-presses on that node
     * are ignored and device nodes are numbered from this id plus one.
     */
    private int m_s32ShareRootId;
    private int m_s32OthersShareRootId;
    /**
     * One listener for the buttons of every dialog in this fragment, chosen by view id. Buttons of
     * the device edit dialog carry the device map as their tag, and buttons of the share dialogs
     * carry the long-pressed TreeNode.
     */
    private View.OnClickListener m_onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // Editing the name starts with a GetAccountInfo request; the name dialog itself
                // opens only when that reply arrives and is parsed in m_handler.
                case R.id.tv_edit_dev: {
                    m_dialogEditDev.dismiss();
                    // Tag set in showEditDeviceDialog to the device map of the long-pressed leaf;
                    // only its DevId (and NodeId for delete) is read.
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    reqGetDevInfo(strDevId);
                    break;
                }
                case R.id.tv_share_dev: {
                    m_dialogEditDev.dismiss();
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    showShareDevDialog(strDevId);
                    break;
                }
                case R.id.tv_delete_dev: {
                    m_dialogEditDev.dismiss();
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    // NodeId from the device map is sent as AreaId in the DelDev request; on
                    // success the reply handler runs a full area refresh.
                    int s32NodeId = XmlDevice.changeStrToS32(hmData.get("NodeId"));
                    reqDeleteDevice(strDevId, s32NodeId);
                    break;
                }
                // The button is only made visible for USER_TYPE 8 in showEditDeviceDialog, so only
                // that user type can reach this case.
                case R.id.tv_assign_dev: {
                    m_dialogEditDev.dismiss();
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    Intent intent = new Intent(m_context, MaAssignDeviceActivity.class);
                    intent.putExtra("IT_DEV_ID", strDevId);
                    startActivity(intent);
                    break;
                }
                case R.id.tv_alarm_switch: {
                    m_dialogEditDev.dismiss();
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    Intent intentAlarmSwitch = new Intent(m_context, MaAlarmPushSwitchActivity.class);
                    intentAlarmSwitch.putExtra("IT_DEV_ID", strDevId);
                    startActivity(intentAlarmSwitch);
                    break;
                }
                case R.id.tv_upload_pictures: {
                    m_dialogEditDev.dismiss();
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    Intent intentUploadPictures = new Intent(m_context, MaPolicyUploadPicturesActivity.class);
                    intentUploadPictures.putExtra("IT_DEV_ID", strDevId);
                    startActivity(intentUploadPictures);
                    break;
                }
                case R.id.tv_policy: {
                    m_dialogEditDev.dismiss();
                    HashMap<String, String> hmData = (HashMap<String, String>) v.getTag();
                    String strDevId = hmData.get("DevId");
                    Intent intentPolicy = new Intent(m_context, MaPolicyInformationJsonActivity.class);
                    intentPolicy.putExtra("IT_DEV_ID", strDevId);
                    startActivity(intentPolicy);
                    break;
                }
                case R.id.tv_cancel_edit_dev: {
                    m_dialogEditDev.dismiss();
                    break;
                }
                // The tag is a recipient leaf of the share tree (id -1), whose parent is the
                // device node named by its DevId. The account goes out wrapped in commas, for
                // example account acc1 becomes ",acc1,".
                case R.id.tv_unshare_single: {
                    m_dialogEditShareDev.dismiss();
                    TreeNode treeNode = (TreeNode) v.getTag();
                    String strDevId = treeNode.getParent().getName();
                    String strToAccount = treeNode.getName();
                    if (!TextUtils.isEmpty(strDevId) && !TextUtils.isEmpty(strToAccount)) {
                        reqUnShareTo(strDevId, "," + strToAccount + ",");
                    } else {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    }
                    break;
                }
                // The tag is a device node; all its recipient children are joined into one
                // comma-delimited list, for example children a1 and a2 give ",a1,a2,". A device
                // with no children sends just ",".
                case R.id.tv_unshare_multiple: {
                    m_dialogEditShareDev.dismiss();
                    TreeNode treeNode = (TreeNode) v.getTag();
                    String strDevId = treeNode.getName();
                    StringBuilder sb = new StringBuilder();
                    sb.append(",");
                    List<TreeNode> children = treeNode.getChildren();
                    if (children != null && children.size() > 0) {
                        for (int i = 0; i < children.size(); i++) {
                            TreeNode item = children.get(i);
                            sb.append(item.getName());
                            sb.append(",");
                        }
                    }
                    if (TextUtils.isEmpty(strDevId)) {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    } else {
                        reqUnShareTo(strDevId, sb.toString());
                    }
                    break;
                }
                case R.id.tv_cancel_unshare: {
                    m_dialogEditShareDev.dismiss();
                    break;
                }
                // The tag is a device leaf of the incoming-share tree; its parent node is named
                // after the account that shared it, which is sent as FromAccount.
                case R.id.tv_delete_shared_single: {
                    m_dialogEditOthersShareDev.dismiss();
                    TreeNode treeNode = (TreeNode) v.getTag();
                    String strDevId = treeNode.getName();
                    String strFromAccount = treeNode.getParent().getName();
                    if (!TextUtils.isEmpty(strDevId) && !TextUtils.isEmpty(strFromAccount)) {
                        reqDelShare(strDevId, strFromAccount);
                    } else {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    }
                    break;
                }
                // Only leaves get this button (showEditOthersShareDeviceDialog), so the node name
                // is a device id.
                case R.id.tv_others_share_dev_alarm_switch: {
                    m_dialogEditOthersShareDev.dismiss();
                    TreeNode treeNode = (TreeNode) v.getTag();
                    String strDevId = treeNode.getName();
                    if (TextUtils.isEmpty(strDevId)) {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    } else {
                        Intent intentAlarmSwitchOthersShareDev = new Intent(m_context, MaAlarmPushSwitchActivity.class);
                        intentAlarmSwitchOthersShareDev.putExtra("IT_DEV_ID", strDevId);
                        startActivity(intentAlarmSwitchOthersShareDev);
                    }
                    break;
                }
                // The tag is a sharing-account node; the request goes out with an empty DevId and
                // that account as FromAccount, covering the account node rather than one device.
                case R.id.tv_delete_shared_multiple: {
                    m_dialogEditOthersShareDev.dismiss();
                    TreeNode treeNode = (TreeNode) v.getTag();
                    String strFromAccount = treeNode.getName();
                    if (TextUtils.isEmpty(strFromAccount)) {
                        ToastUtil.showTips(R.string.all_ctrl_fail);
                    } else {
                        reqDelShare("", strFromAccount);
                    }
                    break;
                }
                case R.id.tv_cancel_delete_shared: {
                    m_dialogEditOthersShareDev.dismiss();
                    break;
                }
                // The alias is stored before the request so the ModifyAccountInfo reply can apply
                // the same text locally.
                case R.id.tv_sure: {
                    m_dialogEditName.dismiss();
                    m_strAlias = m_etEditName.getText().toString();
                    reqEditDeviceInfo(m_strAlias);
                    break;
                }
                case R.id.tv_cancel_edit_name: {
                    m_dialogEditName.dismiss();
                    break;
                }
                // With type 2 the color-host activity opens directly; any other type offers the
                // two-host choice. The type is reset so a later dialog opened from
                // gotoDevActivity, which passes 0, behaves normally.
                case R.id.tv_smart: {
                    if (m_s32AdditionalFeaturesType == 2) {
                        startActivity(new Intent(m_context, MaWifiSmartConfigEsptouchActivity.class));
                    } else {
                        showSelectWifiConfigDialog();
                    }
                    m_s32AdditionalFeaturesType = 0;
                    m_dialogConfigureWifi.dismiss();
                    break;
                }
                // Same choice rule as tv_smart, for the access-point setup path.
                case R.id.tv_ap: {
                    if (m_s32AdditionalFeaturesType == 2) {
                        startActivity(new Intent(m_context, MaApConfigColorHostActivity.class));
                    } else {
                        showSelectWifiApDialog();
                    }
                    m_s32AdditionalFeaturesType = 0;
                    m_dialogConfigureWifi.dismiss();
                    break;
                }
                case R.id.tv_no_configure: {
                    m_dialogConfigureWifi.dismiss();
                    break;
                }
                // Reached only from the door-bell dialog, which wires this button and
                // tv_no_configure.
                case R.id.tv_fish_eye_ap: {
                    startActivity(new Intent(m_context, MaApConfigFishEye265Activity.class));
                    m_dialogConfigureWifi.dismiss();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
    /**
     * Bound to the Looper of the thread that constructs the fragment; registered with NetManage in
     * onCreateView and again in registerHandler. Only MSG_XML_REPLY is acted on.
     */
    private Handler m_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Parsed XML reply from the network layer
                case NetManage.MSG_XML_REPLY: {
                    // The reply carries the parsed DOM and the label path of the request; the last
                    // label names the command and selects the branch below.
                    StructDocument stDocument = (StructDocument) msg.obj;
                    Document document = stDocument.getDocument();
                    String[] arrayLabels = stDocument.getArrayLabels();
                    // Assumes the label array has at least one element.
                    String lastLabel = arrayLabels[arrayLabels.length - 1];
                    // Dismissed for every reply, including list replies that never showed it, so a
                    // request that showed the dialog is closed by whichever reply arrives next.
                    if (m_loadingDialog.isShowing()) {
                        m_loadingDialog.dismiss();
                    }
                    // A successful delete triggers reqUpdateDeviceList, which is dropped if a
                    // refresh chain is already running.
                    if ("DelDev".equals(lastLabel)) {
                        if (XmlDevice.parseReqIsSuccess(document, arrayLabels)) {
                            reqUpdateDeviceList();
                        } else {
                            ToastUtil.showTips(R.string.all_ctrl_fail);
                        }
                    } else if ("GetAreaList".equals(lastLabel)) {
                        // Cleared as soon as the area reply arrives, whatever its result, so
                        // onResume does not start another refresh for the same request.
                        MaApplication.setIsUpdateAreaDevList(false);
                        // Parsing and database writes run in the AsyncTask background;
                        // onPostExecute continues the chain on the main thread.
                        new AsyncTask<StructDocument, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(StructDocument... params) {
                                StructDocument stDocument = params[0];
                                Document document = stDocument.getDocument();
                                String[] arrayLabels = stDocument.getArrayLabels();
                                HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(document, arrayLabels);
                                String strError = (String) hmData.get("Err");
                                // Stored only when Err is "00" and the number of Ln entries equals
                                // Total; for example Total "3" with three entries is stored and
                                // returns 100, while two entries return -1 even with Err "00".
                                if ("00".equals(strError)) {
                                    int s32Total = XmlDevice.changeStrToS32((String) hmData.get("Total"));
                                    List<HashMap<String, Object>> listMap = (List<HashMap<String, Object>>) hmData.get("Ln");
                                    if (listMap.size() == s32Total) {
                                        // Sub accounts keep their area list in separate
                                        // MaApplication and database slots from main accounts.
                                        if (USER_TYPE == 8) {
                                            MaApplication.setSubAreaList(listMap);
                                            m_dataBase.insertSubAreaInfo(listMap);
                                        } else {
                                            MaApplication.setMainAreaList(listMap);
                                            m_dataBase.insertAreaInfo(listMap);
                                        }
                                        return 100;
                                    }
                                }
                                return -1;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                if (result == 100) {
                                    // Cleared before the first page because reqGetDevList takes
                                    // its OffPos from this list's size.
                                    m_listMapCtrlDev.clear();
                                    reqGetDevList(m_s32ReqMarkMain);
                                } else {
                                    // A refused area list ends this refresh, so the next one can start
                                    m_bIsDevListUpdating = false;
                                    ToastUtil.showTips(R.string.login_fail);
                                }
                            }
                        }.execute(stDocument);
                    } else if ("GetDevList".equals(lastLabel)) {
                        // Runs once per page; each page's reply starts a new task that appends to
                        // m_listMapCtrlDev.
                        new AsyncTask<StructDocument, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(StructDocument... params) {
                                StructDocument stDocument = params[0];
                                Document document = stDocument.getDocument();
                                String[] arrayLabels = stDocument.getArrayLabels();
                                HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(document, arrayLabels);
                                String strError = (String) hmData.get("Err");
                                if ("00".equals(strError)) {
                                    int s32Total = XmlDevice.changeStrToS32((String) hmData.get("Total"));
                                    List<HashMap<String, Object>> listMap = (List<HashMap<String, Object>>) hmData.get("Ln");
                                    // Example: Total 25 with pages of 10 entries gives sizes 10
                                    // and 20 (returning 101 each time, next OffPos 10 then 20) and
                                    // then 25, which stores the list and returns 100.
                                    m_listMapCtrlDev.addAll(listMap);
                                    // Uses >= so a page that brings the count past Total still
                                    // ends the chain.
                                    if (m_listMapCtrlDev.size() >= s32Total) {
                                        if (USER_TYPE == 8) {
                                            MaApplication.setSubDevList(m_listMapCtrlDev);
                                            m_dataBase.insertSubDeviceInfo(m_listMapCtrlDev);
                                        } else {
                                            MaApplication.setMainDevList(m_listMapCtrlDev);
                                            m_dataBase.insertDeviceInfo(m_listMapCtrlDev);
                                        }
                                        // With P2P enabled NetProcess.update is called; otherwise
                                        // each device's connection mode is saved as 5 by DevId.
                                        if (SharedPreferencesUtil.isHaveP2p()) {
                                            NetProcess.update();
                                        } else {
                                            for (int i = 0; i < m_listMapCtrlDev.size(); i++) {
                                                SharedPreferencesUtil.saveConnectionMode((String) m_listMapCtrlDev.get(i).get("DevId"), 5);
                                            }
                                        }
                                        // Rebuilds m_listAreaDatas in the background from the
                                        // MaApplication lists just set; the adapter is rebuilt
                                        // from it by updateList in onPostExecute.
                                        initData();
                                        return 100;
                                    } else {
                                        // More pages remain to be fetched
                                        return 101;
                                    }
                                } else {
                                    return -1;
                                }
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                switch (result) {
                                    case 100: {
                                        // Clears the guard set in reqGetAreaList so the next
                                        // refresh can start.
                                        m_bIsDevListUpdating = false;
                                        if (m_bIsPullDownRefresh) {
                                            m_bIsPullDownRefresh = false;
                                            m_srlAreaDev.setRefreshing(false);
                                        }
                                        ToastUtil.showTips(R.string.setting_device_list_update_success);
                                        updateList();
                                        break;
                                    }
                                    case 101:
                                        // m_bIsDevListUpdating stays set across pages; the next
                                        // request takes the new list size as its OffPos.
                                        reqGetDevList(m_s32ReqMarkMain);
                                        break;
                                    case -1:
                                        m_bIsDevListUpdating = false;
                                        ToastUtil.showTips(R.string.login_fail);
                                        break;
                                    default:
                                        m_bIsDevListUpdating = false;
                                        ToastUtil.showTips(R.string.all_ctrl_fail);
                                        break;
                                }
                            }
                        }.execute(stDocument);
                    } else if ("GetAccountInfo".equals(lastLabel)) {
                        // Fetches the device's account info for the name dialog; only the first Ln
                        // entry is kept.
                        new AsyncTask<StructDocument, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(StructDocument... params) {
                                StructDocument stDocument = params[0];
                                Document document = stDocument.getDocument();
                                String[] arrayLabels = stDocument.getArrayLabels();
                                HashMap<String, Object> hmData = XmlDevice.parseLnList(document, arrayLabels);
                                String strError = XmlDevice.getStrValue((String) hmData.get("Err"));
                                if ("00".equals(strError)) {
                                    List<HashMap<String, String>> listMap = (List<HashMap<String, String>>) hmData.get("Ln");
                                    // The reply is expected to hold at least one Ln entry.
                                    m_hmCurrentDevInfo = listMap.get(0);
                                    return 100;
                                }
                                return -1;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                if (result == 100) {
                                    showEditNameDialog();
                                } else {
                                    ToastUtil.showTips(R.string.all_ctrl_fail);
                                }
                            }
                        }.execute(stDocument);
                    } else if ("ModifyAccountInfo".equals(lastLabel)) {
                        // Applies a confirmed alias change locally and redraws the area tree.
                        new AsyncTask<StructDocument, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(StructDocument... params) {
                                StructDocument stDocument = params[0];
                                Document document = stDocument.getDocument();
                                HashMap<String, String> map = XmlDevice.parseThird(document);
                                String strError = XmlDevice.getStrValue(map.get("Err"));
                                if ("00".equals(strError)) {
                                    // AccountId was sent by reqGetDevInfo as the device id;
                                    // getStrResult unwraps the stored value before it keys the
                                    // alias update.
                                    String strDevId = m_hmCurrentDevInfo.get("AccountId");
                                    DeviceUtil.updateDevAlias(XmlDevice.getStrResult(strDevId), m_strAlias);
                                    // initData rebuilds the tree data in the background so
                                    // updateList in onPostExecute shows the new alias.
                                    initData();
                                    return 100;
                                }
                                return -1;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                super.onPostExecute(result);
                                if (result == 100) {
                                    updateList();
                                } else {
                                    ToastUtil.showTips(R.string.all_ctrl_fail);
                                }
                            }
                        }.execute(stDocument);
                    } else if ("GetShareDevList".equals(lastLabel)) {
                        // Both share lists use this one command; the ReqMark echoed in the reply
                        // decides which tree is rebuilt.
                        if (XmlDevice.parseReqIsSuccess(document, arrayLabels)) {
                            int s32ReqMark = getReqMark(document);
                            if (s32ReqMark == REQ_MARK_SHARE) {
                                // Clears the stale flag so switching to the share tab does not
                                // request the list again.
                                SharedPreferencesUtil.saveUpdateShareNotification(false);
                                if (m_bIsPullDownRefresh) {
                                    m_bIsPullDownRefresh = false;
                                    m_srlShareDev.setRefreshing(false);
                                }
                                m_listShareDatas.clear();
                                // The tree root is the first main area; if that list is null or
                                // empty no root is added and m_s32ShareRootId keeps its previous
                                // value, which starts at 0.
                                List<HashMap<String, Object>> listMapArea = MaApplication.getMainAreaList();
                                if (listMapArea != null && listMapArea.size() > 0) {
                                    HashMap<String, Object> hmData = listMapArea.get(0);
                                    m_s32ShareRootId = XmlDevice.changeStrToS32((String) hmData.get("NodeId"));
                                    int s32ParentId = XmlDevice.changeStrToS32((String) hmData.get("ParentId"));
                                    String strNodeName = (String) hmData.get("NodeName");
                                    m_listShareDatas.add(new TreeBean(m_s32ShareRootId, s32ParentId, strNodeName, new HashMap<String, Object>()));
                                }
                                // One map entry per DevId, each holding the device's fields and an
                                // Sn list of recipient accounts.
                                Iterator iter = XmlDevice.parseLnSnList(document, arrayLabels, "DevId").entrySet().iterator();
                                // Devices get consecutive ids above the root, for example root 5
                                // gives devices 6, 7 and 8; each recipient leaf uses id -1 with
                                // its device's id as parent.
                                int s32DevParentId = m_s32ShareRootId + 1;
                                while (iter.hasNext()) {
                                    Map.Entry entry = (Map.Entry) iter.next();
                                    HashMap<String, Object> hmDev = (HashMap<String, Object>) entry.getValue();
                                    String strDevId = XmlDevice.getStrValue((String) hmDev.get("DevId"));
                                    m_listShareDatas.add(new TreeBean(s32DevParentId, m_s32ShareRootId, strDevId, hmDev));
                                    List<HashMap<String, String>> listHm = (List<HashMap<String, String>>) hmDev.get("Sn");
                                    if (listHm != null) {
                                        for (HashMap<String, String> hashMap : listHm) {
                                            String strToAccount = XmlDevice.getStrValue(hashMap.get("ToAccount"));
                                            // Recipient leaves carry no data map; the -1 id is
                                            // what showEditShareDeviceDialog uses to tell a leaf
                                            // from a device node.
                                            m_listShareDatas.add(new TreeBean(-1, s32DevParentId, strToAccount, null));
                                        }
                                    }
                                    s32DevParentId++;
                                }
                                // If the adapter constructor throws, handleMessage returns here
                                // and the list keeps its previous adapter without new listeners.
                                try {
                                    m_adapterShareTree = new ShareTreeListViewAdapter<TreeBean>(m_lvShareDev, m_context,
                                            m_listShareDatas, 10);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                m_lvShareDev.setAdapter(m_adapterShareTree);
                                // Any node but the root opens the unshare dialog, for a single
                                // recipient or all recipients of a device.
                                m_adapterShareTree.setOnShareTreeNodeLongClickListener(new ShareTreeListViewAdapter.OnShareTreeNodeLongClickListener() {
                                    @Override
                                    public void onLongClick(TreeNode treeNode, int s32Position) {
                                        if (treeNode.getId() != m_s32ShareRootId) {
                                            showEditShareDeviceDialog(treeNode);
                                        }
                                    }
                                });
                            } else if (s32ReqMark == REQ_MARK_OTHERS_SHARE) {
                                // Rebuilds the incoming-share tree: root area, then one node per
                                // sharing account, then each shared device under its account.
                                SharedPreferencesUtil.saveUpdateOthersShareNotification(false);
                                m_listOthersShareDatas.clear();
                                if (m_bIsPullDownRefresh) {
                                    m_bIsPullDownRefresh = false;
                                    m_srlOthersShareDev.setRefreshing(false);
                                }
                                HashMap<String, Object> hmData = XmlDevice.parseLnListNoType(document, arrayLabels);
                                List<HashMap<String, Object>> listMap = (List<HashMap<String, Object>>) hmData.get("Ln");
                                List<HashMap<String, Object>> listMapArea = MaApplication.getMainAreaList();
                                if (listMapArea != null && listMapArea.size() > 0) {
                                    HashMap<String, Object> hmDataArea = listMapArea.get(0);
                                    m_s32OthersShareRootId = XmlDevice.changeStrToS32((String) hmDataArea.get("NodeId"));
                                    int s32ParentId = XmlDevice.changeStrToS32((String) hmDataArea.get("ParentId"));
                                    String strNodeName = (String) hmDataArea.get("NodeName");
                                    m_listOthersShareDatas.add(new TreeBean(m_s32OthersShareRootId, s32ParentId, strNodeName, null));
                                }
                                int s32DevParentId = m_s32OthersShareRootId + 1;
                                if (listMap != null) {
                                    // Groups the shared devices under one node per sharing account
                                    HashMap<String, Integer> hmDataTemp = new HashMap();
                                    List<String> listDeviceId = new ArrayList<>();
                                    for (int i = 0; i < listMap.size(); i++) {
                                        HashMap<String, Object> hmDataItem = listMap.get(i);
                                        String strFromAccount = (String) hmDataItem.get("FromAccount");
                                        // The first device from an account adds that account's
                                        // node with the next id; later devices reuse it. Example:
                                        // entries (A,d1), (B,d2), (A,d3) with root 5 give A id 6
                                        // and B id 7, with d1 and d3 under 6 and d2 under 7.
                                        if (!hmDataTemp.containsKey(strFromAccount)) {
                                            m_listOthersShareDatas.add(new TreeBean(s32DevParentId, m_s32OthersShareRootId, strFromAccount, null));
                                            hmDataTemp.put(strFromAccount, s32DevParentId);
                                            s32DevParentId++;
                                        }
                                        String strDevId = (String) hmDataItem.get("DevId");
                                        listDeviceId.add(strDevId);
                                        m_listOthersShareDatas.add(new TreeBean(-1, hmDataTemp.get(strFromAccount), strDevId, hmDataItem));
                                    }
                                    // Every shared-in device id from this reply is written to the
                                    // database in one call.
                                    m_dataBase.insertShareDeviceId(listDeviceId);
                                }
                                try {
                                    m_adapterOthersShareTree = new TreeListViewAdapter<TreeBean>(m_lvOthersShareDev, m_context,
                                            m_listOthersShareDatas, 10);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                                m_lvOthersShareDev.setAdapter(m_adapterOthersShareTree);
                                // Taps closer than 1000 ms to the last accepted tap are ignored;
                                // the timestamp lives in this listener, so each rebuilt adapter
                                // starts afresh.
                                m_adapterOthersShareTree.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                                    private final int MIN_CLICK_DELAY_TIME = 1000;
                                    private long s64LastClickTime = 0;

                                    @Override
                                    public void onClick(TreeNode treeNode, int s32Position) {
                                        long s64CurrentTime = Calendar.getInstance().getTimeInMillis();
                                        // Example: accepted tap at 5000 ms, next at 5800 (gap 800)
                                        // is ignored, next at 6100 (gap 1100) is accepted. Only
                                        // accepted taps move the timestamp.
                                        if (s64CurrentTime - s64LastClickTime > MIN_CLICK_DELAY_TIME) {
                                            s64LastClickTime = s64CurrentTime;
                                            if (!AppUtil.isNetworkConnected()) {
                                                ToastUtil.showTips(R.string.alert_network_connect_fail);
                                            } else {
                                                HashMap<String, Object> hmData = treeNode.getHmData();
                                                // Root and account nodes were built with null data,
                                                // so only device leaves open a device screen.
                                                if (hmData != null) {
                                                    gotoDevActivity(hmData);
                                                }
                                            }
                                        }
                                    }
                                });
                                m_adapterOthersShareTree.setOnTreeNodeLongClickListener(new TreeListViewAdapter.OnTreeNodeLongClickListener() {
                                    @Override
                                    public void onLongClick(TreeNode treeNode, int s32Position) {
                                        if (treeNode.getId() != m_s32OthersShareRootId) {
                                            showEditOthersShareDeviceDialog(treeNode);
                                        }
                                    }
                                });
                            }
                        } else {
                            // On failure the spinner of the requested tab is stopped and its stale
                            // flag cleared, and a failure toast is shown; for the incoming list
                            // its data is cleared.
                            int s32ReqMark = getReqMark(document);
                            if (s32ReqMark == REQ_MARK_SHARE) {
                                SharedPreferencesUtil.saveUpdateShareNotification(false);
                                if (m_bIsPullDownRefresh) {
                                    m_bIsPullDownRefresh = false;
                                    m_srlShareDev.setRefreshing(false);
                                }
                            } else if (s32ReqMark == REQ_MARK_OTHERS_SHARE) {
                                SharedPreferencesUtil.saveUpdateOthersShareNotification(false);
                                m_listOthersShareDatas.clear();
                                if (m_bIsPullDownRefresh) {
                                    m_bIsPullDownRefresh = false;
                                    m_srlOthersShareDev.setRefreshing(false);
                                }
                            }
                            ToastUtil.showTips(R.string.all_ctrl_fail);
                        }
                    } else if ("ShareTo".equals(lastLabel)
                            || "UnShareTo".equals(lastLabel)) {
                        if (XmlDevice.parseReqIsSuccess(document, arrayLabels)) {
                            ToastUtil.showTips(R.string.all_ctrl_success);
                            reqGetShareDevList(REQ_MARK_SHARE);
                        } else {
                            ToastUtil.showTips(R.string.all_ctrl_fail);
                        }
                    } else if ("DelShare".equals(lastLabel)) {
                        if (XmlDevice.parseReqIsSuccess(document, arrayLabels)) {
                            ToastUtil.showTips(R.string.all_ctrl_success);
                            reqGetShareDevList(REQ_MARK_OTHERS_SHARE);
                        } else {
                            ToastUtil.showTips(R.string.all_ctrl_fail);
                        }
                    } else if ("GetJurisdiction".equals(lastLabel)) {
                        // Stores the Jurisdiction text only when Err is "00" and the text is
                        // longer than 65 characters; otherwise the reply is dropped. The returned
                        // string is unused.
                        new AsyncTask<StructDocument, Void, String>() {
                            @Override
                            protected String doInBackground(StructDocument... params) {
                                StructDocument stDocument = params[0];
                                Document document = stDocument.getDocument();
                                HashMap<String, String> mapLabel = XmlDevice.parseThird(document);
                                String strError = XmlDevice.getStrValue(mapLabel.get("Err"));
                                if ("00".equals(strError)) {
                                    String strJurisdiction = XmlDevice.getStrValue(mapLabel.get("Jurisdiction"));
                                    if (!TextUtils.isEmpty(strJurisdiction) && strJurisdiction.length() > 65) {
                                        SharedPreferencesUtil.saveJurisdictionData(strJurisdiction);
                                    }
                                }
                                return "";
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                super.onPostExecute(result);
                            }
                        }.execute(stDocument);
                    }
                    // Returning false lets the Handler's own handleMessage run as well, which does
                    // nothing for a plain Handler.
                    return false;
                }
            }
            return false;
        }
    });
    /**
     * Registered in onCreateView through registerBroadcastReceiver and unregistered in onDestroy;
     * runs on the main thread.
     */
    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if ("ACTION_UPDATE_ALARM_STATUS".equals(strAction)) {
                // Redraws the existing area rows without rebuilding the adapter or requesting
                // data.
                m_adapterAreaTree.myNotifyDataSetChanged();
            } else if ("ACTION_SHARE_NOTIFICATION".equals(strAction)) {
                // Types 0 and 1 mark both share lists stale and reload both, types 2 and 3 refresh
                // the area list, type 4 marks and reloads only the incoming list; any other value,
                // including the -1 default for a missing extra, is ignored.
                int s32ShareType = intent.getIntExtra("IT_SHARE_NOTIFICATION_TYPE", -1);
                switch (s32ShareType) {
                    case 0:
                    case 1:
                        SharedPreferencesUtil.saveUpdateShareNotification(true);
                        SharedPreferencesUtil.saveUpdateOthersShareNotification(true);
                        reqGetShareDevList(REQ_MARK_SHARE);
                        reqGetShareDevList(REQ_MARK_OTHERS_SHARE);
                        break;
                    case 2:
                    case 3:
                        reqUpdateDeviceList();
                        break;
                    case 4:
                        SharedPreferencesUtil.saveUpdateOthersShareNotification(true);
                        reqGetShareDevList(REQ_MARK_OTHERS_SHARE);
                        break;
                }
            } else if ("ACTION_UPDATE_MAIN_DEV_LIST".equals(strAction)) {
                reqUpdateDeviceList();
            } else if ("ACTION_APP_NO_LOGIN".equals(strAction)) {
                showNoLoginDialog();
            } else if ("ACTION_UPDATE_SERVER_INFO".equals(strAction)) {
                // Only result 100 refreshes the area list; the -1 default and any other code do
                // nothing.
                int s32ResultCode = intent.getIntExtra("IT_ACCESS_TOKEN_UPDATE", -1);
                switch (s32ResultCode) {
                    case 100:
                        reqUpdateDeviceList();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Receives the delayed message posted by the area pull-down, 10 seconds after the swipe.
     */
    private Handler m_handlerUi = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Stops a pull-down refresh that got no reply in time
            if (m_bIsPullDownRefresh) {
                // If the spinner still runs, the reply never ended the chain, so the guard is
                // dropped too and the next refresh can start; if the reply already came, the flag
                // is false and nothing happens.
                if (m_srlAreaDev.isRefreshing()) {
                    m_bIsDevListUpdating = false;
                    m_srlAreaDev.setRefreshing(false);
                }
                m_bIsPullDownRefresh = false;
            }
            return false;
        }
    });
    private CustomSliderView m_customSliderView;
    /**
     * Shows the chosen tab's layout and hides the other two; share lists are requested only when
     * no adapter exists yet or the list was marked stale, and the choice is saved to preferences.
     */
    private RadioGroup.OnCheckedChangeListener m_onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int s32CheckedId) {
            switch (s32CheckedId) {
                case R.id.rb_area_dev: {
                    m_srlAreaDev.setVisibility(View.VISIBLE);
                    m_srlOthersShareDev.setVisibility(View.INVISIBLE);
                    m_srlShareDev.setVisibility(View.INVISIBLE);
                    SharedPreferencesUtil.saveMainListViewSelect(SELECT_MARK_AREA);
                    break;
                }
                case R.id.rb_others_shared_device: {
                    m_srlAreaDev.setVisibility(View.INVISIBLE);
                    m_srlOthersShareDev.setVisibility(View.VISIBLE);
                    m_srlShareDev.setVisibility(View.INVISIBLE);
                    if (m_adapterOthersShareTree == null || SharedPreferencesUtil.isUpdateOthersShareNotification()) {
                        reqGetShareDevList(REQ_MARK_OTHERS_SHARE);
                    }
                    SharedPreferencesUtil.saveMainListViewSelect(SELECT_MARK_OTHERS_SHARE);
                    break;
                }
                case R.id.rb_shared_device: {
                    m_srlAreaDev.setVisibility(View.INVISIBLE);
                    m_srlOthersShareDev.setVisibility(View.INVISIBLE);
                    m_srlShareDev.setVisibility(View.VISIBLE);
                    if (m_adapterShareTree == null || SharedPreferencesUtil.isUpdateShareNotification()) {
                        reqGetShareDevList(REQ_MARK_SHARE);
                    }
                    SharedPreferencesUtil.saveMainListViewSelect(SELECT_MARK_SHARE);
                    break;
                }
                default:
                    break;
            }
        }
    };
    private AlertDialog m_dialogConfigureWifi;
    private TextView m_tvAddress;
    private TextView m_tvWeather;
    private TextView m_tvTemperature;

    /**
     * Order matters: m_handler is registered with NetManage before updateData sends any request,
     * and m_listMapCtrlDev is created before registerBroadcastReceiver and updateData, whose
     * refreshes end in the GetDevList branch that appends to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_area, container, false);
        m_lvAreaDev = (ListView) view.findViewById(R.id.lv_area_dev);
        m_srlAreaDev = (SwipeRefreshLayout) view.findViewById(R.id.srl_area_dev);
        m_srlAreaDev.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        // All later dialogs, requests and receiver registration use this context.
        m_context = getContext();
        m_dataBase = new MaDataBase();
        m_listAreaDatas = new ArrayList<TreeBean>();
        m_listShareDatas = new ArrayList<TreeBean>();
        m_listOthersShareDatas = new ArrayList<TreeBean>();
        m_lvShareDev = (ListView) view.findViewById(R.id.lv_share_dev);
        m_lvOthersShareDev = (ListView) view.findViewById(R.id.lv_others_share_dev);
        m_srlShareDev = (SwipeRefreshLayout) view.findViewById(R.id.srl_share_dev);
        m_srlOthersShareDev = (SwipeRefreshLayout) view.findViewById(R.id.srl_others_share_dev);
        m_srlShareDev.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                m_bIsPullDownRefresh = true;
                reqGetShareDevList(REQ_MARK_SHARE);
            }
        });
        m_srlOthersShareDev.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                m_bIsPullDownRefresh = true;
                reqGetShareDevList(REQ_MARK_OTHERS_SHARE);
            }
        });
        ((RadioGroup) view.findViewById(R.id.rg_main_list)).setOnCheckedChangeListener(m_onCheckedChangeListener);
        m_tvAddress = (TextView) view.findViewById(R.id.tv_address);
        m_tvWeather = (TextView) view.findViewById(R.id.tv_weather);
        m_tvTemperature = (TextView) view.findViewById(R.id.tv_temperature);
        m_loadingDialog = new LoadingDialog(m_context);
        NetManage.getSingleton().registerAreaHandler(m_handler);
        // An area pull-down sets the flag, starts a refresh and arms a 10 second timeout in
        // m_handlerUi; the share layouts have no such timeout.
        m_srlAreaDev.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                m_bIsPullDownRefresh = true;
                reqUpdateDeviceList();
                m_handlerUi.sendEmptyMessageDelayed(0, 10000L);
            }
        });
        m_lvAreaDev.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Saves the first visible row when scrolling stops so updateList can restore
                    // it after the adapter is rebuilt.
                    MaApplication.setMainListViewPosition(m_lvAreaDev.getFirstVisiblePosition());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        m_locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        m_customSliderView = (CustomSliderView) view.findViewById(R.id.custom_slider_view);
        // Starts hidden; reqSliderAdver only supplies images, and visibility changes only through
        // setSliderViewVisible and setSliderViewGone.
        m_customSliderView.setVisibility(View.GONE);
        reqSliderAdver();
        // With the network provider off only a notice is shown; with it on, updates are requested
        // every 60000 ms with no minimum distance, and only if coarse location is already granted,
        // otherwise no weather is loaded.
        if (!m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationDialog();
        } else if (ContextCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0, this);
        }
        m_listMapCtrlDev = new ArrayList<HashMap<String, Object>>();
        registerBroadcastReceiver();
        updateData();
        return view;
    }

    /**
     * Null-checked because callers may reach the fragment before onCreateView has found the view.
     */
    public void setSliderViewGone() {
        if (m_customSliderView != null) {
            m_customSliderView.setVisibility(View.GONE);
        }
    }

    public void setSliderViewVisible() {
        if (m_customSliderView != null) {
            m_customSliderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the device UUID as Token and the account as both ReqAccount and UserId; the reply is
     * handled in the GetJurisdiction branch.
     */
    private void reqGetJurisdiction() {
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("Token", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("UserId", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        StructTask stTask = new StructTask();
        stTask.setCmd(3);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("GetJurisdiction");
        stTask.setMapLabel(mapLabel);
        stTask.setTapDef(200);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Notice only: the single button just cancels the dialog, and outside touches do not close it.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle(R.string.all_tips);
        builder.setMessage(R.string.recorder_no_location);
        builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Runs only when ads are enabled; posts a JSON query with 3000 ms connect and read timeouts. A
     * non-200 status or any exception leaves the result null, which parseData ignores. AreaId is 1
     * for USER_TYPE 9, else the area id saved by initData.
     */
    private void reqSliderAdver() {
        final String strAdverPath = AppUtil.getAdverPath();
        if (SharedPreferencesUtil.isShowAd()) {
            new AsyncTask<String, Integer, String>() {
                @Override
                protected String doInBackground(String... strings) {
                    String strResult = null;
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        httpClient.getParams().setParameter("http.connection.timeout", 3000);
                        httpClient.getParams().setParameter("http.socket.timeout", 3000);
                        HttpPost httpPost = new HttpPost(strAdverPath);
                        JSONObject obj = new JSONObject();
                        obj.put("Cmd", "SelectAdvertisement");
                        obj.put("Total", 0);
                        obj.put("Offset", 0);
                        obj.put("Size", 1);
                        obj.put("Account", SharedPreferencesUtil.getAccount());
                        obj.put("CustomId", SharedPreferencesUtil.getLoginCustomId());
                        obj.put("AreaId", USER_TYPE == 9 ? 1 : SharedPreferencesUtil.getAreaId());
                        obj.put("SelectType", 3);
                        httpPost.setEntity(new StringEntity(obj.toString()));
                        LogUtil.d("Post:" + obj.toString());
                        HttpResponse httpResponse = httpClient.execute(httpPost);
                        int s32Code = httpResponse.getStatusLine().getStatusCode();
                        if (s32Code != 200) {
                            LogUtil.d("ResponseCode:" + s32Code);
                        } else {
                            strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return strResult;
                }

                @Override
                protected void onPostExecute(String strResult) {
                    LogUtil.d("Response:" + strResult);
                    parseData(strResult);
                    super.onPostExecute(strResult);
                }
            }.execute();
        }
    }

    /**
     * Expects ListData[0].PicUrlData[].PicUrl; empty URLs are skipped, for example two entries
     * with one empty PicUrl give a one-image list, and the slider is updated only if a URL
     * remains. A missing key throws and is swallowed.
     */
    private void parseData(String strRecv) {
        try {
            if (!TextUtils.isEmpty(strRecv)) {
                List<String> listData = new ArrayList();
                JSONArray jsonPicUrlArray = new JSONObject(strRecv).getJSONArray("ListData").getJSONObject(0).getJSONArray("PicUrlData");
                for (int i = 0; i < jsonPicUrlArray.length(); i++) {
                    String s = jsonPicUrlArray.getJSONObject(i).getString("PicUrl");
                    if (!TextUtils.isEmpty(s)) {
                        listData.add(s);
                    }
                }
                if (listData.size() > 0) {
                    m_customSliderView.setImagesUrl(listData, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes only when MaApplication flags it; if updateData already started a chain, the guard
     * in reqGetAreaList drops this second request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MaApplication.isUpdateAreaDevList()) {
            reqUpdateDeviceList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Opens the device an alarm pointed at, once: the id and flag are cleared before navigating.
     * If no device in the list matches, both stay set for the next updateList.
     */
    public void gotoAlarmDevActivity() {
        String strAlarmDevId = MaApplication.getAlarmDevId();
        if (!TextUtils.isEmpty(strAlarmDevId) && MaApplication.isGoToAlarmDevActivity()) {
            List<HashMap<String, Object>> listMapDev = MaApplication.getCtrlDevList();
            if (listMapDev != null) {
                for (int i = 0; i < listMapDev.size(); i++) {
                    HashMap<String, Object> hmData = listMapDev.get(i);
                    if (hmData != null && hmData.get("DevId").equals(strAlarmDevId)) {
                        MaApplication.setAlarmDevId("");
                        MaApplication.setIsGoToAlarmDevActivity(false);
                        gotoDevActivity(hmData);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Areas become nodes keyed by NodeId and ParentId; devices become leaves with id -1 under
     * their ParentId, carrying the device map that the click and long-press handlers read.
     */
    private void initData() {
        m_listAreaDatas.clear();
        List<HashMap<String, Object>> listMapArea = MaApplication.getCtrlAreaList();
        List<HashMap<String, Object>> listMapDev = MaApplication.getCtrlDevList();
        for (int i = 0; i < listMapArea.size(); i++) {
            HashMap<String, Object> hmData = listMapArea.get(i);
            int s32NodeId = XmlDevice.changeStrToS32((String) hmData.get("NodeId"));
            int s32ParentId = XmlDevice.changeStrToS32((String) hmData.get("ParentId"));
            // Called for every area, so after the loop the saved area id is the NodeId of the last
            // area in the list.
            SharedPreferencesUtil.saveAreaId(s32NodeId);
            String strNodeName = (String) hmData.get("NodeName");
            m_listAreaDatas.add(new TreeBean(s32NodeId, s32ParentId, strNodeName, null));
        }
        for (int i = 0; i < listMapDev.size(); i++) {
            HashMap<String, Object> hmData = listMapDev.get(i);
            int s32NodeId = -1;
            int s32ParentId = XmlDevice.changeStrToS32((String) hmData.get("ParentId"));
            String strDevId = (String) hmData.get("DevId");
            m_listAreaDatas.add(new TreeBean(s32NodeId, s32ParentId, strDevId, hmData));
        }
    }

    /**
     * Builds a new adapter and new listeners on every call, restores the saved scroll row, then
     * checks for a pending alarm device.
     */
    private void updateList() {
        try {
            m_adapterAreaTree = new TreeListViewAdapter<TreeBean>(m_lvAreaDev, m_context,
                    m_listAreaDatas, 10);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        m_lvAreaDev.setAdapter(m_adapterAreaTree);
        m_adapterAreaTree.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
            // Same 1000 ms tap filter as the incoming-share tree, kept per listener.
            private final int MIN_CLICK_DELAY_TIME = 1000;
            private long s64LastClickTime = 0;

            @Override
            public void onClick(TreeNode treeNode, int s32Position) {
                long s64CurrentTime = Calendar.getInstance().getTimeInMillis();
                if (s64CurrentTime - s64LastClickTime > MIN_CLICK_DELAY_TIME) {
                    s64LastClickTime = s64CurrentTime;
                    if (!AppUtil.isNetworkConnected()) {
                        ToastUtil.showTips(R.string.alert_network_connect_fail);
                    } else {
                        HashMap<String, Object> hmData = treeNode.getHmData();
                        if (hmData != null) {
                            gotoDevActivity(hmData);
                        }
                    }
                }
            }
        });
        m_adapterAreaTree.setOnTreeNodeLongClickListener(new TreeListViewAdapter.OnTreeNodeLongClickListener() {
            @Override
            public void onLongClick(TreeNode treeNode, int s32Position) {
                // Area nodes have null data, so only device leaves open the edit dialog.
                HashMap<String, Object> hmData = treeNode.getHmData();
                if (hmData != null) {
                    showEditDeviceDialog(hmData);
                }
            }
        });
        int s32Position = MaApplication.getMainListViewPosition();
        // Example: a saved row of 12 with 20 rows is restored; with 8 rows the saved position is
        // reset to 0 instead.
        if (m_listAreaDatas.size() >= s32Position) {
            m_lvAreaDev.setSelection(s32Position);
        } else {
            MaApplication.setMainListViewPosition(0);
        }
        gotoAlarmDevActivity();
    }

    /**
     * Offline devices of supported types offer Wi-Fi setup; online devices open a screen chosen by
     * DevType, with the device map passed as IT_HMDATA and its DevId saved as the current device.
     */
    private void gotoDevActivity(HashMap<String, Object> hmData) {
        int s32DevState = XmlDevice.changeStrToS32((String) hmData.get("DevState"));
        long s64DevType = XmlDevice.changeStrToS64((String) hmData.get("DevType"));
        // Offline devices offer Wi-Fi configuration instead of opening
        if (s32DevState == 0) {
            if (DeviceUtil.checkIsWiFiPanel(s64DevType)) {
                // Type 0 makes tv_smart and tv_ap offer the two-host choice dialogs.
                showConfigureWifiDialog(0);
            } else if (DeviceUtil.checkIsHiFiPanel(s64DevType) || DeviceUtil.checkIsHiFiMiniPanel(s64DevType) || DeviceUtil.checkIsWiFiGsm65Panel(s64DevType)) {
                showHiFiConfigureWifiDialog();
            } else if (DeviceUtil.checkIsDoorBellH265(s64DevType)) {
                showDoorBellConfigureWifiDialog();
            } else {
                ToastUtil.showTips(R.string.all_dev_offline);
            }
        } else {
            Intent intent;
            // Checks run in this order and the first match picks the activity; a type matching
            // none opens MaVideoActivity.
            if (DeviceUtil.checkIsPanel(s64DevType)) {
                if (DeviceUtil.checkIsMaxPanel(s64DevType)) {
                    intent = new Intent(m_context, MaB2cIndex7688NewActivity.class);
                } else {
                    intent = new Intent(m_context, MaB2cIndexNewActivity.class);
                }
            } else if (DeviceUtil.checkIsGsS2(s64DevType)) {
                intent = new Intent(m_context, GsS2Activity.class);
            } else if (DeviceUtil.checkIsFishEye(s64DevType)) {
                intent = new Intent(m_context, MaFishEyeExActivity.class);
            } else if (DeviceUtil.checkIsIpc(s64DevType)) {
                intent = new Intent(m_context, MaIpcVideoActivity.class);
            } else if (DeviceUtil.checkIsSmartRemote(s64DevType)) {
                intent = new Intent(m_context, MaSmartRemoteActivity.class);
            } else if (DeviceUtil.checkIsSmartGateway(s64DevType)) {
                intent = new Intent(m_context, MaSmartGatewayActivity.class);
            } else if (DeviceUtil.checkIsSmartAccess(s64DevType)) {
                intent = new Intent(m_context, MaSmartAccessActivity.class);
            } else if (DeviceUtil.checkIsAndroidHost(s64DevType)) {
                intent = new Intent(m_context, MaAndroidHostMainActivity.class);
            } else if (DeviceUtil.checkIsDvrGd(s64DevType)) {
                intent = new Intent(m_context, GdMainActivity.class);
            } else if (DeviceUtil.checkIsHiFiPanel(s64DevType)) {
                intent = new Intent(m_context, MaHiFiHostCtrlNewActivity.class);
            } else if (DeviceUtil.checkIsHiFiMiniPanel(s64DevType)) {
                intent = new Intent(m_context, MaHiFiMiniHostCtrlNewActivity.class);
            } else if (DeviceUtil.checkIsWiFiGsm65Panel(s64DevType)) {
                intent = new Intent(m_context, MaB2cIndexNewActivity.class);
            } else if (DeviceUtil.checkIsWiFiGdHostPanel(s64DevType)) {
                intent = new Intent(m_context, HbB2cIndexNewActivity.class);
            } else if (DeviceUtil.checkIs99H265(s64DevType)) {
                intent = new Intent(m_context, MaIpcVideoEasyActivity.class);
            } else {
                intent = new Intent(m_context, MaVideoActivity.class);
            }
            intent.putExtra("IT_HMDATA", hmData);
            startActivity(intent);
            MaApplication.setCtrlDevId((String) hmData.get("DevId"));
        }
    }

    /**
     * Public so other screens can open the setup dialog with a type; the type is read by the
     * tv_smart and tv_ap handlers.
     */
    public void showConfigureWifiDialog(int configType) {
        m_s32AdditionalFeaturesType = configType;
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_configure_wifi, null);
        ViewUtil.setViewListener(view, R.id.tv_ap, m_onClickListener);
        ViewUtil.setViewListener(view, R.id.tv_smart, m_onClickListener);
        ViewUtil.setViewListener(view, R.id.tv_no_configure, m_onClickListener);
        // All three setup dialogs are stored in m_dialogConfigureWifi, which each of their buttons
        // dismisses.
        m_dialogConfigureWifi = builder.create();
        m_dialogConfigureWifi.setView(view, 0, 0, 0, 0);
        m_dialogConfigureWifi.show();
    }

    /**
     * Only the smart setup and no-setup buttons are wired in this layout.
     */
    private void showHiFiConfigureWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_configure_wifi_hifi, null);
        ViewUtil.setViewListener(view, R.id.tv_smart, m_onClickListener);
        ViewUtil.setViewListener(view, R.id.tv_no_configure, m_onClickListener);
        m_dialogConfigureWifi = builder.create();
        m_dialogConfigureWifi.setView(view, 0, 0, 0, 0);
        m_dialogConfigureWifi.show();
    }

    /**
     * Offers only the fish-eye access-point setup and the no-setup button.
     */
    public void showDoorBellConfigureWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_configure_wifi_door_bell_265, null);
        ViewUtil.setViewListener(view, R.id.tv_fish_eye_ap, m_onClickListener);
        ViewUtil.setViewListener(view, R.id.tv_no_configure, m_onClickListener);
        m_dialogConfigureWifi = builder.create();
        m_dialogConfigureWifi.setView(view, 0, 0, 0, 0);
        m_dialogConfigureWifi.show();
    }

    /**
     * Every action button is tagged with the same device map, which m_onClickListener reads for
     * DevId and NodeId.
     */
    private void showEditDeviceDialog(HashMap<String, Object> hmData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_area_dev_edit, null);
        TextView tvDeleteDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_delete_dev, m_onClickListener);
        TextView tvEditDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_edit_dev, m_onClickListener);
        // Only USER_TYPE 8 gets the visible assign button; every other type falls to default.
        switch (USER_TYPE) {
            case 8: {
                TextView tvAssignDev = (TextView) ViewUtil.setViewListener(view, R.id.tv_assign_dev, m_onClickListener);
                tvAssignDev.setVisibility(View.VISIBLE);
                tvAssignDev.setTag(hmData);
            }
            default:
                break;
        }
        tvDeleteDev.setTag(hmData);
        tvEditDev.setTag(hmData);
        ViewUtil.setViewListener(view, R.id.tv_share_dev, m_onClickListener).setTag(hmData);
        ViewUtil.setViewListener(view, R.id.tv_alarm_switch, m_onClickListener).setTag(hmData);
        ViewUtil.setViewListener(view, R.id.tv_upload_pictures, m_onClickListener).setTag(hmData);
        ViewUtil.setViewListener(view, R.id.tv_policy, m_onClickListener).setTag(hmData);
        ViewUtil.setViewListener(view, R.id.tv_cancel_edit_dev, m_onClickListener);
        m_dialogEditDev = builder.create();
        m_dialogEditDev.setView(view, 0, 0, 0, 0);
        m_dialogEditDev.show();
    }

    /**
     * A recipient leaf (id -1) gets the single unshare button; a device node hides it and shows
     * the unshare-all button. Outside touches do not close the dialog.
     */
    private void showEditShareDeviceDialog(TreeNode treeNode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_share_dev_edit, null);
        if (treeNode.getId() == -1) {
            TextView tvUnShareSingle = (TextView) ViewUtil.setViewListener(view, R.id.tv_unshare_single, m_onClickListener);
            tvUnShareSingle.setTag(treeNode);
        } else {
            view.findViewById(R.id.tv_unshare_single).setVisibility(View.GONE);
            TextView tvUnShareMultiple = (TextView) ViewUtil.setViewListener(view, R.id.tv_unshare_multiple, m_onClickListener);
            tvUnShareMultiple.setVisibility(View.VISIBLE);
            tvUnShareMultiple.setTag(treeNode);
        }
        ViewUtil.setViewListener(view, R.id.tv_cancel_unshare, m_onClickListener);
        m_dialogEditShareDev = builder.create();
        m_dialogEditShareDev.setCanceledOnTouchOutside(false);
        m_dialogEditShareDev.setView(view, 0, 0, 0, 0);
        m_dialogEditShareDev.show();
    }

    private void showEditOthersShareDeviceDialog(TreeNode treeNode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_others_share_dev_edit, null);
        // Leaves get delete and alarm-switch buttons; account nodes get only the delete-all button
        // for that sharing account.
        if (treeNode.getId() == -1) {
            TextView tvUnShareSingle = (TextView) ViewUtil.setViewListener(view, R.id.tv_delete_shared_single, m_onClickListener);
            tvUnShareSingle.setTag(treeNode);
            View vAlarmSwitch = ViewUtil.setViewListener(view, R.id.tv_others_share_dev_alarm_switch, m_onClickListener);
            vAlarmSwitch.setVisibility(View.VISIBLE);
            vAlarmSwitch.setTag(treeNode);
        } else {
            view.findViewById(R.id.tv_delete_shared_single).setVisibility(View.GONE);
            TextView tvUnShareMultiple = (TextView) ViewUtil.setViewListener(view, R.id.tv_delete_shared_multiple, m_onClickListener);
            tvUnShareMultiple.setVisibility(View.VISIBLE);
            tvUnShareMultiple.setTag(treeNode);
        }
        ViewUtil.setViewListener(view, R.id.tv_cancel_delete_shared, m_onClickListener);
        m_dialogEditOthersShareDev = builder.create();
        m_dialogEditOthersShareDev.setCanceledOnTouchOutside(false);
        m_dialogEditOthersShareDev.setView(view, 0, 0, 0, 0);
        m_dialogEditOthersShareDev.show();
    }

    /**
     * Pre-fills the current alias from m_hmCurrentDevInfo when it is not empty.
     */
    private void showEditNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_device_edit_name, null);
        ViewUtil.setViewListener(view, R.id.tv_sure, m_onClickListener);
        m_etEditName = (EditText) view.findViewById(R.id.et_edit_name);
        String strAlias = XmlDevice.getStrValue(m_hmCurrentDevInfo.get("Alias"));
        if (!TextUtils.isEmpty(strAlias)) {
            m_etEditName.setText(strAlias);
        }
        ViewUtil.setViewListener(view, R.id.tv_cancel_edit_name, m_onClickListener);
        m_dialogEditName = builder.create();
        m_dialogEditName.setCanceledOnTouchOutside(false);
        m_dialogEditName.setView(view, 0, 0, 0, 0);
        m_dialogEditName.show();
    }

    /**
     * Public entry to fill the share dialog's account field, for example from a scan result; the
     * cursor moves to the end. Does nothing before any share dialog has been opened.
     */
    public void setShareDevDialogAccount(String account) {
        if (m_etToAccount != null) {
            m_etToAccount.setText(account);
            m_etToAccount.setSelection(account.length());
        }
    }

    private void showShareDevDialog(final String devId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        View view = View.inflate(m_context, R.layout.dialog_device_share, null);
        m_etToAccount = (EditText) view.findViewById(R.id.et_to_account);
        ViewUtil.setViewListener(view, R.id.iv_scan, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, MaCaptureActivity.class);
                // Starts the scanner with ACTIVITY_CLASS 3; the scanned account is expected back
                // through setShareDevDialogAccount.
                intent.putExtra("ACTIVITY_CLASS", 3);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.all_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // A null listener here so the real one can be attached after show().
        builder.setPositiveButton(R.string.all_sure, null);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(view, 0, 0, 0, 0);
        // show() must run first, since AlertDialog creates its buttons only when shown and
        // getButton would return null before that.
        alertDialog.show();
        // Own listener so the dialog stays open when the account is empty
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strToAccount = m_etToAccount.getText().toString().trim();
                if (TextUtils.isEmpty(strToAccount)) {
                    ToastUtil.showTips(R.string.register_null_hint);
                } else {
                    alertDialog.dismiss();
                    reqShareDevice(devId, strToAccount);
                }
            }
        });
    }

    /**
     * Shows the loading dialog, which m_handler dismisses on the next reply; the DelDev reply
     * triggers a refresh on success.
     */
    private void reqDeleteDevice(String strDev, int s32NodeId) {
        m_loadingDialog.show();
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("DevId", XmlDevice.setStrValue(strDev));
        mapLabel.put("AreaId", XmlDevice.setS32Value(s32NodeId));
        mapLabel.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        StructTask stTask = new StructTask();
        stTask.setCmd(3);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("DelDev");
        stTask.setMapLabel(mapLabel);
        stTask.setTapDef(245);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Shares one device with one account; the ShareTo reply reloads the outgoing share list on
     * success.
     */
    private void reqShareDevice(String strDev, String strAccount) {
        m_loadingDialog.show();
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("Token", XmlDevice.setStrValue("APP"));
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("DevId", XmlDevice.setStrValue(strDev));
        mapLabel.put("ToAccount", XmlDevice.setStrValue(strAccount));
        mapLabel.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        StructTask stTask = new StructTask();
        stTask.setCmd(3);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("ShareTo");
        stTask.setMapLabel(mapLabel);
        stTask.setTapDef(513);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * ToAccount holds the comma-delimited account list built in m_onClickListener, one account or
     * all recipients of a device.
     */
    private void reqUnShareTo(String strDev, String strAccount) {
        m_loadingDialog.show();
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("Token", XmlDevice.setStrValue("APP"));
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("DevId", XmlDevice.setStrValue(strDev));
        mapLabel.put("ToAccount", XmlDevice.setStrValue(strAccount));
        mapLabel.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        StructTask stTask = new StructTask();
        stTask.setCmd(3);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("UnShareTo");
        stTask.setMapLabel(mapLabel);
        stTask.setTapDef(514);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * An empty DevId is used when a whole sharing account's node is removed.
     */
    private void reqDelShare(String strDev, String strAccount) {
        m_loadingDialog.show();
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("Token", XmlDevice.setStrValue("APP"));
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("FromAccount", XmlDevice.setStrValue(strAccount));
        mapLabel.put("DevId", XmlDevice.setStrValue(strDev));
        mapLabel.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        StructTask stTask = new StructTask();
        stTask.setCmd(3);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("DelShare");
        stTask.setMapLabel(mapLabel);
        stTask.setTapDef(515);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Guards against a missing GetAccountInfo result; otherwise it adds ReqAccount and Alias to
     * that map in place and sends the whole map as the request labels.
     */
    private void reqEditDeviceInfo(String strAlias) {
        if (m_hmCurrentDevInfo == null) {
            m_dialogEditName.dismiss();
            ToastUtil.showTips(R.string.all_ctrl_fail);
        } else {
            m_loadingDialog.show();
            m_hmCurrentDevInfo.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
            m_hmCurrentDevInfo.put("Alias", XmlDevice.setStrValue(strAlias));
            StructTask stTask = new StructTask();
            stTask.setCmd(3);
            stTask.setSecondLabel("Pat");
            stTask.setThirdLabel("ModifyAccountInfo");
            stTask.setMapLabel(m_hmCurrentDevInfo);
            stTask.setTapDef(243);
            TaskDispatcher.getInstance().addTask(stTask);
        }
    }

    /**
     * The only place the refresh guard is set; a call while a chain runs is dropped without any
     * reply.
     */
    private void reqGetAreaList(int s32ReqMark) {
        if (!m_bIsDevListUpdating) {
            m_bIsDevListUpdating = true;
            HashMap<String, String> mapLabel = new HashMap<String, String>();
            mapLabel.put("Account", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
            mapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
            StructTask stTask = new StructTask();
            stTask.setCmd(2);
            stTask.setSecondLabel("Pat");
            stTask.setThirdLabel("GetAreaList");
            stTask.setMapLabel(mapLabel);
            stTask.setResId(R.array.GetAreaList);
            stTask.setTapDef(7);
            TaskDispatcher.getInstance().addTask(stTask);
        }
    }

    /**
     * OffPos is the number of devices already collected: 0 on the first page because the area
     * reply clears the list, then the running total.
     */
    private void reqGetDevList(int s32ReqMark) {
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("Account", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
        mapLabel.put("OffPos", XmlDevice.setS32Value(m_listMapCtrlDev.size()));
        StructTask stTask = new StructTask();
        stTask.setCmd(2);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("GetDevList");
        stTask.setMapLabel(mapLabel);
        stTask.setResId(R.array.GetDevList);
        stTask.setTapDef(8);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Not guarded, so pull-downs, tab switches and broadcasts can each send one; replies are told
     * apart only by ReqMark.
     */
    private void reqGetShareDevList(int s32ReqMark) {
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("ReqMark", XmlDevice.setS32Value(s32ReqMark));
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("Filter", XmlDevice.setS32Value(0));
        mapLabel.put("OffPos", XmlDevice.setS32Value(0));
        mapLabel.put("GetNum", XmlDevice.setS32Value(-1));
        mapLabel.put("ReqType", XmlDevice.setS32Value(0));

        StructTask stTask = new StructTask();
        stTask.setCmd(2);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("GetShareDevList");
        stTask.setMapLabel(mapLabel);
        stTask.setResId(R.array.GetShareDevList);
        stTask.setTapDef(516);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Requests account info for the device by sending its DevId as AccountId with ReqType 6; the
     * reply opens the name dialog.
     */
    private void reqGetDevInfo(String strDev) {
        HashMap<String, String> mapLabel = new HashMap<String, String>();
        mapLabel.put("ReqAccount", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        mapLabel.put("IsOnlyTotal", "BOL|F");
        mapLabel.put("ReqType", XmlDevice.setS32Value(6));
        mapLabel.put("AccountId", XmlDevice.setStrValue(strDev));

        StructTask stTask = new StructTask();
        stTask.setCmd(3);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("GetAccountInfo");
        stTask.setMapLabel(mapLabel);
        stTask.setTapDef(14);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Item 0 opens the blue-host setup and item 1 the color-host setup; the list dialog is
     * dismissed after either.
     */
    private void showSelectWifiConfigDialog() {
        final String[] items = new String[]{getString(R.string.smartconfig_blue_host), getString(R.string.smartconfig_color_host)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        dialog.setTitle(R.string.smartconfig_dialog_select_title);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        startActivity(new Intent(m_context, MaWifiSmartConfigActivity.class));
                        break;
                    }
                    case 1: {
                        startActivity(new Intent(m_context, MaWifiSmartConfigEsptouchActivity.class));
                        break;
                    }
                }
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    /**
     * Same two choices as showSelectWifiConfigDialog, leading to the access-point setup
     * activities.
     */
    private void showSelectWifiApDialog() {
        final String[] items = new String[]{getString(R.string.smartconfig_blue_host), getString(R.string.smartconfig_color_host)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
        dialog.setTitle(R.string.smartconfig_dialog_select_title);
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        startActivity(new Intent(m_context, MaApConfigActivity.class));
                        break;
                    }
                    case 1: {
                        startActivity(new Intent(m_context, MaApConfigColorHostActivity.class));
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Reads back which share list the reply belongs to
    private int getReqMark(Document document) {
        // Reads ReqMark by absolute path; returns 0 when the node is missing or the expression
        // fails, which matches neither REQ_MARK value.
        XPath path = XPathFactory.newInstance().newXPath();
        try {
            Node node = (Node) path.evaluate("/Root/Pat/GetShareDevList/ReqMark", document, XPathConstants.NODE);
            if (node != null) {
                return XmlDevice.getResultValue(node);
            }
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered; earlier versions use the plain form.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_MAIN_DEV_LIST");
        intentFilter.addAction("ACTION_UPDATE_ALARM_STATUS");
        intentFilter.addAction("ACTION_SHARE_NOTIFICATION");
        intentFilter.addAction("ACTION_UPDATE_SERVER_INFO");
        intentFilter.addAction("ACTION_APP_NO_LOGIN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_context.registerReceiver(m_broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            m_context.registerReceiver(m_broadcastReceiver, intentFilter);
        }
    }

    /**
     * Shows the cached MaApplication lists first, so the tree appears before any reply, then
     * requests jurisdiction data and refreshes from the server if flagged.
     */
    private void updateData() {
        initData();
        updateList();
        reqGetJurisdiction();
        if (MaApplication.isUpdateAreaDevList()) {
            reqUpdateDeviceList();
        }
    }

    /**
     * Public entry for an area refresh, used by broadcasts, onResume, pull-down and DelDev
     * replies; the guard in reqGetAreaList decides whether it runs.
     */
    public void reqUpdateDeviceList() {
        reqGetAreaList(m_s32ReqMarkMain);
    }

    /**
     * Disables push for this device first, then shows a notice; closing it by the button or the
     * back key cancels it, which exits the app, restarts the splash screen and destroys
     * NetProcess.
     */
    private void showNoLoginDialog() {
        reqPushEnable();
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setTitle(R.string.all_tips);
        builder.setMessage(getString(R.string.login_no_login));
        builder.setPositiveButton(R.string.all_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int s32WhichButton) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                AppUtil.exitApp(getActivity());
                startActivity(new Intent(m_context, MaSplashActivity.class));
                NetProcess.destroy();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends PushEn false with the device UUID, push token, account and RegType android.
     */
    private void reqPushEnable() {
        HashMap<String, String> mapLabel = new HashMap();
        mapLabel.put("PushEn", XmlDevice.setBolValue(false));
        mapLabel.put("IdentityId", XmlDevice.setStrValue(DeviceUuidFactory.getDeviceUuid()));
        mapLabel.put("Uuid", AppUtil.getPushToken());
        mapLabel.put("RegType", XmlDevice.setStrValue("android"));
        mapLabel.put("Account", XmlDevice.setStrValue(SharedPreferencesUtil.getAccount()));
        StructTask stTask = new StructTask();
        stTask.setCmd(2);
        stTask.setSecondLabel("Pat");
        stTask.setThirdLabel("PushEnable");
        stTask.setMapLabel(mapLabel);
        stTask.setResId(R.array.P2p);
        stTask.setTapDef(4097);
        TaskDispatcher.getInstance().addTask(stTask);
    }

    /**
     * Shows the city name at once, then fetches its weather with 3000 ms timeouts; a null or empty
     * result leaves the weather fields unchanged.
     */
    private void reqWeatherData(final String geocode) {
        m_tvAddress.setText(geocode);
        new AsyncTask<String, Object, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String strResult = null;
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    httpClient.getParams().setParameter("http.connection.timeout", 3000);
                    httpClient.getParams().setParameter("http.socket.timeout", 3000);
                    HttpPost httpPost = new HttpPost(WeatherUtil.createGetWeatherUri(geocode));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    LogUtil.d("reqWeatherData Req:" + WeatherUtil.createGetWeatherUri(geocode));
                    int s32Code = httpResponse.getStatusLine().getStatusCode();
                    if (s32Code != 200) {
                        LogUtil.d("s32Code:" + s32Code);
                    } else {
                        strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return strResult;
            }

            @Override
            protected void onPostExecute(String result) {
                LogUtil.d("reqWeatherData Response:" + result);
                if (!TextUtils.isEmpty(result)) {
                    analysisWeatherData(result);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Looks up a place for the fix's coordinates; a non-empty result goes to analysisLocationData,
     * which may start the weather request.
     */
    private void reqLocationData(final Location location) {
        new AsyncTask<String, Object, String>() {
            @Override
            protected String doInBackground(String... strings) {
                String strResult = null;
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    httpClient.getParams().setParameter("http.connection.timeout", 3000);
                    httpClient.getParams().setParameter("http.socket.timeout", 3000);
                    HttpPost httpPost = new HttpPost(WeatherUtil.createGetLocationUri(location.getLatitude(), location.getLongitude()));
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    LogUtil.d("reqLocationData Req:" + WeatherUtil.createGetLocationUri(location.getLatitude(), location.getLongitude()));
                    int s32Code = httpResponse.getStatusLine().getStatusCode();
                    if (s32Code != 200) {
                        LogUtil.d("s32Code:" + s32Code);
                    } else {
                        strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return strResult;
            }

            @Override
            protected void onPostExecute(String result) {
                LogUtil.d("reqLocationData Response:" + result);
                if (!TextUtils.isEmpty(result)) {
                    analysisLocationData(result);
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Takes the first address component whose types are exactly two entries, each locality or
     * political: ["locality","political"] matches, ["political"] alone does not. Spaces are
     * removed from long_name, and the first non-empty name starts the weather request and ends the
     * scan.
     */
    private void analysisLocationData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            if ("ok".equalsIgnoreCase(jsonData.getString("status"))) {
                JSONArray jsonArrayResults = jsonData.getJSONArray("results");
                for (int i = 0; i < jsonArrayResults.length(); i++) {
                    JSONArray jsonArrayAddress = jsonArrayResults.getJSONObject(i).getJSONArray("address_components");
                    for (int j = 0; j < jsonArrayAddress.length(); j++) {
                        JSONObject jsonAddressItem = jsonArrayAddress.getJSONObject(j);
                        JSONArray jsonArrayTypes = jsonAddressItem.getJSONArray("types");
                        if (jsonArrayTypes.length() == 2 && ("locality".equals(jsonArrayTypes.getString(0)) || "political".equals(jsonArrayTypes.getString(0))) &&
                                ("locality".equals(jsonArrayTypes.getString(1)) || "political".equals(jsonArrayTypes.getString(1)))) {
                            String strCity = jsonAddressItem.getString("long_name").replace(" ", "");
                            if (!TextUtils.isEmpty(strCity)) {
                                reqWeatherData(strCity);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks weather as loaded once code is "10000", even if later fields are missing, which stops
     * further location lookups. Condition and temperature parse in separate tries, so one missing
     * field does not block the other.
     */
    private void analysisWeatherData(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            if ("10000".equals(jsonData.getString("code"))) {
                MaApplication.setIsLoadWeather(true);
                JSONArray jsonArrayHeWeather = jsonData.getJSONObject("result").getJSONArray("HeWeather5");
                if (jsonArrayHeWeather.length() > 0) {
                    JSONObject jsonObjectHeWeather = jsonArrayHeWeather.getJSONObject(0);
                    if ("ok".equalsIgnoreCase(jsonObjectHeWeather.getString("status"))) {
                        JSONObject jsonNow = jsonObjectHeWeather.getJSONObject("now");
                        try {
                            String strCode = jsonNow.getJSONObject("cond").getString("code");
                            m_tvWeather.setText(WeatherUtil.getResultString(strCode));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            String strTmp = jsonNow.getString("tmp");
                            // Appends the degree Celsius sign to the raw tmp value.
                            m_tvTemperature.setText(strTmp + "\u2103");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Location fixes are only used until a weather reply has been accepted; a null location is
     * ignored.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!MaApplication.isLoadWeather() && location != null) {
            reqLocationData(location);
        }
    }

    /**
     * Required by LocationListener; nothing to do here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Required by LocationListener; nothing to do here.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Required by LocationListener; nothing to do here.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The receiver field is set when the fragment is constructed, so the check passes and it is
     * unregistered before the base class is torn down.
     */
    @Override
    public void onDestroy() {
        if (m_broadcastReceiver != null) {
            m_context.unregisterReceiver(m_broadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Hook from MaBaseFragment; registers m_handler with NetManage's general handler registration,
     * in addition to the area registration made in onCreateView.
     */
    @Override
    public void registerHandler() {
        NetManage.getSingleton().registerHandler(m_handler);
    }
}

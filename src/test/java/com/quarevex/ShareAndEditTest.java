/*
 * Drives the main screen's device tree through Robolectric to cover renaming, deleting and sharing
 * devices, the shared-out and shared-by-others tabs, and the other entries of the long-press edit
 * dialog. Each test calls start, which builds the activity and waits for the refreshed tree. It
 * then finds rows by node name, long-presses them through the list's own listener, taps dialog
 * entries and idles the main looper so posted work runs. Assertions check the last request
 * m_server received for a command, and what the trees, the local database and the started intents
 * show after the replies. Every helper except the static ones reads m_activity, so start must run
 * first.
 */
package com.quarevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.AppTestBase;
import com.activity.defense.MaAlarmPushSwitchActivity;
import com.activity.defense.MaAssignDeviceActivity;
import com.activity.defense.MaMainActivity;
import com.activity.defense.MaPolicyInformationJsonActivity;
import com.activity.defense.MaPolicyUploadPicturesActivity;
import com.activity.panel.b2c.MaB2cIndexNewActivity;
import com.database.MaDataBase;
import com.solverex.R;
import com.tech.custom.TreeNode;
import com.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Renaming, deleting and sharing devices, the two share tabs and the edit dialogs' other entries
 * through the main screen: long press a tree row, tap the dialog's entries, and check
 * what reaches the server stand-in and what the trees show after its replies.
 */
public class ShareAndEditTest extends AppTestBase {
    /**
     * Set only by start; tab, assertStarted and the share helpers depend on it, so a test that
     * skips start fails with a null activity.
     */
    private MaMainActivity m_activity;

    /**
     * The main screen once the stand-in's list has arrived with this many rows (the demo data
     * gives 8). The cached tree shown first can have as many rows, so the refresh's success
     * toast is awaited too.
     */
    private ListView start(int s32Rows) {
        // setup() runs create, start and resume, so the fragment's list request is already sent
        // when this returns.
        m_activity = Robolectric.buildActivity(MaMainActivity.class).setup().get();
        ListView lvAreaDev = m_activity.findViewById(R.id.lv_area_dev);
        String strDone = m_activity.getString(R.string.setting_device_list_update_success);
        waitFor(() -> ShadowToast.showedToast(strDone) && lvAreaDev.getAdapter().getCount() == s32Rows);
        return lvAreaDev;
    }

    /**
     * The adapter's items are the tree nodes themselves, so tests read ids, names and parents
     * straight from them.
     */
    private static TreeNode node(ListView lv, int s32Row) {
        return (TreeNode) lv.getAdapter().getItem(s32Row);
    }

    /**
     * Linear search over the visible rows by node name. The first match wins if names repeat, and
     * -1 means no row has the name, which the delete test relies on to prove a device is gone.
     */
    private static int row(ListView lv, String strName) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (node(lv, i).getName().equals(strName)) {
                return i;
            }
        }
        return -1;
    }

    // Node names of the visible rows, joined by ','
    private static String names(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Example: rows Home, IPC00002B and friend give "Home,IPC00002B,friend"; an empty
            // adapter gives "".
            sb.append(i == 0 ? "" : ",").append(node(lv, i).getName());
        }
        return sb.toString();
    }

    // The text a row shows
    private static String label(ListView lv, String strName) {
        // Asks the adapter for a fresh row view instead of reading a ListView child, which needs
        // no layout pass; the name must be present, or row's -1 reaches getView.
        View view = lv.getAdapter().getView(row(lv, strName), null, lv);
        return ((TextView) view.findViewById(R.id.tv_node_name)).getText().toString();
    }

    private static AlertDialog longPress(ListView lv, String strName) {
        int s32Row = row(lv, strName);
        assertTrue(strName, s32Row >= 0);
        // Calls the listener directly with a null view and the position as id, so the fragment's
        // handler must not touch the clicked view. The latest dialog afterwards is taken to be the
        // one this press opened.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, s32Row, s32Row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tap(AlertDialog dialog, int s32Id) {
        dialog.findViewById(s32Id).performClick();
        // Idling runs what the click posted to the main looper, such as dismissing the dialog,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView tab(int s32ButtonId, int s32ListId) {
        m_activity.findViewById(s32ButtonId).performClick();
        ListView lv = m_activity.findViewById(s32ListId);
        // The tab's list has no adapter until its GetShareDevList reply has been handled, so this
        // wait is what makes the returned list usable.
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    private void assertStarted(Class<?> screen, String strExtra, String strDevId) {
        Intent intent = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Object objExtra = intent.getSerializableExtra(strExtra);
        // The extra is either a map holding "DevId" (the others tab's IT_HMDATA) or the id string
        // itself (IT_DEV_ID); both cases are compared with the same expected id.
        assertEquals(strDevId, objExtra instanceof Map ? ((Map<?, ?>) objExtra).get("DevId") : objExtra);
    }

    // Share dialog from the device's edit dialog, account typed, positive button
    private void share(ListView lvAreaDev, String strDevId, String strToAccount) {
        // The share entry opens a second dialog, which then becomes the latest one; the account
        // goes into et_to_account and the positive button submits it.
        tap(longPress(lvAreaDev, strDevId), R.id.tv_share_dev);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_to_account)).setText(strToAccount);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renameAsksForTheDeviceInfoAndStoresTheNewAliasLocally() {
        ListView lvAreaDev = start(8);
        AlertDialog dialogEdit = longPress(lvAreaDev, "PNL00001A");
        tap(dialogEdit, R.id.tv_edit_dev);
        // The name dialog opens only after the GetAccountInfo reply, so the test waits until some
        // other dialog is the latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialogEdit);
        // Request values carry a type prefix, here "STR|" for strings; the tests also use "S32|",
        // "PWD|" and "BOL|".
        assertEquals("STR|PNL00001A", m_server.lastRequest("GetAccountInfo").get("AccountId"));
        AlertDialog dialogName = ShadowAlertDialog.getLatestAlertDialog();
        EditText etName = dialogName.findViewById(R.id.et_edit_name);
        // The field is prefilled with the alias that came back in the info reply.
        assertEquals("Front panel", etName.getText().toString());
        etName.setText("Porch panel");
        tap(dialogName, R.id.tv_sure);
        assertFalse(dialogName.isShowing());
        waitFor(() -> "Porch panel".equals(label(lvAreaDev, "PNL00001A")));
        HashMap<String, String> hmReq = m_server.lastRequest("ModifyAccountInfo");
        assertEquals("STR|PNL00001A", hmReq.get("AccountId"));
        assertEquals("STR|Porch panel", hmReq.get("Alias"));
        // Besides the ModifyAccountInfo request, the alias is written to the local database, read
        // back through a new MaDataBase.
        assertEquals("Porch panel", new MaDataBase().getDevAlias("PNL00001A"));
    }

    @Test
    public void deleteSendsDelDevAndTheRefreshedTreeLosesTheDevice() {
        ListView lvAreaDev = start(8);
        tap(longPress(lvAreaDev, "VID00005E"), R.id.tv_delete_dev);
        // Delete asks for no confirmation: after DelDev succeeds the tree is refetched and drops
        // from 8 rows to 7.
        waitFor(() -> lvAreaDev.getAdapter().getCount() == 7);
        assertEquals("STR|VID00005E", m_server.lastRequest("DelDev").get("DevId"));
        assertEquals(-1, row(lvAreaDev, "VID00005E"));
        assertFalse(new MaDataBase().isExistDevId("VID00005E"));
    }

    @Test
    public void shareDialogRefusesAnEmptyAccountAndSharesToTheAccountFilledIn() {
        ListView lvAreaDev = start(8);
        share(lvAreaDev, "FSH00003C", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With an empty account nothing is sent; the fragment shows the register_null_hint toast
        // and keeps the dialog open.
        assertEquals(m_activity.getString(R.string.register_null_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // As the QR scanner does: the fragment fills the open dialog's account
        MaAreaDevFragment fragment = (MaAreaDevFragment) m_activity.getSupportFragmentManager()
                .findFragmentById(R.id.fl_main_container);
        fragment.setShareDevDialogAccount("friend");
        EditText etToAccount = dialog.findViewById(R.id.et_to_account);
        assertEquals("friend", etToAccount.getText().toString());
        // Filling the field also moves the cursor to its end, position 6 for the six letters of
        // "friend".
        assertEquals(6, etToAccount.getSelectionStart());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Success refetches the shared-out list, which now holds the device
        ListView lvShare = m_activity.findViewById(R.id.lv_share_dev);
        // The shared-out list exists while its tab is hidden; the wait lasts until its adapter is
        // set and holds the newly shared device.
        waitFor(() -> lvShare.getAdapter() != null && row(lvShare, "FSH00003C") >= 0);
        HashMap<String, String> hmReq = m_server.lastRequest("ShareTo");
        assertEquals("STR|FSH00003C", hmReq.get("DevId"));
        assertEquals("STR|friend", hmReq.get("ToAccount"));
        assertEquals(m_activity.getString(R.string.all_ctrl_success), ShadowToast.getTextOfLatestToast());
        // An empty account sent would have failed on the stand-in before this share
        assertFalse(ShadowToast.showedToast(m_activity.getString(R.string.all_ctrl_fail)));
    }

    @Test
    public void sharedOutTabShowsDevicesWithTheirAccountsAndUnsharesOneAccount() {
        start(8);
        ListView lvShare = tab(R.id.rb_shared_device, R.id.lv_share_dev);
        // This tab sends ReqMark 2, while the others-shared tab sends 1.
        assertEquals("S32|2", m_server.lastRequest("GetShareDevList").get("ReqMark"));
        assertEquals("Home,IPC00002B,friend", names(lvShare));
        // Root = first area (NodeId 1), device = root + 1 under it, account leaf = -1 under the device
        assertEquals(1, node(lvShare, 0).getId());
        assertEquals(2, node(lvShare, 1).getId());
        assertSame(node(lvShare, 0), node(lvShare, 1).getParent());
        assertEquals(-1, node(lvShare, 2).getId());
        assertSame(node(lvShare, 1), node(lvShare, 2).getParent());
        // On an account leaf only the single unshare entry is offered.
        AlertDialog dialog = longPress(lvShare, "friend");
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_unshare_multiple).getVisibility());
        tap(dialog, R.id.tv_unshare_single);
        // One row left means only the "Home" root remains once the device has no shared accounts.
        waitFor(() -> lvShare.getAdapter().getCount() == 1);
        HashMap<String, String> hmReq = m_server.lastRequest("UnShareTo");
        assertEquals("STR|IPC00002B", hmReq.get("DevId"));
        // ToAccount lists the accounts wrapped in commas; one account gives ",friend,".
        assertEquals("STR|,friend,", hmReq.get("ToAccount"));
    }

    // No server: the pull-down's failure reply still names its list, so the spinner stops
    @Test
    public void sharedOutPullDownWithNoServerStopsItsSpinnerAndToastsTheFailure() throws Exception {
        start(8);
        tab(R.id.rb_shared_device, R.id.lv_share_dev);
        SwipeRefreshLayout srl = m_activity.findViewById(R.id.srl_share_dev);
        pullDownWithNoServer(srl);
        // Only the failure reply can stop the spinner here, so without it this wait times out.
        waitFor(() -> !srl.isRefreshing());
        assertEquals(m_activity.getString(R.string.all_ctrl_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void othersShareTabGroupsByAccountStoresIdsOpensTheDeviceAndDeletesOne() {
        start(8);
        ListView lvOthers = tab(R.id.rb_others_shared_device, R.id.lv_others_share_dev);
        assertEquals("S32|1", m_server.lastRequest("GetShareDevList").get("ReqMark"));
        // Grouped the other way round from the shared-out tab: the sharer account is the middle
        // node, and the device is the leaf with id -1.
        assertEquals("Home,friend,FRD00006F", names(lvOthers));
        assertEquals(2, node(lvOthers, 1).getId());
        assertEquals(-1, node(lvOthers, 2).getId());
        assertSame(node(lvOthers, 1), node(lvOthers, 2).getParent());
        // Loading this tab stores the received device ids in the local share table.
        assertTrue(new MaDataBase().isExistShareDevId("FRD00006F"));
        // Clicking the device leaf opens MaB2cIndexNewActivity with the device's data map under
        // IT_HMDATA.
        lvOthers.performItemClick(null, 2, 2);
        assertStarted(MaB2cIndexNewActivity.class, "IT_HMDATA", "FRD00006F");
        AlertDialog dialog = longPress(lvOthers, "FRD00006F");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_others_share_dev_alarm_switch).getVisibility());
        tap(dialog, R.id.tv_delete_shared_single);
        waitFor(() -> lvOthers.getAdapter().getCount() == 1);
        HashMap<String, String> hmReq = m_server.lastRequest("DelShare");
        // DelShare names the sharer as well as the device, since the same device id could come
        // from several accounts.
        assertEquals("STR|friend", hmReq.get("FromAccount"));
        assertEquals("STR|FRD00006F", hmReq.get("DevId"));
        // Deleting also removes the id from the local share table that the tab filled.
        assertFalse(new MaDataBase().isExistShareDevId("FRD00006F"));
    }

    @Test
    public void bulkEntriesUnshareEveryAccountOfADeviceAndDeleteEveryDeviceOfASharer() {
        ListView lvAreaDev = start(8);
        // Adding "installer" gives IPC00002B two accounts, so the shared-out tree grows to 4 rows.
        share(lvAreaDev, "IPC00002B", "installer");
        ListView lvShare = m_activity.findViewById(R.id.lv_share_dev);
        waitFor(() -> lvShare.getAdapter() != null && lvShare.getAdapter().getCount() == 4);
        assertEquals("Home,IPC00002B,friend,installer", names(lvShare));
        // On a device row only the multiple-unshare entry is offered.
        AlertDialog dialog = longPress(lvShare, "IPC00002B");
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_unshare_single).getVisibility());
        tap(dialog, R.id.tv_unshare_multiple);
        waitFor(() -> lvShare.getAdapter().getCount() == 1);
        // Both accounts go out in one UnShareTo request, in the same comma-wrapped form.
        assertEquals("STR|,friend,installer,", m_server.lastRequest("UnShareTo").get("ToAccount"));

        ListView lvOthers = tab(R.id.rb_others_shared_device, R.id.lv_others_share_dev);
        // Home, friend and FRD00006F make 3 rows before the sharer is removed.
        waitFor(() -> lvOthers.getAdapter().getCount() == 3);
        dialog = longPress(lvOthers, "friend");
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_delete_shared_single).getVisibility());
        // On a sharer row only the delete-all entry is shown; it sends DelShare with the sharer's
        // account and an empty DevId, and the tree drops to its root.
        tap(dialog, R.id.tv_delete_shared_multiple);
        waitFor(() -> lvOthers.getAdapter().getCount() == 1);
        HashMap<String, String> hmReq = m_server.lastRequest("DelShare");
        assertEquals("STR|friend", hmReq.get("FromAccount"));
        assertEquals("STR|", hmReq.get("DevId"));
    }

    @Test
    public void editDialogEntriesOpenTheirScreensWithTheDeviceIdAndHideAssign() {
        ListView lvAreaDev = start(8);
        // Parallel arrays: entry i must open screen i.
        int[] arrayEntry = {R.id.tv_alarm_switch, R.id.tv_upload_pictures, R.id.tv_policy};
        Class<?>[] arrayScreen = {MaAlarmPushSwitchActivity.class, MaPolicyUploadPicturesActivity.class,
                MaPolicyInformationJsonActivity.class};
        for (int i = 0; i < arrayEntry.length; i++) {
            // A fresh long press on every pass, because each tap closes the dialog.
            AlertDialog dialog = longPress(lvAreaDev, "IPC00002B");
            // User type 1 (this sandbox's class load) gets no assign entry
            assertEquals(View.GONE, dialog.findViewById(R.id.tv_assign_dev).getVisibility());
            tap(dialog, arrayEntry[i]);
            assertFalse(dialog.isShowing());
            assertStarted(arrayScreen[i], "IT_DEV_ID", "IPC00002B");
        }
    }

    /**
     * MaAreaDevFragment reads the user type once, when its class loads. A package of its own in
     * the config gives this test its own Robolectric sandbox (class loader), so the class loads
     * fresh here after user type 8 is saved, whatever other tests in this JVM loaded before.
     */
    @Test
    @Config(instrumentedPackages = "com.quarevex.usertype8")
    public void assignEntryOpensTheAssignScreenForUserType8() {
        SharedPreferencesUtil.saveAccount("installer");
        SharedPreferencesUtil.saveUserType(8);
        // With account "installer" and user type 8 saved before the activity starts, the server's
        // tree for this account has 2 rows.
        ListView lvAreaDev = start(2);
        AlertDialog dialog = longPress(lvAreaDev, "INS00007G");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_assign_dev).getVisibility());
        tap(dialog, R.id.tv_assign_dev);
        assertFalse(dialog.isShowing());
        // The assign screen gets the device id under IT_DEV_ID, like the other edit-dialog
        // entries.
        assertStarted(MaAssignDeviceActivity.class, "IT_DEV_ID", "INS00007G");
    }
}

/*
 * Tests the screenshot grid and the local video list over real files written into FileUtil's
 * folders, with storage permission granted on the Robolectric application. Each test empties a
 * folder and writes named files with makeFiles, then builds the activity. It drives the activity
 * through tap, which hands performItemClick the view the adapter would draw, and checks the disk
 * with assertNames and redrawn rows with mark and name. iv_more enters select mode, a second tap
 * on a picked item unpicks it, and a delete removes only the picked files.
 */
package com.activity.defense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.AppTestBase;
import com.solverex.R;
import com.util.FileUtil;
import com.view.RealView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The screenshot grid and the local video list over files in FileUtil's folders. */
public class LocalMediaTest extends AppTestBase {
    /**
     * Both storage permissions, granted together by grantStorage and answered in this order by the
     * denial test.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void shotScreenShowsOpensAndDeletesOnlyTheSelectedPictures() throws IOException {
        grantStorage();
        // Thumbnails in getZoomPicture and full-size pictures in getPicPath share the same names,
        // so every delete is checked in both folders.
        makeFiles(FileUtil.getZoomPicture(), "a.png", "b.png", "c.png");
        makeFiles(FileUtil.getPicPath(), "a.png", "b.png", "c.png");
        MaLocalShotScreenActivity activity = Robolectric.buildActivity(MaLocalShotScreenActivity.class).setup().get();
        AdapterView<?> gv = activity.findViewById(R.id.gv_image);
        assertEquals(3, gv.getAdapter().getCount());

        // A tap outside select mode opens the thumbnail full screen
        tap(gv, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaViewBigImageActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is the thumbnail folder joined with the cell's file name; the full-screen
        // activity built from that intent shows only the name as its title.
        assertEquals(FileUtil.getZoomPicture() + gv.getAdapter().getItem(1), intent.getStringExtra("IT_DATA_KEY"));
        Activity big = Robolectric.buildActivity(MaViewBigImageActivity.class, intent).setup().get();
        assertEquals(gv.getAdapter().getItem(1), ((TextView) big.findViewById(R.id.tv_title)).getText().toString());

        // Delete with nothing selected: a hint, no file gone
        activity.findViewById(R.id.iv_more).performClick();
        // iv_more has just entered select mode, so this delete runs with nothing picked: it only
        // shows the hint and all 3 files stay.
        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(activity.getString(R.string.video_select_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(3, new File(FileUtil.getZoomPicture()).list().length);

        // 0 and 1 picked, 1 unpicked again: only 0 goes, thumbnail and full size picture alike
        String strKept1 = (String) gv.getAdapter().getItem(1);
        String strKept2 = (String) gv.getAdapter().getItem(2);
        tap(gv, 0);
        tap(gv, 1);
        // The second tap on cell 1 unpicks it, so only cell 0 is picked; mark draws a fresh cell,
        // so it reflects the adapter's selection and not a stale view.
        tap(gv, 1);
        // Redrawn cells show the selection that a delete removes
        assertEquals(R.drawable.image_selected, mark(gv, 0));
        assertEquals(R.drawable.image_no_selected, mark(gv, 1));
        activity.findViewById(R.id.iv_delete).performClick();
        assertNames(FileUtil.getZoomPicture(), strKept1, strKept2);
        assertNames(FileUtil.getPicPath(), strKept1, strKept2);
        assertEquals(2, gv.getAdapter().getCount());
        // A delete also leaves select mode, so the delete bar is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_delete).getVisibility());

        // Select all, off and on again, deletes everything
        activity.findViewById(R.id.iv_more).performClick();
        // In the grid btn_right toggles select all, so three taps leave everything selected and
        // the delete empties both folders.
        activity.findViewById(R.id.btn_right).performClick();
        activity.findViewById(R.id.btn_right).performClick();
        activity.findViewById(R.id.btn_right).performClick();
        activity.findViewById(R.id.iv_delete).performClick();
        assertNames(FileUtil.getZoomPicture());
        assertNames(FileUtil.getPicPath());
        assertEquals(0, gv.getAdapter().getCount());
    }

    @Test
    public void deniedStoragePermissionClosesTheScreen() {
        // Without grantStorage the screen asks for the permissions; the request code is read back
        // so the reply answers that same request.
        Activity activity = Robolectric.buildActivity(MaLocalShotScreenActivity.class).setup().get();
        int s32Code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertFalse(activity.isFinishing());
        // One denied permission out of two is enough to close the screen with the prompt toast.
        activity.onRequestPermissionsResult(s32Code, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.video_all_permissions_prompt_content), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localVideoPlaysSwitchesAudioAndDeletes() throws IOException {
        grantStorage();
        String strDir = FileUtil.getLocalVideoPath();
        makeFiles(strDir, "1.mp4", "2.mp4", "3.mp4", "4.mp4");
        MaLocalVideoActivity activity = Robolectric.buildActivity(MaLocalVideoActivity.class).setup().get();
        AdapterView<?> lv = activity.findViewById(R.id.lv_onlineFile);
        assertEquals(4, lv.getAdapter().getCount());

        // The tapped recording plays, then its sound comes on
        String strPlay = name(lv, 2);
        DataSource dataSource = DataSource.toDataSource(strDir + strPlay);
        // The shadow player can prepare only a source it has media info for, so this path gets a
        // 60000 ms length and no preparation delay before the tap plays it.
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo(60000, 0));
        tap(lv, 2);
        // The player lives in the RealView added as the first child of layout_video; its
        // MediaPlayer field is read by reflection to reach its shadow.
        RealView realView = (RealView) ((LinearLayout) activity.findViewById(R.id.layout_video)).getChildAt(0);
        ShadowMediaPlayer shadowPlayer = shadowOf((MediaPlayer) ReflectionHelpers.getField(realView, "m_mediaPlayer"));
        // Playback starts asynchronously, so the wait needs both the audio flag on and the player
        // in STARTED.
        waitFor(() -> realView.isAudio() && shadowPlayer.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(dataSource, shadowPlayer.getDataSource());
        ImageView ivAudio = activity.findViewById(R.id.iv_audio);
        assertEquals(R.drawable.replay_open_audio, shadowOf(ivAudio.getDrawable()).getCreatedFromResId());
        // Each tap on iv_audio toggles sound: volume 0 with the closed icon, then volume 1 with
        // the open icon again.
        ivAudio.performClick();
        assertEquals(0f, shadowPlayer.getLeftVolume(), 0f);
        assertEquals(R.drawable.replay_close_audio, shadowOf(ivAudio.getDrawable()).getCreatedFromResId());
        ivAudio.performClick();
        assertEquals(1f, shadowPlayer.getLeftVolume(), 0f);
        assertEquals(R.drawable.replay_open_audio, shadowOf(ivAudio.getDrawable()).getCreatedFromResId());

        // A long press deletes that one file once confirmed, and stops playback
        String strOne = name(lv, 0);
        ((AdapterView.OnItemLongClickListener) lv.getOnItemLongClickListener()).onItemLongClick(lv, null, 0, 0);
        // Playback already stops when the long press raises the dialog, before the delete is
        // confirmed.
        assertFalse(realView.isPlay());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the confirmed delete, so the file is gone and the list drops from 4 rows to
        // 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(strDir + strOne).exists());
        assertEquals(3, lv.getAdapter().getCount());

        // Select mode: nothing picked gives the hint; 0 and 2 picked (1 picked and unpicked) deletes those two
        activity.findViewById(R.id.iv_more).performClick();
        // Unlike the grid, this screen uses btn_right in select mode as the delete; with nothing
        // picked it gives the hint and all 3 files stay.
        activity.findViewById(R.id.btn_right).performClick();
        assertEquals(activity.getString(R.string.video_select_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(3, new File(strDir).list().length);
        // Row 1 is the one left unpicked, so its name is read now; rows 0 and 2 are the ones
        // deleted.
        String strKept = name(lv, 1);
        tap(lv, 0);
        tap(lv, 1);
        tap(lv, 1);
        tap(lv, 2);
        assertEquals(R.drawable.image_selected, mark(lv, 2));
        assertEquals(R.drawable.image_no_selected, mark(lv, 1));
        activity.findViewById(R.id.btn_right).performClick();
        assertNames(strDir, strKept);
        assertEquals(1, lv.getAdapter().getCount());
        // After the delete, the kept file is the only row, at position 0.
        assertEquals(strKept, name(lv, 0));
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    // Empties the folder and fills it with small files of these names
    private static void makeFiles(String strDir, String... names) throws IOException {
        // Deleting the whole folder first drops files left from earlier runs, so counts match only
        // the names given here.
        FileUtil.deleteFile(new File(strDir));
        new File(strDir).mkdirs();
        for (String strName : names) {
            try (FileOutputStream out = new FileOutputStream(strDir + strName)) {
                // Each file holds the bytes of its own name, so no file is empty.
                out.write(strName.getBytes());
            }
        }
    }

    private static void assertNames(String strDir, String... names) {
        // File.list gives no fixed order, so both lists are sorted before comparing; with no names
        // given, the folder must be empty.
        List<String> list = new ArrayList<>(Arrays.asList(new File(strDir).list()));
        List<String> listWant = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        listWant.sort(null);
        assertEquals(listWant, list);
    }

    // A tap on the row or cell as the view shows it
    private static void tap(AdapterView<?> av, int s32Pos) {
        // Position and id are both s32Pos, and the view is one the adapter draws fresh, as a real
        // tap would supply.
        av.performItemClick(av.getAdapter().getView(s32Pos, null, av), s32Pos, s32Pos);
    }

    // The check mark that a redraw gives this row or cell
    private static int mark(AdapterView<?> av, int s32Pos) {
        // A fresh view from the adapter carries the current selection, and the shadow drawable
        // reports which resource built it.
        ImageView iv = av.getAdapter().getView(s32Pos, null, av).findViewById(R.id.iv_image_selected_state);
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static String name(AdapterView<?> lv, int s32Pos) {
        return ((TextView) lv.getAdapter().getView(s32Pos, null, lv).findViewById(R.id.tv_name)).getText().toString();
    }
}

/*
 * Base for the Robolectric tests. Before each test it quiets what earlier tests left behind,
 * starts a CloudServer, saves every server address and the demo login into preferences, and clears
 * MaApplication's static lists and flags. After each test it quiets again and closes the server.
 * Subclasses read the app's requests from m_server, and use waitFor or drainAsyncTasks to let
 * asynchronous work finish.
 */
package com;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.ndk.manage.NetManage;
import com.util.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudServer;

/**
 * Starts the server stand-in for each test and points the saved settings at it, logged in as the
 * data's "demo" account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CloudServer m_server;

    @Before
    public void startServer() throws Exception {
        // Settles before starting, because a previous test may have left screens whose pending
        // work would otherwise reach this server.
        settle();
        m_server = CloudServer.start(0, 0);
        pointSettingsAt(m_server);
        // MaApplication keeps these in statics, which survive from one test to the next in the
        // same JVM.
        MaApplication.setMainAreaList(null);
        MaApplication.setMainDevList(null);
        MaApplication.setSubAreaList(null);
        MaApplication.setSubDevList(null);
        MaApplication.setIsUpdateAreaDevList(false);
        MaApplication.setIsGoToAlarmDevActivity(false);
        MaApplication.setAlarmDevId(null);
    }

    @After
    public void stopServer() throws Exception {
        settle();
        m_server.close();
    }

    /**
     * Screens of earlier tests live on in this JVM: their handlers, AsyncTasks and the network
     * connection must not reach the next test.
     */
    private static void settle() throws Exception {
        // Handlers are unregistered first so that replies still in flight reach no old screen;
        // then the queued tasks drain, and only then does the connection close.
        NetManage.getSingleton().registerHandler(null);
        NetManage.getSingleton().registerAreaHandler(null);
        drainAsyncTasks();
        NetManage.getSingleton().close();
    }

    /** Runs the AsyncTasks queued so far and their onPostExecute. */
    protected static void drainAsyncTasks() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this one runs only after every earlier queued
        // task, and the latch shows that they all finished.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        // The second idle runs the onPostExecute calls that those tasks posted back to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved settings that a run sets: every address at the stand-in on this machine. */
    public static void pointSettingsAt(CloudServer server) {
        // Every host, port and path points at this server, so the app's requests all go to it.
        String strHttp = "http://127.0.0.1:" + server.getHttpPort();
        SharedPreferencesUtil.saveServerAddress("127.0.0.1");
        SharedPreferencesUtil.saveServerPort(server.getTcpPort());
        SharedPreferencesUtil.saveRegisterIp("127.0.0.1");
        SharedPreferencesUtil.saveRegisterPort(server.getTcpPort());
        SharedPreferencesUtil.savePushIp("127.0.0.1");
        SharedPreferencesUtil.savePushPort(server.getTcpPort());
        SharedPreferencesUtil.saveAdverPath(strHttp + "/adver");
        SharedPreferencesUtil.saveWeatherPath(strHttp);
        SharedPreferencesUtil.saveAccount("demo");
        SharedPreferencesUtil.savePassword("123456");
        SharedPreferencesUtil.saveAutoLogin(true);
    }

    /** The stand-in stopped, then a pull on this list (as the gesture ends) with no server to answer. */
    protected void pullDownWithNoServer(SwipeRefreshLayout srl) throws Exception {
        m_server.close();
        // Waits until the app notices the lost connection, so the refresh below finds no server.
        waitFor(() -> !NetManage.getSingleton().isConnected());
        // The listener field is private, so reflection reaches it and calls onRefresh the way the
        // end of a pull gesture would.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(srl)).onRefresh();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long s64End = System.currentTimeMillis() + 10000;
        // Before each check the looper idles and the thread sleeps 20 ms so background threads can
        // progress; after 10 s the test fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > s64End) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

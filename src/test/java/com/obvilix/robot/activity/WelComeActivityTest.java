/*
 * Drives WelComeActivity under Robolectric against an UpdateServer that answers with a version, an
 * apk URL and a mode. The tests cover each route the startup check can take: straight to
 * GuideActivity, a yes/no dialog, a dialog with no "no" button, a non-Wi-Fi confirmation, and a
 * full download through UpdateService that ends in an install intent. Every launch writes the
 * server URL into the "config" preferences before building the activity. waitFor awaits each
 * reply, and started activities are consumed as they are checked, so later checks see only new
 * ones.
 */
package com.obvilix.robot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.obvilix.robot.service.UpdateService;
import com.obvilix.robot.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WelComeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private WelComeActivity activity;

    @Before
    public void installDownloadProvider() {
        // A device has the download manager's package; Robolectric's package manager starts without it.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Reported version 1 counts as not newer: no dialog is shown, the guide opens and the welcome
     * screen finishes.
     */
    @Test
    public void sameOrOlderVersionGoesToGuideAndFinishes() throws Exception {
        launch(1, 0, "http://updates/Robot.apk");
        assertGuideStarted();
        assertTrue(activity.isFinishing());
    }

    /**
     * Version 2 in mode 0 offers both buttons; declining skips the update and still opens the
     * guide.
     */
    @Test
    public void newerVersionInModeZeroAsksYesOrNoAndNoGoesToGuide() throws Exception {
        AlertDialog dialog = launchToDialog(0, "http://updates/Robot.apk");
        assertEquals("是", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("否", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertGuideStarted();
    }

    /**
     * Mode 1 hides the negative button, so the update can't be declined there; with no Wi-Fi set,
     * accepting brings a second confirmation, and declining that finishes without starting
     * anything.
     */
    @Test
    public void modeOneOffersYesOnlyAndNoOffWifiFinishes() throws Exception {
        AlertDialog dialog = launchToDialog(1, "http://updates/Robot.apk");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前下载环境不是wifi，是否开始下载更新包？", shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }

    /**
     * A reply that isn't JSON and a server no longer listening both fall through to the guide; the
     * URL is saved before close, and server is nulled so tearDown doesn't close it again.
     */
    @Test
    public void serverDownOrNotJsonGoesToGuide() throws Exception {
        server = new UpdateServer(2, "", 0);
        server.setReply("<html>busy</html>");
        start(server.getUrl());
        assertGuideStarted();

        String url = server.getUrl();
        server.close();
        server = null;
        start(url);
        assertGuideStarted();
    }

    /**
     * On Wi-Fi, accepting starts UpdateService with the apk URL in extra "url" and still opens the
     * guide; the test then runs the service and the completion receiver itself.
     */
    @Test
    public void yesOnWifiDownloadsTheApkAndInstallsItWhenComplete() throws Exception {
        setWifi();
        AlertDialog dialog = launchToDialog(0, "http://updates/Robot.apk");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://updates/Robot.apk", service.getStringExtra("url"));
        assertGuideStarted();

        // A leftover Robot.apk in the app's external files directory must be removed by the
        // service before the new download is enqueued.
        File stale = new File(app.getExternalFilesDir(null), "Robot.apk");
        assertTrue(stale.createNewFile());
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        assertFalse(stale.exists());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The service keeps the enqueued download's id under "download_id" in the "download"
        // preferences; the test reads it back to reach the matching shadow request.
        long id = app.getSharedPreferences("download", Context.MODE_PRIVATE).getLong("download_id", -2);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertTrue(request.getDestination().getPath().endsWith("/Robot.apk"));
        assertEquals("机器人", request.getTitle().toString());

        // Completion for another id (id + 1) must be ignored, and so must the right id while its
        // status is STATUS_FAILED; only the right id with STATUS_SUCCESSFUL starts the installer,
        // handed the apk as a content URI.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        request.setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
    }

    /**
     * An empty apk URL, once accepted, still goes on to the guide.
     */
    @Test
    public void emptyUrlGoesOnToTheNextScreen() throws Exception {
        click(launchToDialog(0, ""), DialogInterface.BUTTON_POSITIVE);
        assertGuideStarted();
    }

    /**
     * With the downloads package disabled, accepting opens that package's app-details settings and
     * starts no service; once it is enabled again, coming back from settings starts the service
     * and opens the guide.
     */
    @Test
    public void disabledDownloadManagerOpensItsSettings() throws Exception {
        setWifi();
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        click(launchToDialog(0, "http://updates/Robot.apk"), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.android.providers.downloads", settings.getDataString());
        assertEquals(null, shadowOf(app).getNextStartedService());
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        shadowOf(activity).receiveResult(settings, 0, null);
        assertNotNull(shadowOf(app).getNextStartedService());
        assertGuideStarted();
    }

    /**
     * Launches with version 2, waits for the first dialog and checks its title, its message and
     * that the activity is still running, so every caller begins at the same dialog.
     */
    private AlertDialog launchToDialog(int mode, String url) throws Exception {
        launch(2, mode, url);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("发现新版本，是否更新？", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        return dialog;
    }

    private void launch(int version, int mode, String url) throws Exception {
        server = new UpdateServer(version, url, mode);
        start(server.getUrl());
    }

    /**
     * Stores the URL under "server_url" in "config", then takes a new activity through create,
     * start and resume; a fresh activity per call lets one test start twice.
     */
    private void start(String serverUrl) {
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("server_url", serverUrl).commit();
        activity = Robolectric.buildActivity(WelComeActivity.class).setup().get();
    }

    /**
     * Takes the started activity off the queue once one appears, so the next call waits for a new
     * one.
     */
    private void assertGuideStarted() {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Idles the main looper so the button's handler and anything it posts, such as a follow-up
     * dialog, have run.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tests that skip this see Robolectric's default network, which the mode 1 test expects to be
     * treated as not Wi-Fi.
     */
    private static void setWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Idles the main looper, tests the condition, sleeps 10 ms and repeats, failing with "timed
     * out" once 10 000 ms pass.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.obvilix.robot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvilix.robot.R;
import com.obvilix.robot.activity.WelComeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app on its host here, Robolectric (a stand-in for a device): the update-server stand-in on a free
 * loopback port, its URL in "config"/"server_url", then WelComeActivity launched as Android would, printing each
 * screen it reaches; after the guide screen it taps its button and prints the block list that the robot stand-in
 * (RobotStandIn) answers with. Run by the README's start command (not by the normal test run); the stand-in offers
 * -Dversion (default 1, the app's own) and -Dmode (default 0).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        int version = Integer.getInteger("version", 1);
        int mode = Integer.getInteger("mode", 0);
        // Registers only a bare package entry for the downloads provider, with no application info
        // or components, unlike a device, where that package is a system app holding a content
        // provider.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        try (UpdateServer server = new UpdateServer(version, "", mode)) {
            server.setUpdateInfo(version, server.getUrl() + "/Robot.apk", mode);
            app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.getUrl()).commit();
            System.out.println("update server stand-in at " + server.getUrl() + " offers version " + version
                    + ", mode " + mode);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity welcome = Robolectric.buildActivity(WelComeActivity.class, launcher).setup().get();
            print(welcome);
            Intent next = runUntilNext(welcome);
            if (next == null) {
                return;
            }
            Activity guide = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            print(guide);
            printBlockList(guide);
        }
    }

    /** With the robot stand-in holding three programs, taps the guide screen's button and prints the block list. */
    private void printBlockList(Activity guide) throws ClassNotFoundException {
        RobotStandIn robot = RobotStandIn.register(app);
        long now = System.currentTimeMillis();
        robot.add("香蕉", now - 3600000L, now - 3600000L, "<xml>banana</xml>");
        robot.add("苹果", now - 3 * 86400000L, now - 60000L, "<xml>apple</xml>");
        robot.add("橙子", now - 2 * 86400000L, now - 86400000L, "<xml>orange</xml>");
        Button button = (Button) guide.findViewById(R.id.guide_blockly);
        System.out.println("robot stand-in holds 3 programs; tap [" + button.getText() + "]");
        button.performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        System.out.println("-> " + next.getComponent().getShortClassName());
        Activity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(list);
    }

    /** Runs the main looper until the welcome screen starts the next one; answers No to an update dialog. */
    private Intent runUntilNext(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        AlertDialog shown = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("-> " + next.getComponent().getShortClassName()
                        + (activity.isFinishing() ? " (welcome screen finished)" : ""));
                return next;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                print(dialog);
                Button no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (no.getVisibility() != View.VISIBLE) {
                    System.out.println("(the update is required: the app waits for Yes)");
                    return null;
                }
                System.out.println("tap " + no.getText());
                no.performClick();
            }
            Thread.sleep(20);
        }
        System.out.println("(no next screen)");
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("== screen " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void print(AlertDialog dialog) {
        System.out.println("== dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("   [" + button.getText() + "]");
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + (view instanceof Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

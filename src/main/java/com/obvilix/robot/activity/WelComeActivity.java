/*
 * Shows a splash screen that asks the server for update info and either moves on to GuideActivity
 * or offers a newer APK. A background task posts the update request, compares the server's version
 * with the installed versionCode, stores the URL and mode in fields, and posts a message to
 * handler so the dialogs are built in onHandlerMessage. Accepting the offer runs the download
 * chain: a Wi-Fi check, then a check that the system download provider is enabled, then
 * UpdateService. When mode is 1 the user cannot skip the update and the screen stays put while
 * downloading. Declining at any step closes the activity instead.
 */
package com.obvilix.robot.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obvilix.robot.R;
import com.obvilix.robot.bean.UpdateInfoBean;
import com.obvilix.robot.blockly.LogUtils;
import com.obvilix.robot.huanxin.DemoApplication;
import com.obvilix.robot.service.UpdateService;
import com.obvilix.robot.utils.HttpUtil;
import com.obvilix.robot.utils.StartUtil;
import com.obvilix.robot.utils.ThreadPool;
import com.obvilix.robot.widget.NCProgressDialog;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * mUrl and mMode are written inside the HTTP callback and read later by dialog handlers, so they
 * only hold valid data after a HINT_UPDATE message has been posted.
 */
public class WelComeActivity extends BaseActivity {
    private static final String TAG = "WelComeActivity";

    /**
     * Posted whenever the update flow ends without blocking the user, for example no update, a
     * request error, the user declining, or a started background download.
     */
    private static final int ENTER_NEXT = 1;

    private static final int HINT_UPDATE = 2;
    /**
     * Tags the return from the system settings screen so onActivityResult re-checks the download
     * provider only for this request.
     */
    private static final int DOWNLOAD_MANAGER_REQUEST_CODE = 100;
    /**
     * Each dialog is kept in a field so button handlers and onDestroy can dismiss it and clear the
     * reference.
     */
    private AlertDialog mDialog;
    private AlertDialog mDownloadDialog;
    private ProgressDialog mProgressDialog;

    private String mUrl;
    /**
     * Mode from the server: 0 adds a decline button, 1 blocks entry and shows a progress dialog.
     * Any other value gives no decline button but still continues after the download starts.
     */
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onHandlerMessage(Message msg) {
        super.onHandlerMessage(msg);

        // Every branch of the update flow ends by posting one of these two codes, so this switch
        // is the single place where the screen moves on or shows the prompt.
        switch (msg.what) {
            case ENTER_NEXT:
                StartUtil.startintent(this, GuideActivity.class, "finish");
                break;
            case HINT_UPDATE:
                hintUpdate();
                break;
            default:
                break;
        }
    }

    @Override
    public void initLayout(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        setContentView(R.layout.activity_wel_come);

        // The update check starts as soon as the layout is set, so the splash stays visible while
        // the request runs.
        getUpdate();
    }

    private void getUpdate() {
        // The network request runs on the thread pool, so the UI thread is not blocked. Results
        // come back only through handler messages.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                //设备型号--表示从哪个app来的
                params.put("name", "Y50BPRO");
                //app 类型--客户端类型
                params.put("appType", "android");

                try {
                    HttpUtil.getInstance().update("/dir/getUpdateInfo", params,
                            new HttpUtil.HttpCallback() {

                                @Override
                                public void success(JSONObject response) {
                                    LogUtils.i(TAG, "getUpdateInfo=" + response.toString());

                                    // Any failure while parsing or reading the package version,
                                    // including a null bean or a missing package, falls through to
                                    // ENTER_NEXT, so a bad response never blocks the user.
                                    try {
                                        Gson gson = new Gson();
                                        UpdateInfoBean updateInfo = gson.fromJson(response.toString(), UpdateInfoBean.class);
                                        LogUtils.d("version info", updateInfo.toString());
                                        int serverVersion = updateInfo.getVersion();
                                        // The installed versionCode is the local side of the
                                        // integer comparison below.
                                        PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                                        int localVersion = pi.versionCode;
                                        LogUtils.i(TAG, "current version: " + localVersion + " --- serverVersion version: " + serverVersion);
                                        // Only a strictly greater server number prompts an update.
                                        // For example, server 12 against local 11 posts
                                        // HINT_UPDATE, while 11 against 11 posts ENTER_NEXT.
                                        if (serverVersion > localVersion) {
                                            mUrl = updateInfo.getUrl();
                                            mMode = updateInfo.getMode();
                                            handler.sendEmptyMessage(HINT_UPDATE);
                                        } else {
                                            handler.sendEmptyMessage(ENTER_NEXT);
                                        }
                                    } catch (Exception e) {
                                        // 进入主界面
                                        handler.sendEmptyMessage(ENTER_NEXT);
                                    }
                                }

                                @Override
                                public void error(String msg) {
                                    LogUtils.e(TAG, "getUpdateInfo error msg=" + msg);
                                    // A failed request is treated like "no update", so the user
                                    // still reaches the next screen.
                                    handler.sendEmptyMessage(ENTER_NEXT);
                                }
                            }, WelComeActivity.this);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 推送消息
     */
    private boolean fromPush() {
        if (getIntent().getBooleanExtra("from_push", false)) {
            ((DemoApplication) getApplication()).setFromPush(true);
            ((DemoApplication) getApplication()).setAgoraChannelId(getIntent().getStringExtra("channel_id"));
            ((DemoApplication) getApplication()).setAgoraId(getIntent().getLongExtra("id", -1));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed and set to null so they do not outlive the activity's window.
        super.onDestroy();
        if (null != mDialog) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (null != mDownloadDialog) {
            mDownloadDialog.dismiss();
            mDownloadDialog = null;
        }
        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (null != handler) {
            // Passing null removes every pending message, so an ENTER_NEXT or HINT_UPDATE posted
            // late by the network callback cannot start a screen or show a dialog after destroy.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Builds the prompt from mMode, which must already be set by the update callback. The positive
     * button always starts the download chain.
     */
    private void hintUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.have_new_version_if_update);
        builder.setTitle(R.string.version_update);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mDialog) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        // In mode 1 a non-cancelable progress dialog covers the screen, because no
                        // ENTER_NEXT will follow the download start.
                        if (mMode == 1) {
                            mProgressDialog = new NCProgressDialog(WelComeActivity.this);
                            mProgressDialog.setCanceledOnTouchOutside(false);
                            mProgressDialog.setMessage("正在更新中....");
                            mProgressDialog.show();
                        }
                        checkAndroidOAndDownload();
                    }
                });
        // Only mode 0 gets a "no" button, which skips the update and continues to the next screen.
        if (mMode == 0) {
            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mDialog) {
                                mDialog.dismiss();
                                mDialog = null;
                            }
                            handler.sendEmptyMessage(ENTER_NEXT);
                        }
                    });
        }

        mDialog = builder.create();
        // Non-cancelable, so Back or an outside touch cannot close the prompt without a choice
        // being made.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Only delegates to downNewApk.
     */
    private void checkAndroidOAndDownload() {
        downNewApk();
    }

    private boolean isWifiConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, so being offline is handled the same as
        // mobile data and leads to the confirmation prompt.
        return mConnectivityManager != null
                && mConnectivityManager.getActiveNetworkInfo() != null
                && mConnectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void downNewApk() {
        boolean wifiConnected = isWifiConnected();
        // With no download URL there is nothing to fetch, so the flow continues as if no update
        // existed.
        if (TextUtils.isEmpty(mUrl)) {
            handler.sendEmptyMessage(ENTER_NEXT);
            return;
        }
        // On Wi-Fi the download starts at once. On any other network the user must confirm first
        // because of data cost.
        if (wifiConnected) {
            startUpdateService();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("当前下载环境不是wifi，是否开始下载更新包？");
            builder.setTitle(R.string.version_update);
            builder.setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mDownloadDialog) {
                                mDownloadDialog.dismiss();
                                mDownloadDialog = null;
                            }
                            startUpdateService();
                        }
                    });
            builder.setNegativeButton(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (null != mDownloadDialog) {
                                mDownloadDialog.dismiss();
                                mDownloadDialog = null;
                            }
                            // Refusing a mode 1 update closes the activity, since the user may not
                            // continue on the old version.
                            if (mMode == 1) {
                                finish();
                            } else {
                                handler.sendEmptyMessage(ENTER_NEXT);
                            }
                        }
                    });

            mDownloadDialog = builder.create();
            // Non-cancelable for the same reason as the update prompt: only the two buttons can
            // end it.
            mDownloadDialog.setCancelable(false);
            mDownloadDialog.show();
        }
    }

    private void startUpdateService() {
        // UpdateService is started only when the system download provider is usable. Otherwise the
        // user is sent to settings to enable it.
        if (downLoadMangerIsEnable(this)) {
            Intent intent = new Intent(this, UpdateService.class);
            intent.putExtra("url", mUrl);
            startService(intent);
            // Outside mode 1 the download carries on in the service while the user moves to the
            // next screen.
            if (mMode != 1) {
                handler.sendEmptyMessage(ENTER_NEXT);
            }
        } else {
            try {
                // Opens the download provider's app details page. The outcome is re-checked in
                // onActivityResult, not taken from the result code.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
                startActivityForResult(intent, DOWNLOAD_MANAGER_REQUEST_CODE);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                // Some devices have no details page for that package, so the general app list is
                // opened instead, with the same request code.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivityForResult(intent, DOWNLOAD_MANAGER_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从下载管理器设置页返回：已启用则下载，否则同不下载
        if (requestCode == DOWNLOAD_MANAGER_REQUEST_CODE) {
            // The provider state is read again because the settings screen returns no reliable
            // result. Enabled restarts the download, while not enabled follows the same exit as
            // declining.
            if (downLoadMangerIsEnable(this)) {
                startUpdateService();
            } else if (mMode == 1) {
                finish();
            } else {
                handler.sendEmptyMessage(ENTER_NEXT);
            }
        }
    }

    /**
     * Treats any state other than the disabled ones, such as default or enabled, as usable.
     */
    private boolean downLoadMangerIsEnable(Context ctx) {
        String packageName = "com.android.providers.downloads";
        int state = ctx.getApplicationContext().getPackageManager().getApplicationEnabledSetting(packageName);
        // DISABLED_UNTIL_USED was introduced in API 18 (JELLY_BEAN_MR2), so it is only checked
        // from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } else {
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED &&
                    state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        }
    }
}

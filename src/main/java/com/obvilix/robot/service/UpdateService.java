/*
 * Downloads an APK through the system DownloadManager and opens the package installer once that
 * download succeeds. onStartCommand picks the destination file and enqueues the request through
 * downloadFile. It then stores the returned id in mDownloadId and in the "download" shared
 * preferences, and registers mCompleteReceiver. The stored id lets a later downloadFile call
 * cancel an earlier download that never finished. The receiver handles only the matching id,
 * resets the stored id and stops the service, whose onDestroy unregisters the receiver.
 */
package com.obvilix.robot.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.obvilix.robot.R;
import com.obvilix.robot.blockly.LogUtils;
import com.obvilix.robot.utils.FileUtil;

import java.io.File;

public class UpdateService extends Service {

    private static final String DOWNLOAD_ID = "download_id";
    private static final String TAG = "UpdateService";
    private static final String EXTRA_DOWNLOAD_ID = DownloadManager.EXTRA_DOWNLOAD_ID;
    private static final String ACTION_COMPLETE = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    /**
     * Marks that no download is recorded; it differs from -1, which downloadFile returns when
     * DownloadManager is unavailable.
     */
    private static final long DOWNLOAD_ID_DEFAULT = -2;
    private static final long DOWNLOAD_MANAGER_ERROR = -1;
    private static final String FILE_NAME = "Robot.apk";
    private static final String MIME_TYPE = "application/vnd.android.package-archive";
    private long mDownloadId;
    private File mFile;

    public UpdateService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart a started service with a null intent, which carries no URL, so
        // the service just stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        String url = intent.getStringExtra("url");
        LogUtils.d(TAG, "onStartCommand:" + url);
        if (TextUtils.isEmpty(url)) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used instead; the file name is fixed, so each update reuses Robot.apk.
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            mFile = new File(getFilesDir(), FILE_NAME);
        } else {
            mFile = new File(externalFilesDir.getAbsolutePath(), FILE_NAME);
        }
        mDownloadId = downloadFile(url, mFile, getString(R.string.app_name), getString(R.string.downloading), MIME_TYPE);
        // The service ends before registering the receiver, so no completion broadcast is handled
        // for this start.
        if (mDownloadId == DOWNLOAD_MANAGER_ERROR) {
            Toast.makeText(this, "下载异常", Toast.LENGTH_SHORT).show();
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // commit() writes synchronously, so the id is persisted before the receiver is registered.
        getSharedPreferences("download", MODE_PRIVATE)
                .edit()
                .putLong(DOWNLOAD_ID, mDownloadId)
                .commit();

        IntentFilter intentFilter = new IntentFilter(ACTION_COMPLETE);
        registerReceiver(mCompleteReceiver, intentFilter);
        return super.onStartCommand(intent, flags, startId);
    }

    public long downloadFile(String url, File file, String title,
                             String description, String mimeType) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(file));
        request.setTitle(title);
        request.setDescription(description);
        request.setMimeType(mimeType);
        // 允许媒体扫描器扫描下载的文件
        request.allowScanningByMediaScanner();
        DownloadManager downloadManager = (DownloadManager) this
                .getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return DOWNLOAD_MANAGER_ERROR;
        }
        // 移除上一次未完成的下载
        long downloadId = getSharedPreferences("download", MODE_PRIVATE).getLong(DOWNLOAD_ID, DOWNLOAD_ID_DEFAULT);
        // A stored id still present means its completion was never handled, for example because
        // the service was destroyed first.
        if (downloadId != DOWNLOAD_ID_DEFAULT) {
            downloadManager.remove(downloadId);
        }
        // 删除上一次下载的安装包，否则新包会另起文件名保存
        file.delete();
        return downloadManager.enqueue(request);
    }

    private BroadcastReceiver mCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(ACTION_COMPLETE)) {
                // Broadcasts whose id differs from mDownloadId are ignored, and the service keeps
                // running.
                long downloadId = intent.getLongExtra(EXTRA_DOWNLOAD_ID, 0L);
                if (mDownloadId == downloadId) {
                    // 只安装下载成功的文件
                    Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE))
                            .query(new DownloadManager.Query().setFilterById(downloadId));
                    // moveToFirst() is false when the download no longer exists, and a failed
                    // download has another status; neither case installs, but both still clear the
                    // stored id and stop.
                    if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                            == DownloadManager.STATUS_SUCCESSFUL) {
                        installApk(mFile);
                    }
                    cursor.close();
                    getSharedPreferences("download", MODE_PRIVATE)
                            .edit()
                            .putLong(DOWNLOAD_ID, DOWNLOAD_ID_DEFAULT)
                            .commit();
                    stopSelf();
                }
            }
        }
    };

    /**
     * 安装apk文件
     */
    private void installApk(File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the shared URI, and
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
        intent.setDataAndType(FileUtil.getShareUri(UpdateService.this,file), MIME_TYPE);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCompleteReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver was never registered, as on the early
                // stop paths of onStartCommand.
                unregisterReceiver(mCompleteReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

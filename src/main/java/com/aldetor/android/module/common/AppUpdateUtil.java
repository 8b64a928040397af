/*
 * Runs an app update in three stages on one shared instance. update shows a dialog, and its
 * positive button calls download. download enqueues the APK with DownloadManager and registers
 * receiver. On the matching completion broadcast, receiver compares the file's MD5 with the
 * expected one and opens the installer. The stages hand state to one another only through the info
 * and downloadId fields, so each update call replaces what the next stages read. A mismatch, an
 * unreadable file or a null expected MD5 shows a toast and deletes the file.
 */
package com.aldetor.android.module.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Asks the user about an update, downloads its APK, checks the MD5 and starts the installer.
 */
public class AppUpdateUtil {

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String APK_NAME = "update.apk";
    private static final AppUpdateUtil INSTANCE = new AppUpdateUtil();

    /**
     * Set by update and read later by download and by receiver.
     */
    private UpdateInfo info;
    /**
     * Holds -1 until download enqueues; receiver is registered only after this is set, so it
     * reacts only to the enqueued ID.
     */
    private long downloadId = -1;

    public static AppUpdateUtil getInstance() {
        return INSTANCE;
    }

    public void update(Activity activity, String url, String description, Boolean forceUpdate, String md5) {
        // Boolean.TRUE.equals treats a null forceUpdate as false.
        info = new UpdateInfo(activity, url, description, Boolean.TRUE.equals(forceUpdate), md5);
        // A forced dialog can't be dismissed with back or an outside touch, and the positive
        // button is its only button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(description)
                .setCancelable(!info.force)
                .setPositiveButton("更新", (dialog, which) -> download());
        if (!info.force) {
            builder.setNegativeButton("取消", null);
        }
        builder.show();
    }

    private void download() {
        // The application context is used so that the registered receiver isn't tied to the
        // activity that showed the dialog.
        Context context = info.context.getApplicationContext();
        // Removes any earlier update.apk so the new download lands at the path that apkFile and
        // md5 later read.
        apkFile(context).delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType(APK_TYPE);
        request.setTitle("下载");
        request.setDescription(info.title);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_NAME);
        // enqueue returns the ID that the completion broadcast carries in EXTRA_DOWNLOAD_ID.
        downloadId = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the call takes an explicit export flag; exported lets the completion
        // broadcast, which comes from outside the app, reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completions of other downloads are ignored; the receiver unregisters itself only
            // after its own download finishes, so it acts once per download call.
            if (id != downloadId) return;
            context.unregisterReceiver(this);
            File apk = apkFile(context);
            // md5 returns lower-case hex and the expected value may be upper-case, hence
            // equalsIgnoreCase; a null from either side falls to the failure branch.
            if (info.md5 != null && info.md5.equalsIgnoreCase(md5(apk))) {
                // The installer is given DownloadManager's content URI for the file, together with
                // a read grant.
                Uri uri = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(id);
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, APK_TYPE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            } else {
                Toast.makeText(context, "安装包校验失败", Toast.LENGTH_LONG).show();
                apk.delete();
            }
        }
    };

    /**
     * Must name the same file as the destination set in download.
     */
    private static File apkFile(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
    }

    /** The file's MD5 in lower-case hex, or null when it can't be read. */
    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            // BigInteger(1, …) keeps the digest positive, and %032x pads with zeros; a digest
            // starting with byte 0x00 still gives 32 digits, not 30.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}

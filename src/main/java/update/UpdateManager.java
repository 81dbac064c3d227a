/*
 * Checks a remote XML description of the latest build and, when its version name differs from the
 * installed one, offers to download and install it. checkUpdate picks the XML and package URLs by
 * build flavor, fetches them through fetchUpdateInfo, and posts message 100 or 200 to
 * updateHandler, which shows the optional or forced dialog. Accepting either dialog opens a
 * progress dialog and runs downloadRunnable on a new thread. That thread streams the file into the
 * external cache, posts 1 for progress, and ends with 0 for install or 2 for failure. updateInfo,
 * apkFile, downloadProgress and progressBar are shared between the two threads.
 */
package update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.util.FlavorUtils;
import com.galrarel.androidtrade.util.Mylog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {
    private Context context;
    /**
     * Set by checkUpdate and read later by the dialogs and the download thread, so checkUpdate
     * must have found an update before any of them run.
     */
    private VersionInfo updateInfo = null;
    private File apkFile;
    private ProgressBar progressBar;
    /**
     * Set only by the cancel button of the optional download dialog; the download loop checks it
     * after each written chunk.
     */
    private boolean cancelDownload = false;
    /**
     * Percentage written by the download thread and read by the handler when it gets message 1.
     */
    private int downloadProgress = 0;
    /**
     * Starts as the flavor's package URL but is replaced by the XML's downloadURL before any
     * download begins.
     */
    private String downloadUrl = "";
    private String updateXmlUrl = "";
    private ClipboardManager clipboardManager;
    private Dialog mDownloadDialog;

    public UpdateManager(Context context) {
        this.context = context;
    }

    // this Runnable get the file “apkName” from the cloud server
    public Runnable downloadRunnable = new Runnable() {

        @Override
        public void run() {
            // Gives this new thread a looper; prepare throws if called twice on one thread, which
            // cannot happen here because each start uses a new Thread.
            Looper.prepare();
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    // The package goes into a "download" folder under the app's external cache
                    // directory, created on first use.
                    File file = new File(context.getExternalCacheDir(), "download");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // Only the name's last segment is used, so the file stays in the download folder.
                    apkFile = new File(file, new File(updateInfo.getApkName()).getName());

                    // Removes a file left by an earlier run before the new one is written.
                    if (apkFile != null && apkFile.exists()) {
                        apkFile.delete();
                    }


                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buf = new byte[1024];

                    do {
                        int numRead = is.read(buf);
                        count += numRead;
                        // Progress is bytes so far over the reported content length: with length
                        // 2048, after one full 1024-byte read it is (1024 / 2048) * 100 = 50.
                        downloadProgress = (int) (((float) count / length) * 100);
                        // update the progress bar
                        updateHandler.sendEmptyMessage(1);
                        // End of stream is the only path that posts 0, so only a download that is
                        // read to its end gets installed.
                        if (numRead < 0) {
                            updateHandler.sendEmptyMessage(0);
                            break;
                        }
                        fos.write(buf, 0, numRead);
                    } while (!cancelDownload);
                    fos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any I/O or URL failure dismisses the progress dialog through message 2.
                    updateHandler.sendEmptyMessage(2);
                }
            } else {
                // Without mounted external storage nothing is downloaded, and the user only gets a
                // dialog that can be dismissed.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.UpdateManager06);
                builder.setMessage(R.string.UpdateManager07);
                builder.setPositiveButton(R.string.UpdateManager08, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                Dialog noSDCardDialog = builder.create();
                noSDCardDialog.setCanceledOnTouchOutside(false);
                noSDCardDialog.show();
            }
        }
    };


    /*
     * the handler that handle transferred message sent from download thread
     */
    private Handler updateHandler = new Handler() {

        // The no-argument Handler is bound to the looper of the thread that built this manager, so
        // messages from the download thread are handled there, where touching the views is
        // allowed.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Download finished: the dialog is closed before installApk runs, which may
                    // start the installer.
                    progressBar.setVisibility(View.INVISIBLE);
                    mDownloadDialog.dismiss();
                    installApk();
                    break;
                case 1:
                    progressBar.setProgress(downloadProgress);
                    break;
                // the download failed
                case 2:
                    mDownloadDialog.dismiss();
                    Toast.makeText(context, context.getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
                    break;
                // Optional update: the dialog has a "later" button and a cancellable download.
                case 100:
                    showOptionalUpdateDialog();
                    break;
                case 200:
                    // The clipboard service is fetched only on this forced path, because only the
                    // forced dialog offers copying the URL.
                    clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    showUpdateDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * An empty or null URL shows the failure toast without touching the clipboard.
     */
    private void copyAndToast(String data) {
        if (!TextUtils.isEmpty(data)) {
            copyToClipboard(data);
            Toast.makeText(context, context.getResources().getString(R.string.succeed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * start downloading
     */
    private void startDownload() {
        // Each call starts a fresh thread, so a second download runs alongside any earlier one.
        new Thread(downloadRunnable).start();
    }

    private void showDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View v = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_update_progress);
        builder.setView(v);
        mDownloadDialog = builder.create();
        // Neither back nor an outside tap closes this dialog, so a forced download always runs to
        // success or failure.
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        startDownload();
    }

    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer is opened only for a file that exists and carries this app's package name
        // and signatures.
        if (apkFile != null && apkFile.exists() && isSignedLikeInstalledApp(apkFile)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = FileProvider.getUriForFile(this.context, "com.galrarel.android.difeng.provider", apkFile);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Starting only when some activity handles the intent avoids
            // ActivityNotFoundException.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            }
        }

    }

    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the package name and signatures from the downloaded archive without installing
            // it; null means it is not a readable package.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Both signature arrays must be non-empty and equal in order and content; any
            // exception on the way counts as a mismatch.
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void copyToClipboard(String data) {
        ClipData clipData = ClipData.newPlainText("text", data);
        // clipboardManager is set only by message 200, so on other paths copying falls back to the
        // failure toast.
        if (clipboardManager != null)
            clipboardManager.setPrimaryClip(clipData);
        else
            Toast.makeText(context, context.getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
    }

    private void showCancellableDownloadDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        View v = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_update_progress);
        builder.setView(v);
        builder.setNegativeButton(R.string.UpdateManager05, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // Setting the flag lets the download thread stop after its current chunk.
                cancelDownload = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        startDownload();
    }

    /*
     * check whether there is an update
     */
    public void checkUpdate() {
        // If no flavor matches, both URLs stay empty, new URL("") throws in fetchUpdateInfo, and
        // the check ends with no dialog.
        if (FlavorUtils.isGfa()) {
            downloadUrl = "https://www.alpha.example/app/alpha.apk";
            updateXmlUrl = "https://www.alpha.example/app/updatetrade.xml";
        } else {
            if (FlavorUtils.isNericoBrothers()) {
                downloadUrl = "https://www.bravo.example/Content/APP/bravo.apk";
                updateXmlUrl = "https://www.bravo.example/Content/app/update.xml";
            } else if (FlavorUtils.isEastern()) {
                downloadUrl = "https://trade.charlie.example/Web/App/charlie.apk";
                updateXmlUrl = "https://trade.charlie.example/Web/App/update.xml";
            } else if (FlavorUtils.isYjt()) {
                downloadUrl = "http://info.delta.example/yjt/yjt.apk";
                updateXmlUrl = "http://info.delta.example/yjt/update.xml";
            } else if (FlavorUtils.isEunitedCapital()) {
                downloadUrl = "http://info.delta.example/ETApp/et.apk";
                updateXmlUrl = "http://info.delta.example/ETApp/update.xml";
            } else if (FlavorUtils.isDf()) {
                downloadUrl = "http://info.delta.example/DF/df.apk";
                updateXmlUrl = "http://info.delta.example/DF/update.xml";
            } else if (FlavorUtils.isWt()) {
                downloadUrl = "https://onlinetrade.echo.example/app/wt.apk";
                updateXmlUrl = "https://onlinetrade.echo.example/app/update.xml";
            } else if (FlavorUtils.isTs()) {
                downloadUrl = "http://info.delta.example/ts/ts.apk";
                updateXmlUrl = "http://info.delta.example/ts/update.xml";
            } else if (FlavorUtils.isWljy()) {
                downloadUrl = "https://trade2.foxtrot.example/AndroidTrade/foxtrot.apk";
                updateXmlUrl = "https://trade2.foxtrot.example/AndroidTrade/updatetrade.xml";
            } else if (FlavorUtils.isJb()) {
                downloadUrl = "http://info.delta.example/jbapp/jb.apk";
                updateXmlUrl = "http://info.delta.example/JBAPP/update.xml";
            } else if (FlavorUtils.isGfaInvest()) {
                downloadUrl = "http://www.golf.example/app/golf.apk";
                updateXmlUrl = "http://www.golf.example/app/update.xml";
            } else if (FlavorUtils.isGoldVista()) {
                downloadUrl = "http://info.delta.example/gvapp/gv.apk";
                updateXmlUrl = "http://info.delta.example/gv/update.xml";
            }
        }

        Mylog.myLog("start*****检测版本是否需要更新*********");
        // This is network I/O on the calling thread, so on Android checkUpdate must run off the
        // main thread or the fetch fails and returns null.
        updateInfo = fetchUpdateInfo();
        if (updateInfo != null) {
            Mylog.myLog("apk名称=" + updateInfo.getApkName());
            Mylog.myLog("版本=" + updateInfo.getVersion());
            Mylog.myLog("版本号=" + updateInfo.getVersionCode());
            Mylog.myLog("end*****检测版本是否需要更新*********");
            String version;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                version = info.versionName;
                // Any difference in the version name, not an ordering, triggers the offer; a null
                // versionName makes equals throw into the catch below.
                if (updateInfo.getVersion() != null) {
                    if (!version.equals(updateInfo.getVersion())) {
                        downloadUrl = updateInfo.getDownloadUrl();
                        Mylog.myLog("APK下载地址********* " + downloadUrl);
                        // A forced update gets the dialog with no way out and the download that
                        // cannot be cancelled (200); an optional one the dialog with "later" and the
                        // cancellable download (100).
                        if (updateInfo.getForceUpdate() == 1) {
                            this.updateHandler.sendEmptyMessage(200);
                        } else {
                            this.updateHandler.sendEmptyMessage(100);
                        }

                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();

            }
        }
    }

    /*
     * show update dialog
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.UpdateManager01);
        // The download URL is shown in the message so the user can see what copying will put on
        // the clipboard.
        builder.setMessage(context.getResources().getString(R.string.UpdateManager10) + " " + updateInfo.getDownloadUrl());
        builder.setPositiveButton(R.string.UpdateManager02, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showDownloadDialog();
                dialog.dismiss();
            }
        });
        // replaced after show() so that the dialog stays open while copying
        builder.setNegativeButton(R.string.UpdateManager11, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        AlertDialog dialog = builder.create();
        // The forced dialog cannot be dismissed by back or an outside tap.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // getButton returns the button only after show(), which is why the listener is attached
        // here.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyAndToast(updateInfo.getDownloadUrl());
            }
        });

    }

    /*
     * get the information of version
     */
    public VersionInfo fetchUpdateInfo() {
        // Returns null when the URL is malformed or the connection fails; a parse error still
        // returns a partly filled VersionInfo.
        VersionInfo info = null;
        URL url = null;
        try {
            url = new URL(updateXmlUrl);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (url != null) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                // parse catches its own errors, so disconnect is still reached once the stream has
                // opened.
                info = UpdateInfoParser.parse(urlConnection.getInputStream());
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return info;
    }

    /**
     * Unlike the forced dialog, this one stays cancelable with back, and "later" only dismisses
     * it.
     */
    public void showOptionalUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.UpdateManager01);
        builder.setMessage(context.getResources().getString(R.string.UpdateManager10) + " " + updateInfo.getDownloadUrl());
        builder.setPositiveButton(R.string.UpdateManager02, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showCancellableDownloadDialog();
                dialog.dismiss();
            }
        });
        // Declining does nothing else, so the next checkUpdate offers the same update again.
        builder.setNegativeButton(R.string.UpdateManager03, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}

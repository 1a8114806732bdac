/*
 * Downloads an APK over the shared OkHttp client into the app's files/apk folder, names it by
 * version, and opens the system installer for it. downloadApkFile runs the transfer on the IO
 * scheduler and sends both progress events and the finished File through one stream onto the main
 * thread. There the progress events are copied to the static PublishSubject, and only the File
 * reaches the subscriber. AppUtil.sApp must be set before apkDir, apkFile, isApkFileDownloaded,
 * downloadApkFile, installApk or deleteOldApk runs, since each one reaches it through apkDir or
 * the FileProvider call.
 */
package solrorix.com.wifi.util.downLoad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import solrorix.com.wifi.util.network.OkHttpUtils;

/**
 * 下载新版本 apk 并安装
 */
public class BGAUpgradeUtil {
    /**
     * A PublishSubject keeps no history, so a listener that subscribes after a download has
     * started misses the earlier events. One subject is shared by every download in the process.
     */
    private static final PublishSubject<BGADownloadProgressEvent> progressEvents = PublishSubject.create();

    /**
     * 下载进度，在主线程发出
     */
    public static Observable<BGADownloadProgressEvent> getDownloadProgressEventObservable() {
        return progressEvents;
    }

    /**
     * mkdirs runs on every access so the folder exists before any file is written or listed. Its
     * result is ignored, because it also returns false when the folder already exists.
     */
    private static File apkDir() {
        File dir = new File(AppUtil.sApp.getFilesDir(), "apk");
        dir.mkdirs();
        return dir;
    }

    public static File apkFile(String version) {
        return new File(apkDir(), version + ".apk");
    }

    /**
     * Only checks that the final file exists. Downloads in progress use the .part name and so
     * never count as downloaded.
     */
    public static boolean isApkFileDownloaded(String version, Context context) {
        return apkFile(version).exists();
    }

    /**
     * 进度与文件经同一条主线程通道发出，保证进度先于完成到达
     */
    public static Observable<File> downloadApkFile(final String url, final String version) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                // Bytes go to a .part file first and are renamed only after the whole body has
                // been read, so a half-finished download never looks complete.
                File part = new File(apkDir(), version + ".part");
                try {
                    Response response = OkHttpUtils.getInstance().getClient()
                            .newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // contentLength is -1 when the server sends no length, and then no
                        // progress events are emitted at all, only the final File.
                        long total = response.body().contentLength();
                        InputStream in = response.body().byteStream();
                        FileOutputStream out = new FileOutputStream(part);
                        byte[] buffer = new byte[8192];
                        long progress = 0;
                        long percent = -1;
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            progress += count;
                            // An event is emitted only when the whole-number percentage changes,
                            // so there are at most about 101 events. With a total of 1,000,000
                            // bytes, progress of 4,000 and of 9,000 both give 0 percent, so only
                            // the first sends an event. Because percent starts at -1, the first
                            // read always emits.
                            if (total > 0 && progress * 100 / total != percent) {
                                percent = progress * 100 / total;
                                subscriber.onNext(new BGADownloadProgressEvent(total, progress));
                            }
                        }
                        out.close();
                    } finally {
                        // Closing the response frees the connection whether or not reading
                        // succeeded.
                        response.close();
                    }
                    File apk = apkFile(version);
                    // renameTo reports failure by returning false rather than throwing, so the
                    // failure is turned into an IOException and goes through the same cleanup
                    // below.
                    if (!part.renameTo(apk)) {
                        throw new IOException("cannot save " + apk);
                    }
                    // The File follows all progress events on the same subscriber, and observeOn
                    // keeps that order, so the main thread sees the last progress event before the
                    // finished file.
                    subscriber.onNext(apk);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    // The partial file is removed so a retry starts from an empty .part file.
                    part.delete();
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Object>() {
            @Override
            public void call(Object event) {
                // Runs on the main thread because it comes after observeOn, so progress listeners
                // are called there. ofType then drops these events and passes only the File to the
                // caller.
                if (event instanceof BGADownloadProgressEvent) {
                    progressEvents.onNext((BGADownloadProgressEvent) event);
                }
            }
        }).ofType(File.class);
    }

    public static void installApk(File apkFile, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a context that is not an Activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(AppUtil.sApp, PermissionUtil.getFileProviderAuthority(), apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        PermissionUtil.grantUriPermission(intent, uri);
        context.startActivity(intent);
    }

    public static void deleteOldApk() {
        File dir = apkDir();
        PermissionUtil.revokeUriPermission(dir);
        // Deletes every file in the folder, including any leftover .part file.
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }
}

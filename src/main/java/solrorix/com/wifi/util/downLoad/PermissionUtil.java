/*
 * Static helpers for sharing files through the app's FileProvider. They find the provider's
 * authority, grant read and write on a content URI to every app that can handle an intent, and
 * later revoke those grants for one URI or for each file in a directory. The directory revoke
 * looks up the authority itself and builds one content URI per file, so it does nothing unless a
 * matching provider is declared. All calls go through AppUtil.sApp, so that field must be set
 * first.
 */
package solrorix.com.wifi.util.downLoad;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class PermissionUtil {

    /**
     * No instances; every member is static.
     */
    private PermissionUtil() {
    }

    /**
     * 获取 FileProvider 类的 AUTHORITY
     */
    public static String getFileProviderAuthority() {
        try {
            // GET_PROVIDERS fills packageInfo.providers with the app's own provider declarations;
            // the first one that is a FileProvider with the matching authority suffix wins.
            PackageInfo packageInfo = AppUtil.sApp.getPackageManager().getPackageInfo(AppUtil.sApp.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : packageInfo.providers) {
                // 通过类名尽量保证唯一性。
                if (FileProvider.class.getName().equals(provider.name) && provider.authority.endsWith(".bga_update.file_provider")) {
                    return provider.authority;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when no provider matches or the package lookup fails; the directory revoke
        // treats null or empty as "no authority" and skips.
        return null;
    }

    /**
     * 授权指定 Uri 指向文件的读写权限给以接收 intent 的所有应用
     */
    static void grantUriPermission(Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY limits this to activities that could be started for the intent, so
        // each of them can open the URI whichever one ends up handling it.
        List<ResolveInfo> resInfoList = AppUtil.sApp.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            AppUtil.sApp.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * 收回指定目录所有文件的读写权限
     */
    static void revokeUriPermission(File dir) {
        // Skips a null, unlistable or empty directory; only its direct entries are revoked, with
        // no descent into subdirectories.
        if (dir != null && dir.listFiles() != null && dir.listFiles().length != 0) {
            String fileProviderAuthority = getFileProviderAuthority();
            if (!TextUtils.isEmpty(fileProviderAuthority)) {
                for (File file : dir.listFiles()) {
                    revokeUriPermission(FileProvider.getUriForFile(AppUtil.sApp, fileProviderAuthority, file));
                }
            }
        }
    }

    /**
     * 收回指定 Uri 的读写权限
     */
    static void revokeUriPermission(Uri uri) {
        // Null is ignored; this removes both read and write grants for the URI from all packages.
        if (uri != null) {
            AppUtil.sApp.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}

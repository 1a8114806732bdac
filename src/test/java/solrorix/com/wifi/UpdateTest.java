/*
 * Tests the app's update offer and its licence check under Robolectric, against the back end that
 * AppRun supplies. offer() sets the back end's offered version to "2", launches Home and waits for
 * an AlertDialog to show. Four of the five tests start from it, and it keeps Home's controller so
 * a test can pause, destroy or recreate that Home. Checks cover the dialogs, the files under
 * files/apk, and the started activities and notifications. The last test drives WebserviceUtils
 * directly and waits on the "info" log.
 */
package solrorix.com.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import solrorix.com.wifi.WebService.WebserviceUtils;
import solrorix.com.wifi.activity.Home;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.widget.DownloadingDialog;

public class UpdateTest extends AppRun {

    /**
     * Set by offer(), and replaced on each call, so it always holds the latest Home.
     */
    private ActivityController<Home> home;

    /** Opens Home with a newer version on the back end; its update offer, once shown. */
    private AlertDialog offer() throws Exception {
        backend.version = "2";
        home = launchHome();
        // instanceof is false for null, so polling goes on until a dialog exists and is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void ownVersionShowsNoDialogAndLaterClosesTheOffer() throws Exception {
        launchHome();
        // Waits for the version request, then sleeps and idles the main looper so any dialog
        // posted from the reply gets created. A null latest dialog means none was.
        await(() -> backend.actions.contains("get_version"));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // A second Home, launched by offer() with version "2", must show the offer.
        AlertDialog offer = offer();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
    }

    /**
     * Depth-first search that returns the first ProgressBar in child order, or null. Leaves that
     * are not ViewGroups run the loop zero times.
     */
    private static ProgressBar progressBar(View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = progressBar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void updateNowInALaterHomeDownloadsWithProgressAndDeletesAForeignApk() throws Exception {
        // Declines in one Home and destroys it, then accepts in a fresh Home, so the download
        // starts from a later Home than the first offer.
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        home.pause().stop().destroy();
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog downloading = ShadowDialog.getLatestDialog();
        assertTrue(downloading instanceof DownloadingDialog);
        // Closing the downloading dialog marks the end of the download. Its bar must then read
        // 100.
        await(() -> !downloading.isShowing());
        assertEquals(100, progressBar(downloading.getWindow().getDecorView()).getProgress());
        assertTrue(new File(app.getFilesDir(), "apk").isDirectory());
        // The back end serves an unsigned package, so the file must be gone, with no install
        // started and no notification left.
        assertFalse(new File(app.getFilesDir(), "apk/2.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aHomeRecreatedDuringTheDownloadLetsItFinish() throws Exception {
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog downloading = ShadowDialog.getLatestDialog();
        // Recreated while the download runs. The old dialog reference is still what the test waits
        // on.
        home.recreate();
        await(() -> !downloading.isShowing());
        assertFalse(new File(app.getFilesDir(), "apk/2.apk").exists());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void updateNowInstallsAnApkDownloadedBefore() throws Exception {
        AlertDialog offer = offer();
        // Places the file for version "2" before accepting. The archive and the installed package
        // are given the same signature, so the app should install it rather than download.
        File apk = new File(app.getFilesDir(), "apk/2.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        PackageInfo signed = new PackageInfo();
        signed.packageName = app.getPackageName();
        signed.signatures = new Signature[]{new Signature("0a0b0c")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), signed);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signed.signatures;
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        // The install intent carries the apk MIME type, and the file is kept.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(apk.exists());
    }

    @Test
    public void theLicenceServiceRefusesAndTheAlertStays() throws Exception {
        Home home = launchHome().get();
        WebserviceUtils utils = new WebserviceUtils(home);
        utils.getCode(home, "APP-CODE");
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("0", home.getSharedPreferences("info", Context.MODE_PRIVATE).getString("StringKey", ""));
        alert.findViewById(R.id.bt_closeLight).performClick();
        Thread.sleep(500);
        // After closing the alert and letting time pass, a different dialog must be showing, so
        // the refusal keeps alerting.
        advance(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(alert, again);
        assertTrue(again.isShowing());

        utils.setCode(home, "BP0001", "APP-CODE", "android", "phone");
        // setCode leads to a DeviceSum request. The test waits until the "info" log mentions it.
        await(() -> ShadowLog.getLogsForTag("info").stream().anyMatch(log -> log.msg.contains("DeviceSum")));
    }
}

/*
 * Drives the main screen of a blood-pressure app: it shows the latest reading with a status text,
 * a month-long chart for the selected family member, and a popup list for switching, adding,
 * editing or deleting members. Login state comes from shared preferences into MyApplication
 * statics. Members and readings are first shown from the LitePal cache, then requested through
 * HomePresenter, whose callbacks replace the lists, rewrite the cache and redraw. The selected
 * member's index is kept per account under the accountid-prefixed "checksign" preference. The
 * screen also checks for an app update, downloads it with a dialog and a progress notification,
 * and installs it only when its signature matches this app's.
 */
package solrorix.com.wifi.activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.orhanobut.logger.LL;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePalApplication;
import org.litepal.crud.DataSupport;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.DataJavaBean;
import solrorix.com.wifi.bean.MemberJavaBean;
import solrorix.com.wifi.bean.Verson;
import solrorix.com.wifi.confing.Constant;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.litepalbean.DbData;
import solrorix.com.wifi.litepalbean.DbMember;
import solrorix.com.wifi.util.AppUtils;
import solrorix.com.wifi.util.BitMapTools;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.UtilSharedPreference;
import solrorix.com.wifi.util.downLoad.BGADownloadProgressEvent;
import solrorix.com.wifi.util.downLoad.BGAUpgradeUtil;
import solrorix.com.wifi.util.network.OkHttpUtils;
import solrorix.com.wifi.view.ChartView_lei;
import solrorix.com.wifi.view.ChartView_wai;
import solrorix.com.wifi.view.CircularImage;
import solrorix.com.wifi.view.ObserveScrollView;
import solrorix.com.wifi.widget.DownloadingDialog;
import solrorix.com.wifi.widget.SwipeMenuLayout;

/**
 * 主界面
 */

public class Home extends BaseActivity implements HomePresenter.HomeView, View.OnClickListener {
    /**
     * Static so that the static getLastData can reach it. Each onCreate replaces it with one bound
     * to the newest activity, and its replies come back through the HomeView methods below.
     */
    private static HomePresenter presenter;

    private View view;
    /**
     * Set once the first pre-draw pass has measured the chart containers. initViews never resets
     * these flags, so listeners added by later calls skip their work.
     */
    private boolean hasMeasured1 = false;
    private boolean hasMeasured2 = false;
    private RelativeLayout relaerLei;
    private LinearLayout relaerWai;
    private ChartView_lei viewLei;
    /**
     * Placeholder y labels used only for the first inner chart drawn in initViews; updataCurve
     * builds its own local list instead.
     */
    private List<String> yList;
    private RelativeLayout ivMember;//我的家庭成员
    private ImageView ivGender;
    private RelativeLayout ivSetting, ivRecode;//进入设置界面和测量记录界面
    private TextView tvHigh, tvLow, tvXinlu, tvStatus;
    private TextView tvLogin;
    /**
     * Measured size of the outer chart container, captured on its first pre-draw pass and reused
     * by every later updataCurve call; both are zero until then.
     */
    private int width;
    private int height;
    private RelativeLayout rlAddmember;

    private MemberListAdapter adapter;
    private ObserveScrollView horizontalScrollView;
    /**
     * Raised by getLastData so that the next outer chart that finishes drawing with server data
     * scrolls fully right; the draw callback clears it again.
     */
    private static boolean isScrlloToRight = false;

    /**
     * memberslist, memBitmap and lvdelSignList are parallel: index i in each refers to the same
     * member, so every add, remove and set must touch all three together.
     */
    private List<MemberJavaBean.Member> memberslist = new ArrayList<>();
    /**
     * Readings of the selected member. get30data fills it from the cache and show30Data then
     * replaces it; updataCurve draws from it, and the record screen receives it through
     * MyApplication.dataList.
     */
    private List<DataJavaBean.Data> datalist = new ArrayList<>();
    private List<Bitmap> memBitmap = new ArrayList<>();
    /**
     * checkSign is the index chosen while members load. currentmemberSign is the index actually
     * shown, and it is written to the per-account checksign preference on pause and on each
     * switch.
     */
    private int checkSign = 0;
    private int currentmemberSign = 0;
    private CircleImageView ciLogin;
    private PopupWindow mPopupWindow;
    /**
     * Per-member flag for drawing a row slid open with its delete area visible; entries are only
     * ever added here as false.
     */
    private ArrayList<Boolean> lvdelSignList = new ArrayList<>();

    /**
     * Last pushed payload and record id, taken from push broadcasts or from the intent that
     * launched the screen.
     */
    String data = "";
    String dataid = "";
    private NotificationManager notificationManager;

    private NotificationCompat.Builder builder;
    private DownloadingDialog mDownloadingDialog;
    private File mApkFile;
    /**
     * A single id, so each progress update replaces the same notification and cancel removes it.
     */
    private int NOTIFY_ID = 1;
    /**
     * Defaults used until showGetVersonOk overwrites them with the server's version and download
     * address.
     */
    private String mNewVersion = "1";
    private String mApkUrl = "http://gdown.baidu.com/data/wisegame/fc328fa3a33efe57/QQ_482.apk";
    /**
     * Last integer percentage posted, so the notification is only re-posted when the percentage
     * rises.
     */
    private double preProgress = 0;
    /**
     * Kept so that onDestroy can stop progress events from reaching a destroyed activity.
     */
    private Subscription progressSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before initLoginEvent runs, because that call may ask it for
        // the binding state, the members and a pushed record.
        presenter = new HomePresenter(this);
        setContentView(R.layout.activity_home);

        // Both receivers registered here are removed in onDestroy, which keeps the pair balanced
        // over the activity's lifetime.
        registerReceiver(receiver, Constant.getfilter());
        registerReceiver(localeChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        initViews();
        initEvents();
        initLoginEvent();
        // Clears the just-logged-in flag, so the onResume that follows creation does not reload
        // what initLoginEvent has just loaded.
        UtilSharedPreference.saveBoolean(getBaseContext(), "login.just.now", false);


        progressSubscription = BGAUpgradeUtil.getDownloadProgressEventObservable().subscribe(new Action1<BGADownloadProgressEvent>() {
            @Override
            public void call(BGADownloadProgressEvent downloadProgressEvent) {
                long total = downloadProgressEvent.getTotal();
                long progress = downloadProgressEvent.getProgress();
                LL.e((total == progress) + "是否相等");

                // The dialog is updated only while it is showing, so progress events that arrive
                // after it was dismissed are ignored by it.
                if (mDownloadingDialog != null && mDownloadingDialog.isShowing()) {
                    mDownloadingDialog.setProgress(progress, total);

                }
                //只有开始下载的页面有通知(重建后的页面没有)
                if (builder != null) {
                    // The percentage uses integer division: 512 of 2048 bytes gives 25, and 1000
                    // of 3000 gives 33.
                    updateNotification(progress * 100 / total);
                }
            }
        });
        presenter.getVersonData();

    }

    /**
     * A single dialog instance is reused across downloads.
     */
    private void showDownloadingDialog() {
        if (mDownloadingDialog == null) {
            mDownloadingDialog = new DownloadingDialog(this);
        }
        mDownloadingDialog.show();
    }

    /**
     * 关闭自定义下载对话框
     */
    private void dismissDownloadingDialog() {
        if (mDownloadingDialog != null) {
            mDownloadingDialog.dismiss();
        }
    }

    /**
     * 下载新版本 apk 文件
     */
    public void downloadApkFile() {
        // A version not yet on disk is downloaded first. A version already on disk skips the
        // network and goes straight to the signature check and the install.
        if (!BGAUpgradeUtil.isApkFileDownloaded(mNewVersion, getBaseContext())) {
            LL.e(mApkUrl + " \n" + mNewVersion);
            BGAUpgradeUtil.downloadApkFile(mApkUrl, mNewVersion)
                    .subscribe(new Subscriber<File>() {
                        // Runs before any file arrives. It creates the dialog and the
                        // notification, including notificationManager, which onCompleted and
                        // onError later use to cancel it.
                        @Override
                        public void onStart() {
                            showDownloadingDialog();
                            initNotification();
                            LL.e("开始");
                        }

                        @Override
                        public void onCompleted() {
                            LL.e("完成");
                            notificationManager.cancel(NOTIFY_ID);
                            dismissDownloadingDialog();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LL.e("错误");
                            notificationManager.cancel(NOTIFY_ID);
                            dismissDownloadingDialog();
                        }

                        @Override
                        public void onNext(File apkFile) {
                            // The file is installed only if it has this app's package name and
                            // exactly the same signing certificates; otherwise it is deleted and
                            // nothing is installed.
                            if (apkFile != null) {
                                dismissDownloadingDialog();

                                if (!hasSameSignatureAsApp(apkFile)) {
                                    LL.e("apk signature mismatch");
                                    apkFile.delete();
                                    return;
                                }
                                // Remembering the file lets updateNotification attach an install
                                // action to the notification.
                                mApkFile = apkFile;
                                BGAUpgradeUtil.installApk(apkFile, getBaseContext());

                            }
                        }
                    });
        } else {
            //已下载过的安装包：签名一致才安装
            File apkFile = BGAUpgradeUtil.apkFile(mNewVersion);
            // The file already on disk goes through the same check, and a mismatching one is
            // removed.
            if (hasSameSignatureAsApp(apkFile)) {
                BGAUpgradeUtil.installApk(apkFile, getBaseContext());
            } else {
                apkFile.delete();
            }
        }
    }

    /**
     * Reads the archive's signatures without installing it and compares them with those of the
     * installed package. The result is false when the archive cannot be parsed, has no signatures
     * or declares another package name, or when the two arrays differ in any element or in order.
     * A NameNotFoundException for this app's own package also gives false.
     */
    private boolean hasSameSignatureAsApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 删除下载的旧的 apk 文件
     */
    public void deleteApkFile() {
        BGAUpgradeUtil.deleteOldApk();
    }

    /**
     * Posts a determinate notification at 0 of 100 and keeps the builder. The progress
     * subscription checks that builder to decide whether it should update a notification at all.
     */
    public void initNotification() {
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ioc_512)
                .setContentText("0%")
                .setContentTitle(getString(R.string.app_name))
                .setProgress(100, 0, false);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, builder.build());

    }

    /**
     * Once a downloaded file is known, a tap on the notification opens the package installer for
     * it. The text and the bar change only on rising percentages.
     */
    public void updateNotification(long progress) {
        if (mApkFile != null) {
            //设置点击后安裝app
            Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
            installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Above M the file is exposed through a FileProvider content URI with read permission
            // granted, because newer platforms refuse plain file URIs passed to other apps; older
            // versions use the file path directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//适配安卓7.0
                Uri apkUri = FileProvider.getUriForFile(getBaseContext(), "com.example.app.fileprovider", mApkFile);
                installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installApkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                installApkIntent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
            }
            // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent with request
            // code 0 from this activity.
            PendingIntent mainPendingIntent =
                    PendingIntent.getActivity(this, 0, installApkIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(mainPendingIntent);

        }
        // With preProgress at 40, a call with 40 or 39 changes nothing, while 41 updates both the
        // text and the bar.
        if (preProgress < (int) progress) {
            builder.setContentText(progress + "%");
            builder.setProgress(100, (int) progress, false);
            notificationManager.notify(NOTIFY_ID, builder.build());
        }
        preProgress = (int) progress;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the just-logged-in flag is true, everything is cleared and reloaded for the account
        // now saved; initLoginEvent resets the flag to false again.
        boolean isLogin = UtilSharedPreference.getBooleanValue(getBaseContext(), "login.just.now");
        if (isLogin) {
            refrshData();
            LL.e("刷新数据");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the shown member's index under a key prefixed with the account id, so each
        // account remembers its own selection.
        UtilSharedPreference.saveInt(Home.this, MyApplication.accountid + "checksign", currentmemberSign);
    }

    /**
     * Handles three custom actions. A push delivery fetches the pushed record only when it carries
     * an id, a push tap fetches it without that check, and show_data writes the three values
     * straight to the screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            switch (intent.getAction()) {
                case "zzpush_send":
                    data = bundle.getString("zzpush_data");
                    dataid = bundle.getString("zzpush_data_id");
                    if (!TextUtils.isEmpty(dataid)) {
                        getLastData(dataid);
                    }
                    break;
                case "zzpush_click":
                    dataid = bundle.getString("zzpush_data_id");
                    getLastData(dataid);
                    break;

                case "show_data":
                    String high_press = bundle.getString("high_press");
                    String low_press = bundle.getString("low_press");
                    String heart = bundle.getString("heart");
                    tvHigh.setText(high_press);
                    tvLow.setText(low_press);
                    tvXinlu.setText(heart);
                    // The show_data extras must be integer strings, because both pressures are
                    // parsed to choose the status text.
                    setStatus(Integer.parseInt(high_press), Integer.parseInt(low_press));
                    break;

            }
        }
    };
    /**
     * False while the chart shows cached readings and true once server readings have arrived; the
     * outer chart's draw callback auto-scrolls only in the latter case.
     */
    private boolean isNewData = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These calls mirror the registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        unregisterReceiver(localeChangeReceiver);
        progressSubscription.unsubscribe();
    }

    /**
     * Rebuilds both chart views from datalist. All highs and lows are pooled to find the range,
     * and the five y labels run from top to bottom in four equal integer steps. Example: highs 130
     * and 120 with lows 80 and 75 sort to 75..130, so min is 70, max is (130-70)%4+130+5 = 135,
     * the step is 65/4 = 16, and the labels are 134, 118, 102, 86 and 70.
     */
    private void updataCurve() {
        List<String> yList = new ArrayList<>();
        List<String> x_list = new ArrayList<>();
        if (datalist.size() > 0) {
            int i;
            // Two slots per reading, with highs at even indices and lows at odd ones. Sorting
            // mixes them because only the smallest and largest values are used. Each pressure must
            // be an integer string.
            int allData[] = new int[datalist.size() * 2];
            for (i = 0; i < datalist.size(); i++) {
                allData[i * 2] = Integer.parseInt(datalist.get(i).getBloodpressure_high());
                allData[i * 2 + 1] = Integer.parseInt(datalist.get(i).getBloodpressure_low());
            }
            Arrays.sort(allData);

            int min = allData[0] - 5;
            int max = (allData[allData.length - 1] - min) % 4 + allData[allData.length - 1] + 5;
            int mDisE = (max - min) / 4;
            yList.add("" + (min + mDisE * 4));
            yList.add("" + (min + mDisE * 3));
            yList.add("" + (min + mDisE * 2));
            yList.add("" + (min + mDisE * 1));
            yList.add("" + min);
            // The x axis always gets days 1 to 31, whatever the readings.
            for (i = 1; i <= 31; i++) {
                x_list.add("" + i);
            }
        } else {
            // With no readings every label is 0 and the x list stays empty.
            yList.add("0");
            yList.add("0");
            yList.add("0");
            yList.add("0");
            yList.add("0");
        }

        ChartView_wai view_wai = new ChartView_wai(getBaseContext());
        // A fresh outer chart is built on each call. Its finish callback does the one-shot scroll
        // that getLastData requested, but only when the data came from the server.
        view_wai.setDrawFinishListener(new ChartView_wai.DrawFinish() {
            @Override
            public void finish() {
                if (isNewData) {
                    if (isScrlloToRight) {
                        horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                        isScrlloToRight = false;
                    }
                }
            }
        });
        // The inner chart below is also given the outer container's size. Before the first
        // pre-draw pass that size is still zero.
        view_wai.SetInfo(datalist, width, height, yList);
        relaerWai.removeAllViews();
        relaerWai.addView(view_wai);

        viewLei = new ChartView_lei(getBaseContext());
        viewLei.SetInfo(x_list, yList, width, height);
        relaerLei.removeAllViews();
        relaerLei.addView(viewLei);
    }

    private void isBandDevice() {
        presenter.isBandDevice();
    }

    /**
     * Static entry point for push handling. It arms the scroll-to-right flag and requests a single
     * reading by id through the shared presenter; the answer arrives in showGetLastDataSuccessful.
     */
    public static void getLastData(String dataid) {
        isScrlloToRight = true;
        presenter.getLastData(dataid);
    }

    /**
     * Resets the screen for a new or changed login. It clears members and readings and redraws
     * empty charts, then initViews binds the views again and rebuilds the popup and the adapter,
     * and initLoginEvent reloads the login state and the members.
     */
    private void refrshData() {
        ciLogin.setImageResource(R.mipmap.head_b);
        memberslist.clear();
        datalist.clear();
        adapter.notifyDataSetChanged();
        updataCurve();
        initViews();
        initLoginEvent();
    }

    /**
     * Copies the saved account id, password and name into the MyApplication statics that the rest
     * of the app reads. A non-empty id counts as logged in: the binding state and the members are
     * requested, and if the activity was launched by a push tap, that record is fetched. An empty
     * id shows the login prompt instead.
     */
    private void initLoginEvent() {
        MyApplication.accountid = UtilSharedPreference.getStringValue(getBaseContext(), "accountid", "");
        MyApplication.accountPwd = UtilSharedPreference.getStringValue(getBaseContext(), "accountpsw", "");
        MyApplication.account = UtilSharedPreference.getStringValue(getBaseContext(), "account", "");
        if (!MyApplication.accountid.equals("")) {
            isBandDevice();
        }
        if (!MyApplication.accountid.equals("")) {
            getMember();
            MyApplication.isLogin = true;
            tvLogin.setText("");
            Intent intent = getIntent();
            if (intent!=null){
                if (intent.getAction()!=null&&intent.getAction().equals("zzpush_click")) {
                    dataid = intent.getExtras().getString("zzpush_data_id");
                    getLastData(dataid);
                }
            }
        } else {
            MyApplication.isLogin = false;
            tvLogin.setText(R.string.please_login);
        }
        UtilSharedPreference.saveBoolean(getBaseContext(), "login.just.now", false);
    }

    /**
     * 根据最高和最低压判断状态
     */

    private void setStatus(int high, int low) {
        // The bands are tested top to bottom and the first match wins, so their order matters.
        // 125/85 falls in the 120–138 by 80–89 band and reads normal. 150/85 misses the 140–158
        // band because its low is under 90, misses the next two, and is then caught by high above
        // 140. 110/70 matches nothing and falls through to normal.
        if (high < 90 && low < 60) {
            tvStatus.setText(getString(R.string.pressure_status_low));
        } else if (high < 139 && high >= 120 && low >= 80 && low < 90) {
            tvStatus.setText(getString(R.string.pressure_status_normal));
        } else if (high < 159 && high >= 140 && low >= 90 && low < 100) {
            tvStatus.setText(getString(R.string.pressure_status_littile_high));
        } else if (high >= 160 && high < 179 && low >= 100 && low < 109) {
            tvStatus.setText(getString(R.string.pressure_status_middle_status));
        } else if (high >= 180 && high >= 110) {
            tvStatus.setText(getString(R.string.pressure_status_gravity));
        } else if (high > 140 || low > 90) {
            tvStatus.setText(getString(R.string.pressure_status_high));
        } else {
            tvStatus.setText(getString(R.string.pressure_status_normal));
        }
    }

    /**
     * Binds the views and, once their containers are measured, draws a placeholder inner chart and
     * the first outer chart. It also builds the member popup with a new adapter, which happens
     * again each time refrshData calls this.
     */
    private void initViews() {
        // Only a starting value: getMember and showMemberData read the saved index again before
        // they select a member.
        checkSign = UtilSharedPreference.getIntValue(getBaseContext(), MyApplication.accountid + "checksign", 0);
        ivGender = (ImageView) findViewById(R.id.iv_gender);
        tvLogin = (TextView) findViewById(R.id.tv_login);
        relaerLei = (RelativeLayout) findViewById(R.id.relaer_lei);
        relaerWai = (LinearLayout) findViewById(R.id.relaer_wai);
        ivMember = (RelativeLayout) findViewById(R.id.iv_member);
        horizontalScrollView = (ObserveScrollView) findViewById(R.id.horizontalScrollView);
        ciLogin = (CircleImageView) findViewById(R.id.ci_login);
        ivSetting = (RelativeLayout) findViewById(R.id.iv_setting);
        tvHigh = (TextView) findViewById(R.id.tv_high);
        tvLow = (TextView) findViewById(R.id.tv_low);
        tvXinlu = (TextView) findViewById(R.id.tv_xinlu);
        tvStatus = (TextView) findViewById(R.id.tv_status);
        ivRecode = (RelativeLayout) findViewById(R.id.iv_recode);
        final TextView tv_today = (TextView) findViewById(R.id.tv_today);
        String today = getResources().getString(R.string.today) + getToday();
        tv_today.setText(today);

        yList = new ArrayList<>();
        yList.add("0");
        yList.add("0");
        yList.add("0");
        yList.add("0");
        yList.add("0");
        yList.add("0");

        // Sizes are known only after layout, so a pre-draw listener waits for the first pass. The
        // flag limits it to a single chart creation, and returning true lets drawing go on.
        ViewTreeObserver vto = relaerLei.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                if (!hasMeasured1) {
                    int height1 = relaerLei.getMeasuredHeight();
                    int width1 = relaerLei.getMeasuredWidth();

                    List<String> x_list = new ArrayList<>();
                    int i;
                    for (i = 1; i <= 31; i++) {
                        x_list.add("" + i);
                    }
                    viewLei = new ChartView_lei(getBaseContext());
                    viewLei.SetInfo(x_list, yList, width1, height1);
                    relaerLei.addView(viewLei);
                    hasMeasured1 = true;
                }
                return true;
            }
        });

        // Captures the outer container's size into the fields that updataCurve relies on, then
        // draws the first real chart.
        ViewTreeObserver vto2 = relaerWai.getViewTreeObserver();
        vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!hasMeasured2) {
                    height = relaerWai.getMeasuredHeight();
                    width = relaerWai.getMeasuredWidth();
                    updataCurve();
                    hasMeasured2 = true;
                }
                return true;
            }
        });

        horizontalScrollView.setOnScrollChangeListener(new ObserveScrollView.onScrollChangeListener() {
            @Override
            public void onScrollChange(int x) {
            }

            @Override
            public void onScrollStop(int x) {
            }
        });


        view = View.inflate(this, R.layout.activity_home,
                null);
        View popuview = View.inflate(getBaseContext(), R.layout.memberlist, null);

        // The popup takes focus and has a background set, so a touch outside it or the back key
        // closes it. It spans the full height and sizes its width to its content.
        mPopupWindow = new PopupWindow();
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 点击弹出窗体外部可关闭
        mPopupWindow.setOutsideTouchable(true);
        // 设置弹出窗体的宽
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的高
        mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体动画效果
        mPopupWindow.setAnimationStyle(R.style.main_menu_animstyle);
        //设置popupwindow显示view布局
        mPopupWindow.setContentView(popuview);
        // The add-member row lives inside the popup, so it is looked up from the popup's view
        // rather than from the activity layout.
        rlAddmember = (RelativeLayout) popuview.findViewById(R.id.rl_addmember);
        rlAddmember.setOnClickListener(this);

        ListView lvMemberlist = (ListView) popuview.findViewById(R.id.lv_memberlist);
        adapter = new MemberListAdapter();
        lvMemberlist.setAdapter(adapter);

    }

    /**
     * Makes the member at the given index the current one. It publishes the member and its avatar
     * through MyApplication, shows the gender icon (gender "0" uses the woman icon), the name and
     * the avatar or the default head, and records the index as shown. An index past the end only
     * resets the avatar. Readings are reloaded in both cases.
     */
    private void selectMember(int checkSign) {
        LogUtils.e("选择成员");
        if (checkSign < memberslist.size()) {
            MyApplication.member = memberslist.get(checkSign);
            MyApplication.bitmap = memBitmap.get(checkSign);
            if (memberslist.get(checkSign).getGender().equals("0")) {
                ivGender.setBackgroundResource(R.mipmap.woman);
            } else {
                ivGender.setBackgroundResource(R.mipmap.man);
            }
            tvLogin.setText(memberslist.get(checkSign).getName());
            if (memBitmap.get(checkSign) != null) {
                ciLogin.setImageBitmap(memBitmap.get(checkSign));
            } else {
                ciLogin.setImageResource(R.mipmap.head_b);
            }
            currentmemberSign = checkSign;
        } else {
            ciLogin.setImageResource(R.mipmap.head_b);
        }
        get30data();
    }

    /**
     * Builds the date without zero padding. Calendar months start at 0, hence the +1, so the fifth
     * of March comes out as year-3-5.
     */
    public String getToday() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int mouth = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DATE);
        return year + "-" + mouth + "-" + date;
    }

    /**
     * Must run after initViews, which creates the views and the popup that these listeners attach
     * to.
     */
    private void initEvents() {
        ivMember.setOnClickListener(this);
        rlAddmember.setOnClickListener(this);
        ivSetting.setOnClickListener(this);
        ivRecode.setOnClickListener(this);
        findViewById(R.id.ll_login).setOnClickListener(this);

    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // The member button opens the popup from the left. Records open only when logged in and
        // receive the current readings. The login area opens the login screen when no account is
        // saved, or the edit screen (status 1) for the current member. The add row opens the add
        // screen (status 2).
        switch (v.getId()) {
            case R.id.iv_member://显示成员列表
                mPopupWindow.showAtLocation(v, Gravity.LEFT, 0, 0);
                break;
            case R.id.iv_recode://进入测量记录界面
                MyApplication.dataList = datalist;
                if (MyApplication.isLogin) {
                    ScreenSwitch.switchActivity(this, Recode.class, null);
                }
                break;
            case R.id.iv_setting://进入设置
                if (MyApplication.isLogin) {
                    ScreenSwitch.switchActivity(this, Setting.class, null);
                } else {
                    show(getBaseContext(), R.string.please_login);
                }
                break;
            case R.id.ll_login:
                if (MyApplication.accountid.equals("")) {
                    ScreenSwitch.switchActivity(this, Login.class, null);
                } else {
                    if (MyApplication.member != null) {
                        Bundle b = new Bundle();
                        b.putInt("status", 1);
                        ScreenSwitch.switchActivity(this, AddMember.class, b);
                    }
                }
                break;
            case R.id.rl_addmember:
                if (MyApplication.isLogin) {
                    mPopupWindow.dismiss();
                    Bundle b = new Bundle();
                    b.putInt("status", 2);
                    ScreenSwitch.switchActivity(this, AddMember.class, b);
                    // Before leaving, saves the index of the shown member, matched by member id,
                    // so the selection survives the return; MyApplication.member must be set here.
                    for (int i = 0; i < memberslist.size(); i++) {
                        if (memberslist.get(i).getMemberid().equals(MyApplication.member.getMemberid())) {
                            UtilSharedPreference.saveInt(getBaseContext(), MyApplication.accountid + "checksign", i);
                        }
                    }
                } else {
                    show(getBaseContext(), R.string.please_login);
                }
                break;
            default:

                break;
        }
    }

    /**
     * 获取所有成员
     */
    private void getMember() {
        // Shows the cached members at once, then always asks the server, whose reply replaces them
        // in showMemberData. With no cached rows the lists stay as they are until that reply
        // comes.
        LogUtils.e("获取成员数据啦");
        List<DbMember> members_db = DataSupport.where("accountid=?", MyApplication.accountid).find(DbMember.class);
        if (members_db.size() > 0) {
            memberslist.clear();
            memBitmap.clear();
            lvdelSignList.clear();
            for (DbMember member : members_db) {
                MemberJavaBean.Member member1 = new MemberJavaBean.Member(member.getMemberid(), member.getName(),
                        member.getGender(), member.getBirthday(), member.getAvatar(), member.getRelation(), member.getRelationid());
                memberslist.add(member1);
            }
            for (int i = 0; i < memberslist.size(); i++) {
                lvdelSignList.add(false);
                if (!TextUtils.isEmpty(memberslist.get(i).getAvatar())) {
                    Bitmap bm = BitMapTools.convertBytesToBimap(getBaseContext(),
                            BitMapTools.hexStringToBytes(memberslist.get(i).getAvatar()));
                    memBitmap.add(bm);
                } else {
                    memBitmap.add(null);
                }
            }

            adapter.notifyDataSetChanged();
            // Restores the saved index for this account; selectMember ignores an index past the
            // end of the list.
            int checksign = UtilSharedPreference.getIntValue(getBaseContext(), MyApplication.accountid + "checksign", 0);
            selectMember(checksign);

        }
        presenter.getMember();
    }

    /**
     * 显示所有成员
     */
    @Override
    public void showMemberData(String respond) {
        // On error code "0" the server list replaces the local one, avatars are decoded from hex
        // strings, and this account's cache is rewritten. The save loop walks backwards, so the
        // cache and the lists in memory both end up reversed: a reply of A, B, C is shown and
        // saved as C, B, A. A member named by a "memberid" intent extra is preferred; otherwise
        // the saved index is used.
        Gson gson = new Gson();
        MemberJavaBean javaBean = gson.fromJson(respond, MemberJavaBean.class);
        if (TextUtils.equals(javaBean.getError(), "0")) {
            memberslist.clear();
            memBitmap.clear();
            lvdelSignList.clear();
            memberslist = javaBean.getParams();
            if (memberslist.size() > 0) {
                int i;
                for (i = 0; i < memberslist.size(); i++) {
                    lvdelSignList.add(false);

                    // An empty avatar keeps a null slot, so the bitmap list stays aligned with the
                    // member list.
                    if (!memberslist.get(i).getAvatar().equals("")) {
                        Bitmap bm = BitMapTools.convertBytesToBimap(getBaseContext(),
                                BitMapTools.hexStringToBytes(memberslist.get(i).getAvatar()));
                        memBitmap.add(bm);

                    } else {
                        memBitmap.add(null);

                    }
                }
                List<MemberJavaBean.Member> list = new ArrayList<>();
                List<Bitmap> list_b = new ArrayList<>();
                // This account's old cached members are deleted before the reversed list is saved,
                // so the cache holds only the latest reply.
                DataSupport.deleteAll(DbMember.class, "accountid=?", MyApplication.accountid);
                for (i = memberslist.size() - 1; i >= 0; i--) {
                    list.add(memberslist.get(i));
                    list_b.add(memBitmap.get(i));
                    DbMember member = new DbMember(memberslist.get(i).getMemberid(), memberslist.get(i).getName()
                            , memberslist.get(i).getGender(), memberslist.get(i).getBirthday(), memberslist.get(i).getAvatar(),
                            memberslist.get(i).getRelation(), memberslist.get(i).getRelationid(), MyApplication.accountid);
                    member.save();
                }
                memBitmap = list_b;
                memberslist = list;
                adapter.notifyDataSetChanged();
                Bundle bundle = getIntent().getExtras();
                String memberid = "";
                if (bundle != null) {
                    memberid = bundle.getString("memberid");
                }
                if (memberid != null && !memberid.equals("")) {
                    // If ids repeat, the last matching index wins, because the loop does not stop
                    // early.
                    for (i = 0; i < memberslist.size(); i++) {
                        if (memberslist.get(i).getMemberid().equals(memberid)) {
                            checkSign = i;
                        }
                    }
                } else {
                    checkSign = UtilSharedPreference.getIntValue(getBaseContext(), MyApplication.accountid
                            + "checksign", 0);
                }
                selectMember(checkSign);
            }
        } else {
            show(getBaseContext(), R.string.else_err);
        }

    }

    @Override
    public void showGetDataError() {
        show(getBaseContext(), R.string.no_network);
    }

    @Override
    public Context getContext() {
        // The presenter is given the base context rather than the activity itself.
        return getBaseContext();
    }

    /**
     * Shows the selected member's cached readings first, with auto-scroll off, then requests fresh
     * ones, which arrive in show30Data. Nothing happens when no member is selected.
     */
    private void get30data() {
        LogUtils.e("获取当前30天的血压数据");

        if (MyApplication.member != null) {
            List<DbData> list = DataSupport.where("memberid=?", MyApplication.member.getMemberid()).find(DbData.class);
            datalist.clear();
            if (list.size() != 0) {
                for (DbData data : list) {
                    DataJavaBean.Data netdata = new DataJavaBean.Data();
                    netdata.setId(data.getDataid());
                    netdata.setName(data.getName());
                    netdata.setHeart_rate(data.getHeart_rate());
                    netdata.setBloodpressure_low(data.getBloodpressure_low());
                    netdata.setBloodpressure_high(data.getBloodpressure_high());
                    netdata.setDatetime(data.getDatetime());
                    datalist.add(netdata);
                }
            }
            updataCurve();
            isNewData = false;
            presenter.getMemberData();
        }
    }

    @Override
    public void show30Data(String respond, String memberid) {
        // Falls back to the member at checkSign when none is selected yet, because the cache
        // update below is keyed by the current member's id.
        if (MyApplication.member == null) {
            MyApplication.member = memberslist.get(checkSign);
        }
        isNewData = true;
        LogUtils.i("获取30天的测量记录成功");
        Gson gson = new Gson();
        DataJavaBean javaBean = null;
        try {
            // Malformed JSON shows the generic error and leaves datalist and the cache unchanged.
            javaBean = gson.fromJson(respond, DataJavaBean.class);
        } catch (JsonSyntaxException e) {
            LL.e(e.getMessage());
            show(getBaseContext(), R.string.else_err);
            return;
        }
        if (TextUtils.equals(javaBean.getError(), "0")) {
            datalist.clear();
            datalist = javaBean.getParams();
            // Each timestamp is shifted by 28800, up or down depending on Tools.isAddEight for the
            // current time zone, and entries without a datetime are dropped. For example, 1000000
            // becomes 1028800 when the check is true and 971200 when it is false.
            String countryTime = Tools.getCurrentTimeZone();
            boolean isAddEight = Tools.isAddEight(countryTime);

            List<DataJavaBean.Data> list = new ArrayList<>();
            list.clear();
            for (DataJavaBean.Data data : datalist) {
                if (data.getDatetime() != null) {
                    long time = Long.parseLong(data.getDatetime());
                    if (isAddEight) {
                        time = time + 28800;
                    } else {
                        time = time - 28800;
                    }
                    data.setDatetime(time + "");
                    list.add(data);
                }
            }
            datalist = list;

            // This member's cache is replaced as a whole, so readings that are gone on the server
            // also disappear locally. The shifted timestamps are what gets stored.
            DataSupport.deleteAll(DbData.class, "memberid=?", MyApplication.member.getMemberid());
            if (datalist.size() > 0) {
                for (int i = 0; i < datalist.size(); i++) {
                    DbData data = new DbData();
                    data.setMemberid(MyApplication.member.getMemberid());
                    data.setBloodpressure_high(datalist.get(i).getBloodpressure_high());
                    data.setBloodpressure_low(datalist.get(i).getBloodpressure_low());
                    data.setHeart_rate(datalist.get(i).getHeart_rate());
                    data.setDataid(datalist.get(i).getId());
                    data.setName(datalist.get(i).getName());
                    data.setDatetime(datalist.get(i).getDatetime());
                    data.save();
                }
            }
            updataCurve();

        } else {
            show(getBaseContext(), R.string.else_err);
        }
    }

    /**
     * Checks connectivity before asking the server. The position travels with the request so that
     * showDeleteSuccessful removes the same row.
     */
    private void deleteMember(int position) {
        if (Tools.isNetworkAvailable(getBaseContext())) {
            presenter.deleteMember(position, memberslist.get(position).getMemberid());
        } else {
            show(getBaseContext(), R.string.no_network);
        }
    }

    @Override
    public void showDeleteSuccessful(int position, String respond) {
        LL.json(respond);
        // Only error code "0" removes anything: the cached row, and the same index from all three
        // parallel lists.
        if (Tools.getErrorCode(respond).equals("0")) {
            show(getBaseContext(), R.string.delete_success);
            DataSupport.deleteAll(DbMember.class, "memberid=?", memberslist.get(position).getMemberid());
            memberslist.remove(position);
            memBitmap.remove(position);
            lvdelSignList.remove(position);
            adapter.notifyDataSetChanged();
            // With no members left, the screen is reset through refrshData; otherwise the first
            // member becomes current and index 0 is saved.
            if (memberslist.size() == 0) {
                ciLogin.setImageResource(R.mipmap.head_b);
                tvLogin.setText("");
                MyApplication.member = null;
                refrshData();
            } else {
                selectMember(0);
                currentmemberSign = 0;
                UtilSharedPreference.saveInt(getBaseContext(), MyApplication.accountid + "checksign", currentmemberSign);
            }
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void showDeleteError() {
        show(getBaseContext(), R.string.delete_fail);
    }

    @Override
    public void showGetLastDataSuccessful(String respond) {
        LL.json(respond);
        // Accepted only when the reply's action is get_one_bloodpressure and its error code is
        // "0". The first params entry supplies the reading, which is shown directly, and the
        // member it belongs to becomes the selected one with its index saved. A missing field
        // throws before anything is shown.
        if (Tools.getAction(respond).equals("get_one_bloodpressure") &&
                Tools.getErrorCode(respond).equals("0")) {
            try {
                JSONObject memberData = new JSONObject(respond).getJSONArray("params").getJSONObject(0);
                String memberid = memberData.getString("memberid");
                String bloodpressure_low = memberData.getString("bloodpressure_low");
                String bloodpressure_high = memberData.getString("bloodpressure_high");
                String heart_rate = memberData.getString("heart_rate");
                tvHigh.setText(bloodpressure_high);
                tvLow.setText(bloodpressure_low);
                tvXinlu.setText(heart_rate);
                setStatus(Integer.parseInt(bloodpressure_high), Integer.parseInt(bloodpressure_low));

                for (int i = 0; i < memberslist.size(); i++) {
                    if (memberid.equals(memberslist.get(i).getMemberid())) {
                        UtilSharedPreference.saveInt(getBaseContext(), MyApplication.accountid
                                + "checksign", i);
                        selectMember(i);
                    }
                    LL.e(memberslist.get(i).getMemberid());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showGetVersonOk(Verson result) {
        // Only an error code of 0 is handled. The server's version string is parsed as a float and
        // compared with the installed integer version code: local 3 against "4" prompts, while
        // against "3" it does not, so the string must be numeric. The version and the address are
        // stored first, so downloadApkFile uses them if the user accepts.
        if (result.getError() == 0) {
            int localVersonCode = AppUtils.getVerCode(LitePalApplication.getContext());
            float currentVersonCode = Float.parseFloat(result.getParams().getVer());
            mNewVersion = result.getParams().getVer();
            mApkUrl = result.getParams().getUrl();
            if (localVersonCode < currentVersonCode) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.update_title))
                        .setMessage(getString(R.string.update_msg))
                        .setNegativeButton(getString(R.string.update_later), null)
                        .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadApkFile();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Asks for confirmation before deleting. Yes closes the dialog and starts deleting the
     * captured position, no only closes it, and a tap outside cancels.
     */
    private void showDeleteDialog(final int position) {
        final Dialog dialog = new Dialog(this, R.style.no_title);
        Window win = dialog.getWindow();
        assert win != null;
        win.setWindowAnimations(R.style.dialog_menu_animstyle);
        dialog.setCanceledOnTouchOutside(true);
        View view = View.inflate(getBaseContext(), R.layout.poptips, null);
        dialog.setContentView(view);

        dialog.show();
        view.findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteMember(position);
            }
        });

        view.findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Renders the rows of memberslist; getItem returns the position itself, not the member.
     */
    private class MemberListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return memberslist.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag, so every field and listener is set again
         * on each call; otherwise a row would keep the previous member's state.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.memberlist_item, null);
                viewHolder = new ViewHolder();
                viewHolder.ciPhoto = (CircularImage) convertView.findViewById(R.id.ci_photo);
                viewHolder.ivGender = (ImageView) convertView.findViewById(R.id.iv_gender);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
                viewHolder.rlLeft = (RelativeLayout) convertView.findViewById(R.id.rl_left);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tvName.setText(memberslist.get(position).getName());

            if (memberslist.get(position).getGender().equals("0")) {     //女
                viewHolder.ivGender.setBackgroundResource(R.mipmap.woman);
            } else {
                viewHolder.ivGender.setBackgroundResource(R.mipmap.man);
            }

            // A flagged row is shifted 150 pixels to the left with its delete area shown, and
            // other rows sit at margin 0 with it hidden. Both branches set the margin because
            // recycled rows keep their old one.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) viewHolder.rlLeft.getLayoutParams();
            if (lvdelSignList.get(position)) {
                viewHolder.rlDelete.setVisibility(View.VISIBLE);
                param.leftMargin = -150;
                viewHolder.rlLeft.setLayoutParams(param);
            } else {
                viewHolder.rlDelete.setVisibility(View.INVISIBLE);
                param.leftMargin = 0;
                viewHolder.rlLeft.setLayoutParams(param);
            }

            viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // A null entry, for members without an avatar, clears the image.
            viewHolder.ciPhoto.setImageBitmap(memBitmap.get(position));
            convertView.findViewById(R.id.rl_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopupWindow != null) {
                        mPopupWindow.dismiss();
                    }
                    // Compares the position with the saved index, which defaults to the shown one.
                    // Tapping the member already selected only closes the popup.
                    int value = UtilSharedPreference.getIntValue(
                            getBaseContext(), MyApplication.accountid
                                    + "checksign", currentmemberSign);
                    if (value == position) {
                        LL.e("肚子好疼");
                    } else {
                        currentmemberSign = position;
                        MyApplication.member = memberslist.get(position);
                        UtilSharedPreference.saveInt(getBaseContext(), MyApplication.accountid + "checksign", currentmemberSign);
                        selectMember(currentmemberSign);
                    }

                }
            });
            final SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.ssss);
            // The position is captured when the row is bound, so the confirm dialog deletes the
            // member that the row showed at that time.
            convertView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeMenuLayout.quickClose();
                    showDeleteDialog(position);
                }
            });

            return convertView;
        }

    }

    /**
     * Holds a recycled row's child views so they are looked up only once.
     */
    private class ViewHolder {
        CircularImage ciPhoto;
        ImageView ivGender;
        TextView tvName;
        RelativeLayout rlDelete, rlLeft;
    }

    /**
     * Dispatches on resultCode alone and ignores requestCode. Code 1 appends MyApplication.member
     * and selects it at the last index, code 2 replaces the shown member in place, and
     * Recode.DELECT_DATA reloads the readings. For codes 1 and 2, MyApplication.member must
     * already hold the added or edited member with a non-null avatar string.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {    //添加成员
            memberslist.add(MyApplication.member);
            lvdelSignList.add(false);
            if (!MyApplication.member.getAvatar().equals("")) {
                Bitmap bm = BitMapTools.convertBytesToBimap(getBaseContext(),
                        BitMapTools.hexStringToBytes(MyApplication.member.getAvatar()));
                ciLogin.setImageBitmap(bm);
                memBitmap.add(bm);
            } else {
                ciLogin.setImageResource(R.mipmap.head_b);
                memBitmap.add(null);
            }
            // Also clears any relation ids that now clash with the new member's, and points
            // currentmemberSign at that member.
            changeRelationId();
            adapter.notifyDataSetChanged();
            checkSign = (memberslist.size() - 1);
            selectMember(checkSign);
        } else if (resultCode == 2) {     //修改成员
            changeRelationId();
            tvLogin.setText(MyApplication.member.getName());
            // changeRelationId has just set currentmemberSign from the member id, so the edit
            // lands on the right row.
            memberslist.set(currentmemberSign, MyApplication.member);
            if (!MyApplication.member.getAvatar().equals("")) {
                Bitmap bm = BitMapTools.convertBytesToBimap(getBaseContext(),
                        BitMapTools.hexStringToBytes(MyApplication.member.getAvatar()));
                ciLogin.setImageBitmap(bm);
                memBitmap.set(currentmemberSign, bm);
            } else {
                ciLogin.setImageResource(R.mipmap.head_b);
                memBitmap.set(currentmemberSign, null);
            }
            adapter.notifyDataSetChanged();
            UtilSharedPreference.saveInt(getBaseContext(), MyApplication.accountid + "checksign", currentmemberSign);
        } else if (resultCode == Recode.DELECT_DATA) {
            get30data();
            LL.e("获取数据");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 修改其他成员的关系
     */
    private void changeRelationId() {
        // Walks every member once. It records the current member's index by id, and any other
        // member with the same relationid is set to "9", both locally and on the server. Example:
        // if the edited member now has relationid 2 and another member also had 2, that other
        // member becomes 9.
        for (int i = 0; i < memberslist.size(); i++) {
            if (MyApplication.member.getMemberid().equals(memberslist.get(i).getMemberid())) {
                currentmemberSign = i;
            }
            if (TextUtils.equals(MyApplication.member.getRelationid(), memberslist.get(i).getRelationid())
                    && !TextUtils.equals(MyApplication.member.getMemberid(), memberslist.get(i).getMemberid())) {
                memberslist.get(i).setRelationid("9");
                changeRelation(memberslist.get(i).getMemberid());
            }
        }
    }

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at zero so
     * the first press always shows the hint.
     */
    long time = 0;

    /**
     * 监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two presses within 2000 ms exit. The first press records the time, shows the hint and
        // returns without calling the superclass, so the screen stays. A second press inside the
        // window calls finishAffinity, which closes this task's activities, and then passes the
        // key on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - time >= 2000) {
                time = System.currentTimeMillis();
                show(this, R.string.to_exit);
                return false;
            } else {
                finishAffinity();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private LocaleChangeReceiver localeChangeReceiver = new LocaleChangeReceiver();

    /**
     * On a system language change, it queries the device binding again when an account is saved,
     * then finishes this screen.
     */
    public class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                if (!TextUtils.isEmpty(MyApplication.accountid)) {
                    presenter.isBandDevice();
                }
                finish();
            }
        }
    }

    /**
     * Sends a set_relationid request that gives the member relation "9" under the current account.
     * The reply is ignored either way, so the local change stays even if the server rejects it.
     */
    private void changeRelation(String memberid) {
        JSONObject json = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            param.accumulate("accountid", MyApplication.accountid);
            param.accumulate("memberid", memberid);
            param.accumulate("relationid", "9");
            json.accumulate("action", "set_relationid");
            json.accumulate("params", param);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpUtils.getInstance().postEnqueue("http://api.example", json.toString(), new OkHttpUtils.CallBack() {
            @Override
            public void successful(String respond) {

            }

            @Override
            public void failure(String msg) {

            }
        });
    }
}

/*
 * Blood-pressure history for the member in MyApplication.member. On open, getData() shows the list
 * cached in shared preferences and then asks RecodePresenter for fresh data. showHistroyData()
 * shifts each timestamp by the timezone rule, sorts newest first, caches the result again and
 * refreshes the ListView. The delete flow runs from the swipe button to a confirm dialog, then
 * deleteData(), the presenter, and showDeleteSuccessful(), which removes the row locally and in
 * the LitePal table. A successful delete makes the screen return DELECT_DATA as its result on
 * leaving.
 */
package solrorix.com.wifi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.orhanobut.logger.LL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.litepal.crud.DataSupport;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.DataJavaBean;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.litepalbean.DbData;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.TimeUntil;
import solrorix.com.wifi.util.Tools;
import solrorix.com.wifi.util.UtilSharedPreference;
import solrorix.com.wifi.widget.SwipeMenuLayout;

/**
 * 血压记录
 */
public class Recode extends BaseActivity implements View.OnClickListener, RecodePresenter.RecodeView {
    private RelativeLayout ivBack;
    private RecodePresenter presenter;
    /**
     * Backing list for ListDataAdapter. It may be replaced by a new list object, which works
     * because the adapter reads this field on every call.
     */
    private List<DataJavaBean.Data> list = new ArrayList<>();
    private Dialog prodialog;
    private String Tag = "huang-Recode";
    private Recode context;
    private ListDataAdapter mAdapter;
    /**
     * Set once a delete succeeds. It decides whether back or the back button reports DELECT_DATA.
     */
    private boolean mChange=false;
    public final static int DELECT_DATA=110;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPresenter();
        // context must be assigned before initEvents(), which registers it as the back button's
        // click listener.
        context = this;
        setContentView(R.layout.activity_recode);
        initViews();
        initEvents();
        getData();
        mChange=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the presenter's view reference so late replies do not reach a destroyed activity.
        presenter.setViewEmty();
    }

    @Override
    public void onBackPressed() {
        if(mChange){
            setResult(DELECT_DATA);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getPresenter() {
        presenter = new RecodePresenter(this);
    }

    private void initViews() {
        ivBack = (RelativeLayout) findViewById(R.id.iv_back);//返回键
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        ListView listviewData = (ListView) findViewById(R.id.listview_data);
        mAdapter = new ListDataAdapter();
        listviewData.setAdapter(mAdapter);
        if (MyApplication.member != null) {
            tvTitle.setText(MyApplication.member.getName() + getString(R.string.blood_pressure_recording));
        } else {
            tvTitle.setText(getString(R.string.no_member));
        }
    }

    private void initEvents() {
        ivBack.setOnClickListener(context);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                if(mChange){
                    setResult(DELECT_DATA);
                }
                ScreenSwitch.finish(context);
                break;
        }
    }

    private void getData() {

        // Without a member nothing is loaded and no dialog appears. Otherwise the cached list
        // under "record_data" plus the member id is shown at once, and the network reply replaces
        // it later.
        if (MyApplication.member != null) {
            prodialog = MyDialog.showProgress(context);
            DataJavaBean dataJavaBean = (DataJavaBean) UtilSharedPreference.getObjectFromShare(this, "record_data"
                    + MyApplication.member.getMemberid());
            list.clear();
            if (dataJavaBean != null) {
                if (dataJavaBean.getParams() != null) {
                    list.addAll(dataJavaBean.getParams());
                }
            }
            mAdapter.notifyDataSetChanged();
            presenter.getHistroyData();
        }
    }

    @Override
    public void showHistroyData(String respond) {
        if (prodialog != null && prodialog.isShowing()) {
            prodialog.dismiss();
        }
        // On code "0" the reply is parsed with Gson, reversed, time-shifted, sorted and cached.
        // Any other code keeps the cached list and shows else_err.
        if (Tools.getErrorCode(respond).equals("0")) {//请求成功
            list.clear();
            Gson gson = new Gson();
            DataJavaBean javaBean = gson.fromJson(respond, DataJavaBean.class);
            list = javaBean.getParams();
            Log.e(Tag, "datalist====" + list.size());
            List<DataJavaBean.Data> list1=new ArrayList<>();
            if(list.size()>0) {
                for(int i=list.size()-1;i>=0;i--){
                   list1.add(list.get(i));
                }
                list=list1;
            }
            String countryTime=Tools.getCurrentTimeZone();
            // A true value adds 28800 seconds (8 × 3600) and false subtracts it. For example, a
            // datetime of "1000" becomes "29800" or "-27800".
            boolean isAddEight =Tools.isAddEight(countryTime);//按时区加减8小时以保证时间正确
            long time1;
            List<DataJavaBean.Data> list2=new ArrayList<>();
            list2.clear();
            for(DataJavaBean.Data data:list){
                long time=Long.parseLong(data.getDatetime());
                if(isAddEight){
                    time1=time+28800;
                }else {
                    time1=time-28800;
                }
                data.setDatetime(time1+"");
                list2.add(data);
            }
            list=list2;
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            // Compares the datetime strings character by character in reverse, so timestamps with
            // the same number of digits come out newest first.
            Collections.sort(list, new Comparator<DataJavaBean.Data>() {
                @Override
                public int compare(DataJavaBean.Data lhs, DataJavaBean.Data rhs) {
                    String d1 = lhs.getDatetime();
                    String d2 = rhs.getDatetime();
                    return d2.compareTo(d1);//按时间逆序排列
                }
            });
            DataJavaBean dataJavaBean = new DataJavaBean();
            dataJavaBean.setParams(list);
            // Saves the adjusted, sorted list back under the same key, so the next visit shows it
            // before the request returns.
            UtilSharedPreference.saveObjectToShare(this, "record_data"
                    + MyApplication.member.getMemberid(), dataJavaBean);
            mAdapter.notifyDataSetChanged();
        } else {
            show(context, R.string.else_err);
        }
    }

    @Override
    public void showError() {
        if (prodialog != null && prodialog.isShowing()) {
            prodialog.dismiss();
        }
        show(context, R.string.no_network);
    }

    @Override
    public void showDeleteSuccessful(int position, String respond) {
        LL.json(respond);
        if (prodialog != null && prodialog.isShowing()) {
            prodialog.dismiss();
        }
        if (Tools.getErrorCode(respond).equals("0")) {
            show(context, R.string.delete_success);
            mChange=true;
            DataSupport.deleteAll(DbData.class, "dataid=?", list.get(position).getId());
            list.remove(position);
            mAdapter.notifyDataSetChanged();
        } else {
            show(context, R.string.else_err);
        }
    }


    private class ListDataAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the record. Rows read their data straight from list.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Only the holder object is reused on recycled views. The child views are still looked
            // up again on every call.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.listdata_item, null);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_high = (TextView) view.findViewById(R.id.tv_high);
            holder.tv_low = (TextView) view.findViewById(R.id.tv_low);
            holder.tv_xinlu = (TextView) view.findViewById(R.id.tv_xinlu);
            holder.tv_delete = (TextView) view.findViewById(R.id.tv_delete);
            holder.iv_status = (ImageView) view.findViewById(R.id.iv_status);
            Log.e(Tag, "hign===" + list.get(position).getBloodpressure_high());
            String high = list.get(position).getBloodpressure_high();
            String low = list.get(position).getBloodpressure_low();
            String xinlu = list.get(position).getHeart_rate();
            // Appending "000" turns the second-based datetime into milliseconds for formatting.
            String time = TimeUntil.getStrTime3(list.get(position).getDatetime() + "000");
            Log.e(Tag, "time===" + time + ",time==" + list.get(position).getDatetime());
            holder.tv_time.setText(time);
            holder.tv_high.setText(high);
            holder.tv_low.setText(low);
            holder.tv_xinlu.setText(xinlu);
           int high_press =Integer.parseInt(high);
           int low_press=Integer.parseInt(low);
            // The status icon comes from both readings. For example, 120/80 is normal, 85/50 is
            // low and 150/95 is mild. 165/95 passes the outer ≥140 test but fits no exact band, so
            // it falls back to mild. 85/65 matches neither low nor normal and reaches the last
            // else, so it shows normal.
            if(high_press<90&&low_press<60){//低血压
                holder.iv_status.setBackgroundResource(R.mipmap.low);
            }else if(high_press<140&&high_press>=90&&low_press>=60&&low_press<90){//正常
                holder.iv_status.setBackgroundResource(R.mipmap.normal);
            }else if(high_press>=140||low_press>=90){
                 if(high_press<160&&high_press>=140&&low_press>=90&&low_press<100){//轻度
                     holder.iv_status.setBackgroundResource(R.mipmap.mild_pressure);
                 }else if(high_press<180&&high_press>=160&&low_press>=100&&low_press<110){//中度
                     holder.iv_status.setBackgroundResource(R.mipmap.moderate_pressure);
                 }else if(high_press>=180&&low_press>=110){//重度
                     holder.iv_status.setBackgroundResource(R.mipmap.severe_pressure);
                 }else {
                     holder.iv_status.setBackgroundResource(R.mipmap.mild_pressure);
                 }
            }else {
                holder.iv_status.setBackgroundResource(R.mipmap.normal);
            }
            final SwipeMenuLayout swipeMenuLayout= (SwipeMenuLayout) view.findViewById(R.id.ssss);
            view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeMenuLayout.quickClose();//先让自动关闭滑块
                    // position is captured when the row is bound and passes through the dialog
                    // into deleteData().
                    showDeleteDialog(position);
                }
            });
            return view;
        }
    }

    /**
     * Confirmation dialog that closes on an outside touch. Only the yes button starts a delete.
     */
    private void showDeleteDialog(final int position) {
        final Dialog dialog = new Dialog(context, R.style.no_title);
        Window win = dialog.getWindow();
        assert win != null;
        win.setWindowAnimations(R.style.dialog_menu_animstyle);
        dialog.setCanceledOnTouchOutside(true);
        View view = View.inflate(context, R.layout.poptips, null);
        TextView tv_top_tittle = (TextView) view.findViewById(R.id.tv_toptitle_poptip);
        tv_top_tittle.setText(R.string.delete_data_title);
        dialog.setContentView(view);
        dialog.show();
        view.findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                deleteData(position);
            }
        });
        view.findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void deleteData(int position) {
        // Reuses the progress dialog created by getData() when one exists, otherwise creates it.
        if (prodialog != null) {
            prodialog.show();
        } else {
            prodialog = MyDialog.showProgress(context);
        }
        String id = list.get(position).getId();
        Log.e(Tag, "position===" + id);
        presenter.deleteRecodeData(position,id);
    }


    private class ViewHolder {
        TextView tv_time;
        TextView tv_high;
        TextView tv_low;
        TextView tv_xinlu;
        TextView tv_delete;
        ImageView iv_status;
    }
}

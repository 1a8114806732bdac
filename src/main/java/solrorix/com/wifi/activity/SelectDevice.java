/*
 * Lists the devices found by the search and lets the user bind one. The list arrives as a
 * Serializable 'device_list' extra, and each row's button is disabled for devices already marked
 * bound. Pressing bind shows a progress dialog, stores the row's DID and password in fields and
 * calls presenter.deleteDevice. The view callbacks then move through addDevice
 * (presenter.bindDevice) and bindZZPush (presenter.bindZZPush), going on only when the response
 * carries an accepted code. The final success sets result 50 and closes the screen, while every
 * error path dismisses the dialog and shows a message.
 */
package solrorix.com.wifi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.LL;

import java.util.List;

import solrorix.com.wifi.bean.DeviceInfo;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.Tools;

/**
 * 搜索设备选择
 */
public class SelectDevice extends BaseActivity implements View.OnClickListener, SeleteDevicePresenter.SeleteDeviceView {

    private RelativeLayout iv_back;
    private SelectDevice context;
    private SeleteDevicePresenter presenter;
    private List<DeviceInfo> list;
    /**
     * DID and password of the row pressed last; the later bind steps read them, so a second press
     * before the chain ends replaces them.
     */
    private String did;
    private String password;
    /**
     * Progress dialog shown when bind is pressed; dismissed on every failure path, on final
     * success and in onDestroy.
     */
    private Dialog prodialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        presenter = new SeleteDevicePresenter(this);
        context = this;
        setContentView(R.layout.activity_selectdevice);
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity window.
        dismiss();
    }

    private void initViews() {

        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.select_device));
        ListView lv_device = (ListView) findViewById(R.id.lv_device);

        // Needs the 'device_list' extra, because getCount calls list.size() when the list view
        // lays out its rows.
        list = (List<DeviceInfo>) getIntent().getExtras().getSerializable("device_list");
        ListViewDeviceAdapter adapter = new ListViewDeviceAdapter();
        lv_device.setAdapter(adapter);
    }

    private void initEvents() {

        iv_back.setOnClickListener(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(context);
                break;
        }
    }

    private void dismiss() {
        if (prodialog != null && prodialog.isShowing()) {
            prodialog.dismiss();
        }
    }


    @Override
    public void showPostAppKeyDidSuccessful(String respond) {
        LL.json(respond);
        // The literal 'Exception' is shown as a network error; codes 0 and -2 both let the flow go
        // on to binding, and any other code stops it.
        if (respond.equals("Exception")) {
            dismiss();
            show(context, R.string.no_network);
        } else if (Tools.getErrorCode(respond).equals("0") || Tools.getErrorCode(respond).equals("-2")) {
            // The progress dialog stays open while the next request runs.
            addDevice();

        } else {
            dismiss();
            show(context, R.string.else_err);
        }
    }

    @Override
    public void showPostAppKeyDidError() {
        dismiss();
        show(context, R.string.no_network);
    }

    @Override
    public void showBindDeviceOk(String respond) {
        LL.json(respond);
        // Only code 0 moves on to the push binding; any other code stops here with the other_band
        // message.
        if (Tools.getErrorCode(respond).equals("0")) {
            bindZZPush();
        } else {
            dismiss();
            show(this, R.string.other_band);
        }
    }

    @Override
    public void showBindDeviceError() {
        dismiss();
        show(context, R.string.no_network);
    }

    @Override
    public void showBindZZPushOk(String respond) {
        LL.json(respond);
        // Dismissed before the code is checked, so the dialog closes on both outcomes.
        dismiss();
        if (Tools.getErrorCode(respond).equals("0")) {
            show(context, R.string.bind_success);
            // Code 50 makes SearchStepThree close as well, and it relays the same code to its own
            // caller.
            setResult(50);
            ScreenSwitch.finish(context);

        } else {
            dismiss();
            show(context, R.string.other_band);
        }
    }

    @Override
    public void showBindZZPushError() {
        dismiss();
        show(context, R.string.no_network);
    }

    private class ListViewDeviceAdapter extends BaseAdapter {

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the DeviceInfo; getView reads list directly.
            return i;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder holder;
            // Rows are recycled: a new view gets a fresh holder stored as its tag, and a reused
            // view gives its holder back.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.listdevice_item, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.bt_band = (Button) convertView.findViewById(R.id.bt_bind);
            holder.tv_device_name.setText(R.string.wifi_project_name);
            // Bound devices get a disabled has_bind button and others an enabled bind button; both
            // branches set text, enabled state and background because a recycled row may come from
            // the other state.
            if (list.get(position).isBand()) {
                holder.bt_band.setText(R.string.has_bind);
                holder.bt_band.setEnabled(false);
                holder.bt_band.setBackgroundResource(R.mipmap.button_has_bind);
            } else {
                holder.bt_band.setText(R.string.bind);
                holder.bt_band.setEnabled(true);
                holder.bt_band.setBackgroundResource(R.drawable.lv_device_band_s);
            }
            // The listener is replaced on every bind so the captured position matches the row
            // currently shown.
            holder.bt_band.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prodialog = MyDialog.showProgress(context);
                    did = list.get(position).getDid();
                    password = list.get(position).getPassword();
                    presenter.deleteDevice(did);
                }
            });
            return convertView;
        }
    }

    public void addDevice() {
        presenter.bindDevice(did, password);
    }

    public void bindZZPush() {
        // The device language is sent along with the DID for the push binding.
        String language = Tools.getLanguage(context);
        presenter.bindZZPush(language, did);
    }

    private class ViewHolder {
        TextView tv_device_name;
        Button bt_band;
    }
}

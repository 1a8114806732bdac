/*
 * Lets the user add a family member or edit the current one, chosen by the "status" extra. When
 * editing, the screen prefills from MyApplication.member and then snapshots the form. On save it
 * calls the presenter, which was built with this activity as its view; the getters below expose
 * the form fields. The presenter's callbacks close the progress dialog, then finish with a result
 * code when the server error is "0".
 */
package solrorix.com.wifi.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.MemberJavaBean;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.util.MyDialog;
import solrorix.com.wifi.util.ScreenSwitch;
import solrorix.com.wifi.util.TimeUntil;
import solrorix.com.wifi.util.Tools;

/**
 * 添加成员(status 2)、修改当前成员(status 1)
 */
public class AddMember extends BaseActivity implements AddMemberPresenter.AddMemberView, View.OnClickListener {
    private AddMemberPresenter presenter;
    /**
     * 1 edits MyApplication.member; any other value adds a new member.
     */
    private int status;
    private EditText etName, etBirthday;
    private RadioGroup rgSex, rgPerson;
    private Dialog prodialog;
    /**
     * Form snapshot taken once prefilling ends; getChange compares against it.
     */
    private String original;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new AddMemberPresenter(this);
        setContentView(R.layout.activity_addmember);
        // getExtras() must be non-null, so callers have to pass a Bundle holding "status".
        status = getIntent().getExtras().getInt("status");
        initViews();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvRight = (TextView) findViewById(R.id.tv_right);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.save);
        tvRight.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        etName = (EditText) findViewById(R.id.et_name);
        etBirthday = (EditText) findViewById(R.id.et_birthday);
        rgSex = (RadioGroup) findViewById(R.id.rg_sex);
        rgPerson = (RadioGroup) findViewById(R.id.rg_person);
        if (status == 1) {
            MemberJavaBean.Member member = MyApplication.member;
            tvTitle.setText(member.getName());
            etName.setText(member.getName());
            if (!TextUtils.isEmpty(member.getBirthday())) {
                // The stored birthday is in seconds, so appending "000" gives milliseconds;
                // getStrTime3 yields "yyyy-MM-dd HH:mm", and the first 10 characters keep only
                // "yyyy-MM-dd".
                etBirthday.setText(TimeUntil.getStrTime3(member.getBirthday() + "000").substring(0, 10));
            }
            // Gender "1" selects male; any other value, null included, selects female.
            rgSex.check("1".equals(member.getGender()) ? R.id.rb_male : R.id.rb_female);
            // Relation "0" and "1" pick the two person buttons; any other value leaves the group
            // unchecked, so getPerson returns "".
            if ("0".equals(member.getRelationid())) {
                rgPerson.check(R.id.rb_first_person);
            } else if ("1".equals(member.getRelationid())) {
                rgPerson.check(R.id.rb_second_person);
            }
        } else {
            tvTitle.setText(R.string.add_member);
        }
        // Taken after prefilling, so an unedited member reports no change.
        original = form();
    }

    /**
     * Joins the four values with "|" into one string, so a single equals call detects an edit to
     * any of them.
     */
    private String form() {
        return getName() + "|" + getAge() + "|" + getSex() + "|" + getPerson();
    }

    private String checkedText(RadioGroup group) {
        // With nothing checked the id is -1, findViewById returns null, and the text falls back to
        // "".
        RadioButton checked = (RadioButton) findViewById(group.getCheckedRadioButtonId());
        return checked == null ? "" : checked.getText().toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ScreenSwitch.finish(this);
                break;
            case R.id.tv_right:
                if (status == 1) {
                    presenter.postEditMember();
                } else {
                    presenter.postAddMember();
                }
                break;
        }
    }

    @Override
    public String getAge() {
        // Returns the trimmed birthday text as typed, not a computed age.
        return etBirthday.getText().toString().trim();
    }

    @Override
    public String getName() {
        return etName.getText().toString().trim();
    }

    @Override
    public String getSex() {
        return checkedText(rgSex);
    }

    @Override
    public String getPerson() {
        return checkedText(rgPerson);
    }

    @Override
    public Bitmap getBitmmap() {
        // Only the edit case has an existing picture to send; adding passes null.
        return status == 1 ? MyApplication.bitmap : null;
    }

    @Override
    public boolean getChange() {
        return !form().equals(original);
    }

    @Override
    public void show(int id) {
        show(this, id);
    }

    @Override
    public void showProgressDialog() {
        prodialog = MyDialog.showProgress(this);
    }

    /**
     * Server error "0" means success: the result code goes to the calling screen and this one
     * closes. Any other code keeps the screen open with a generic error message.
     */
    private void finishWith(String respond, int result) {
        dismiss();
        if (Tools.getErrorCode(respond).equals("0")) {
            setResult(result);
            ScreenSwitch.finish(this);
        } else {
            show(this, R.string.else_err);
        }
    }

    @Override
    public void showPostEditerDataOk(String respond) {
        // Result 2 marks an edit; 1 below marks an addition.
        finishWith(respond, 2);
    }

    @Override
    public void showAddMemberSuccessful(String respond, String memberid) {
        finishWith(respond, 1);
    }

    @Override
    public void showPostEditerError() {
        // Transport failures close the spinner and show the no-network message, whether editing or
        // adding.
        dismiss();
        show(this, R.string.no_network);
    }

    @Override
    public void showAddMemberError() {
        showPostEditerError();
    }

    @Override
    public String getStringRes(int id) {
        return getString(id);
    }

    private void dismiss() {
        // Guards against a failure arriving before showProgressDialog ever ran.
        if (prodialog != null && prodialog.isShowing()) {
            prodialog.dismiss();
        }
    }
}

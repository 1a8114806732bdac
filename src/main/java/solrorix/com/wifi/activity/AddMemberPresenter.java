/*
 * Validates the member form supplied by an AddMemberView and sends it to the server, either as an
 * edit or as a new member. Both paths read the fields through the view, encode an optional avatar
 * bitmap as a hex string, turn the age field into a birthday and map the person choice to a
 * relation id. Each then posts a JSON body of the form {action, params} asynchronously. Both write
 * into the shared MyApplication.member, and adding a member also stores it locally once the server
 * returns its id. Outcomes go back to the view through its show methods.
 */
package solrorix.com.wifi.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.orhanobut.logger.LL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import solrorix.com.wifi.application.MyApplication;
import solrorix.com.wifi.bean.MemberJavaBean;
import solrorix.com.wifi.hemadynamometer.R;
import solrorix.com.wifi.litepalbean.DbMember;
import solrorix.com.wifi.util.BitMapTools;
import solrorix.com.wifi.util.TimeUntil;
import solrorix.com.wifi.util.network.OkHttpUtils;

public class AddMemberPresenter {
    /**
     * This is the only collaborator: every read of form input and every message to the user passes
     * through it.
     */
    private final AddMemberView addMemberView;

    public AddMemberPresenter(AddMemberView addMemberView) {
        this.addMemberView = addMemberView;
    }

    private AddMemberView getView() {
        return addMemberView;
    }

    /**
     * Sends an edit of the current member. It expects MyApplication.member to be set and getPerson
     * to return a non-null value, because neither is checked before use.
     */
    void postEditMember() {
        //1.修改过数据才提交
        if (!getView().getChange()) {
            getView().show(R.string.no_data_change);
        } else {
            //修改过
            final String name = getView().getName();
            final String age = getView().getAge();
            final String sex = getView().getSex();
            final String person = getView().getPerson();
            final Bitmap bitmmap = getView().getBitmmap();
            //2.判断是否为空
            if (TextUtils.isEmpty(name)) {
                getView().show(R.string.name_empty);//name为空
            } else if (TextUtils.isEmpty(age)) {
                getView().show(R.string.age_empty);//age为空
            } else if (TextUtils.isEmpty(sex)) {
                getView().show(R.string.sex_empty);//sex为空
            } else {//名字不为空
                // If no avatar is picked, avatar stays an empty string, and that empty string is
                // still sent and stored.
                String panbit = "";
                if (bitmmap != null)
                    panbit = BitMapTools.bytesToHexString(BitMapTools.convertBitmapToBytes(bitmmap));  //要传入的字符串，Bitmap转换为字符串
                final String avatar = panbit;//头像的字符流
                // The birthday is derived from the age text by TimeUntil and is used both in the
                // global member and in the request.
                final String birth = TimeUntil.getlongTime2(age);//生日
                // The global member is updated before the request is sent, so it holds the edited
                // values whatever the server replies.
                MyApplication.member.setName(name);
                // Gender code: a sex value equal to the R.string.male text gives "1", and any
                // other non-empty value gives "0".
                MyApplication.member.setGender(sex.equals(getView().getStringRes(R.string.male)) ? "1" : "0");
                MyApplication.member.setAvatar(avatar);
                MyApplication.member.setBirthday(birth);
                final String relationid;//关系的id
                // The person choice is compared against localized resource text, so the view must
                // return exactly that text for a match.
                if (person.equals(getView().getStringRes(R.string.first_person))) {
                    relationid = "0";//关系是0时是本人
                } else if (person.equals(getView().getStringRes(R.string.second_person))) {
                    relationid = "1";//关系是1时是他人
                } else {
                    relationid = "9";//此时应该报错
                }
                MyApplication.member.setRelationid(relationid);
                JSONObject json = new JSONObject();
                JSONObject param = new JSONObject();
                // On a fresh key, accumulate just stores the value, so each field appears once as
                // a plain value. A JSON error here is only printed, and the request is still sent
                // with whatever fields were added.
                try {
                    param.accumulate("accountid", MyApplication.accountid);
                    param.accumulate("memberid", MyApplication.member.getMemberid());
                    param.accumulate("name", name);
                    param.accumulate("gender", sex.equals(getView().getStringRes(R.string.male)) ? "1" : "0");
                    param.accumulate("birthday", birth);
                    param.accumulate("avatar", avatar);
                    param.accumulate("relation", "爸爸");//暂时写死
                    param.accumulate("relationid", relationid);
                    json.accumulate("action", "set_member");
                    json.accumulate("params", param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LL.json(json);
                // The dialog is shown just before enqueueing; the callbacks below pass the raw
                // response or the failure on to the view.
                getView().showProgressDialog();
                OkHttpUtils.getInstance().postEnqueue("http://bp-service.example", json.toString(), new OkHttpUtils.CallBack() {
                    @Override
                    public void successful(String respond) {
                        getView().showPostEditerDataOk(respond);
                    }

                    @Override
                    public void failure(String msg) {
                        LL.e(msg);
                        getView().showPostEditerError();
                    }
                });
            }
        }
    }

    /**
     * Adds a new member. Unlike an edit, it needs no change flag, but it also rejects an empty
     * person. It then builds a fresh member, makes it the global current member and posts
     * add_member.
     */
    void postAddMember() {
        final String name = getView().getName();
        final String age = getView().getAge();
        final String sex = getView().getSex();
        final String person = getView().getPerson();
        if (TextUtils.isEmpty(name)) {
            getView().show(R.string.name_empty);//name为空
        } else if (TextUtils.isEmpty(age)) {
            getView().show(R.string.age_empty);//age为空
        } else if (TextUtils.isEmpty(sex)) {
            getView().show(R.string.sex_empty);//sex为空
        } else if (TextUtils.isEmpty(person)) {
            getView().show(R.string.person_empty);//person为空
        } else {
            String panbit = "";
            Bitmap bitmmap = getView().getBitmmap();
            if (bitmmap != null)
                panbit = BitMapTools.bytesToHexString(BitMapTools.convertBitmapToBytes(bitmmap));  //要传入的字符串，Bitmap转换为字符串
            final String relationid;//关系的id
            // Any person other than first_person maps to "1"; for example, the second_person text
            // gives "1", and so would an unrecognized value.
            if (TextUtils.equals(person, getView().getStringRes(R.string.first_person))) {
                relationid = "0";//关系是0时是本人
            } else {
                relationid = "1";//关系是1时是他人
            }
            final String avatar = panbit;//头像的字符流
            final String birth = TimeUntil.getlongTime2(age);//生日
            MemberJavaBean.Member member = new MemberJavaBean.Member();
            member.setRelationid(relationid);
            member.setName(name);
            member.setGender(sex.equals(getView().getStringRes(R.string.male)) ? "1" : "0");
            member.setAvatar(avatar);
            member.setBirthday(birth);

            // The global member is replaced before the server answers, so it has no memberid until
            // the success callback sets one.
            MyApplication.member = member;
            getView().showProgressDialog();
            //2组合json数据

            JSONObject json = new JSONObject();
            JSONObject param = new JSONObject();
            // This try also covers the enqueue call, so an exception while building or sending the
            // request is only printed.
            try {
                param.accumulate("accountid", MyApplication.accountid);
                param.accumulate("name", name);
                param.accumulate("gender", sex.equals(getView().getStringRes(R.string.male)) ? "1" : "0");
                param.accumulate("birthday", birth);
                param.accumulate("avatar", avatar);
                param.accumulate("relation", "爸爸");//暂时写死
                param.accumulate("relationid", relationid);
                json.accumulate("action", "add_member");
                json.accumulate("params", param);
                LL.json(json);
                OkHttpUtils.getInstance().postEnqueue("http://bp-service.example", json.toString(), new OkHttpUtils.CallBack() {
                    @Override
                    public void successful(String respond) {
                        // The response is read as {"params":[{"id":...}]}, and the id of the first
                        // entry becomes the new member id.
                        String memberid = "";
                        try {
                            JSONObject jsonObject = new JSONObject(respond);
                            JSONArray jsonArray = jsonObject.getJSONArray("params");
                            JSONObject member2 = jsonArray.getJSONObject(0);
                            memberid = member2.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Any parse failure, including a missing or empty params array, is
                            // shown as an add error and nothing is saved locally.
                            getView().showAddMemberError();
                            return;
                        }
                        //添加成功，保存到本地
                        DbMember member1 = new DbMember();
                        member1.setAccountid(MyApplication.accountid);
                        member1.setName(name);
                        member1.setGender(sex.equals(getView().getStringRes(R.string.male)) ? "1" : "0");
                        member1.setBirthday(birth);
                        member1.setAvatar(avatar);
                        member1.setRelation("爸爸");
                        // The relation id is recomputed with the same rule used for relationid
                        // above, so the local record and the request agree.
                        member1.setRelationid(person.equals(getView().getStringRes(R.string.first_person)) ? "0" : "1");
                        member1.setMemberid(memberid);
                        member1.save();
                        // Completes the global member with the server id, because later edits send
                        // getMemberid in their request.
                        MyApplication.member.setMemberid(memberid);
                        getView().showAddMemberSuccessful(respond, memberid);
                    }

                    @Override
                    public void failure(String msg) {
                        getView().showAddMemberError();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Contract the hosting screen implements. The getters return the current form values,
     * getChange reports whether the form was modified, and getStringRes resolves resource ids so
     * that choices can be compared with the displayed text.
     */
    interface AddMemberView {

        String getAge();

        String getName();

        String getSex();

        String getPerson();

        Bitmap getBitmmap();

        boolean getChange();

        void show(int id);

        void showProgressDialog();

        void showPostEditerDataOk(String respond);

        void showPostEditerError();

        void showAddMemberError();

        void showAddMemberSuccessful(String respond, String memberid);

        String getStringRes(int id);
    }
}

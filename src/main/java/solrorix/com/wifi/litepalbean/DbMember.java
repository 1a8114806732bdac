/*
 * A LitePal row for one family member stored locally. It extends DataSupport, so saving and
 * queries come from LitePal and each field maps to a column. It mirrors MemberJavaBean.Member
 * field for field and adds accountid.
 */
package solrorix.com.wifi.litepalbean;

import org.litepal.crud.DataSupport;

/**
 * 本地保存的家庭成员
 */
public class DbMember extends DataSupport {
    private String memberid;
    private String name;
    private String gender;
    private String birthday;
    private String avatar;
    private String relation;
    private String relationid;
    /**
     * Can be set and is stored, but no getter reads it back in this class.
     */
    private String accountid;

    /**
     * Leaves every field null.
     */
    public DbMember() {
    }

    /**
     * Takes the same seven values as MemberJavaBean.Member's constructor, in the same order,
     * followed by accountid.
     */
    public DbMember(String memberid, String name, String gender, String birthday, String avatar,
                    String relation, String relationid, String accountid) {
        this.memberid = memberid;
        this.name = name;
        this.gender = gender;
        this.birthday = birthday;
        this.avatar = avatar;
        this.relation = relation;
        this.relationid = relationid;
        this.accountid = accountid;
    }

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getRelation() {
        return relation;
    }

    /**
     * Unlike MemberJavaBean.Member, relation can be changed after construction.
     */
    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getRelationid() {
        return relationid;
    }

    public void setRelationid(String relationid) {
        this.relationid = relationid;
    }

    public void setAccountid(String accountid) {
        this.accountid = accountid;
    }
}

/*
 * Models a family-member reply: an error string plus a list of members. Member carries every field
 * as a string. AddMember treats gender "1" as male, relationid "0" and "1" as the two person
 * choices, and birthday as seconds.
 */
package solrorix.com.wifi.bean;

import java.util.List;

/**
 * 家庭成员 get_member
 */
public class MemberJavaBean {
    private String error;
    private List<Member> params;

    public String getError() {
        return error;
    }

    public List<Member> getParams() {
        return params;
    }

    /**
     * Same fields as DbMember except accountid, so converting between them is field by field.
     */
    public static class Member {
        private String memberid;
        private String name;
        private String gender;
        /**
         * Seconds since the epoch as digits; AddMember appends "000" to get milliseconds.
         */
        private String birthday;
        private String avatar;
        private String relation;
        private String relationid;

        /**
         * Leaves every field null.
         */
        public Member() {
        }

        /**
         * Sets all seven fields at once; this is the only way to set relation, which has no
         * setter.
         */
        public Member(String memberid, String name, String gender, String birthday, String avatar,
                      String relation, String relationid) {
            this.memberid = memberid;
            this.name = name;
            this.gender = gender;
            this.birthday = birthday;
            this.avatar = avatar;
            this.relation = relation;
            this.relationid = relationid;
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

        public String getRelationid() {
            return relationid;
        }

        public void setRelationid(String relationid) {
            this.relationid = relationid;
        }
    }
}

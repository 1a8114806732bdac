/*
 * A LitePal row holding one blood pressure reading locally. As a DataSupport subclass it is saved
 * and queried through inherited LitePal methods, with each private field mapped to a column. Its
 * fields mirror DataJavaBean.Data, with dataid in place of id and no rectangle.
 */
package solrorix.com.wifi.litepalbean;

import org.litepal.crud.DataSupport;

/**
 * 本地保存的血压数据
 */
public class DbData extends DataSupport {
    private String memberid;
    private String dataid;
    private String name;
    /**
     * Stored as text columns, so ordering by them is textual: "90" sorts after "120".
     */
    private String bloodpressure_high;
    private String bloodpressure_low;
    private String heart_rate;
    private String datetime;

    public String getMemberid() {
        return memberid;
    }

    public void setMemberid(String memberid) {
        this.memberid = memberid;
    }

    public String getDataid() {
        return dataid;
    }

    public void setDataid(String dataid) {
        this.dataid = dataid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBloodpressure_high() {
        return bloodpressure_high;
    }

    public void setBloodpressure_high(String bloodpressure_high) {
        this.bloodpressure_high = bloodpressure_high;
    }

    public String getBloodpressure_low() {
        return bloodpressure_low;
    }

    public void setBloodpressure_low(String bloodpressure_low) {
        this.bloodpressure_low = bloodpressure_low;
    }

    public String getHeart_rate() {
        return heart_rate;
    }

    public void setHeart_rate(String heart_rate) {
        this.heart_rate = heart_rate;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}

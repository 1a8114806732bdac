/*
 * Models a blood pressure reply: an error string and a list of readings. Both levels are
 * Serializable, so a whole reply or a single reading can be written out. Each reading can also
 * carry a screen rectangle that is never serialized.
 */
package solrorix.com.wifi.bean;

import android.graphics.RectF;

import java.io.Serializable;
import java.util.List;

/**
 * 血压数据 get_bloodpressure
 */
public class DataJavaBean implements Serializable {
    /**
     * Kept as text here, unlike the int in BaseResult.
     */
    private String error;
    private List<Data> params;

    public String getError() {
        return error;
    }

    public List<Data> getParams() {
        return params;
    }

    public void setParams(List<Data> params) {
        this.params = params;
    }

    /**
     * Every value, heart rate and pressures included, is a string, so arithmetic needs parsing
     * first.
     */
    public static class Data implements Serializable {
        private String id;
        private String name;
        private String memberid;
        private String bloodpressure_high;
        private String bloodpressure_low;
        private String heart_rate;
        private String datetime;
        /**
         * RectF is not Serializable, so transient keeps writing a Data from failing; a
         * deserialized copy has it null, and it must be set again.
         */
        private transient RectF rectF;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        public RectF getRectF() {
            return rectF;
        }

        public void setRectF(RectF rectF) {
            this.rectF = rectF;
        }
    }
}

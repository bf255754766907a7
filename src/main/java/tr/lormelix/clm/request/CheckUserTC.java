/*
 * Wraps a single tc value, serialized under the JSON key tc.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class CheckUserTC {

    @SerializedName("tc")
    String tc;

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }
}

/*
 * Pairs mobile and tc values as a JSON body; mobile has a setter but no getter.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class SendOTPRequestDTO {

    /**
     * Write-only from Java.
     */
    @SerializedName("mobile")
    String mobile;

    @SerializedName("tc")
    String tc;

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}

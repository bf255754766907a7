package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

/**
 * The one-time code sent to a mobile number, checked by /verify-otp.
 */
public class VerifyOTPRequestDTO {

    @SerializedName("mobile")
    String mobile;

    @SerializedName("otp")
    String otp;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}

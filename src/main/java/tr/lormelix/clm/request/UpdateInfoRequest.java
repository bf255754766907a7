/*
 * Sends a tc number and a notify email as JSON. For this model CMService returns the raw reply
 * text instead of a CLMResponse.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class UpdateInfoRequest {

    @SerializedName("tc_number")
    String tcNumber;

    @SerializedName("notify_email")
    String notifyEmail;

    public void setTcNumber(String tcNumber) {
        this.tcNumber = tcNumber;
    }

    public void setNotifyEmail(String notifyEmail) {
        this.notifyEmail = notifyEmail;
    }
}

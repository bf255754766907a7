/*
 * Carries type, tc and hardware token serial values as a JSON body. The fields are filled through
 * setters and have no getters.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class SendPUKRequestDTO {
    @SerializedName(value="type")
    String type;

    @SerializedName(value="tc")
    String tc;

    /**
     * The key is snake_case, hard_token_sn.
     */
    @SerializedName(value="hard_token_sn")
    String hardTokenSN;

    public void setType(String type) {
        this.type = type;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public void setHardTokenSN(String hardTokenSN) {
        this.hardTokenSN = hardTokenSN;
    }
}

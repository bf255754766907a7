package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

/**
 * Hard token details sent to CLM. Null fields are left out of the JSON.
 */
public class GetHardTokenRequestDTO {

    @SerializedName("hardTokenSN")
    String hardTokenSN;

    @SerializedName("hardTokenModel")
    String hardTokenModel;

    /**
     * The key is capitalized as "PublicKey", and Gson matches it exactly.
     */
    @SerializedName("PublicKey")
    String publicKey;

    /**
     * The field and its accessors are spelled hardTokeLabel, but the JSON key is "hardTokenLabel".
     */
    @SerializedName("hardTokenLabel")
    String hardTokeLabel;

    public String getHardTokeLabel() {
        return hardTokeLabel;
    }

    public void setHardTokeLabel(String hardTokeLabel) {
        this.hardTokeLabel = hardTokeLabel;
    }

    public String getHardTokenSN() {
        return hardTokenSN;
    }

    public void setHardTokenSN(String hardTokenSN) {
        this.hardTokenSN = hardTokenSN;
    }

    public String getHardTokenModel() {
        return hardTokenModel;
    }

    public void setHardTokenModel(String hardTokenModel) {
        this.hardTokenModel = hardTokenModel;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}

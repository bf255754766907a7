/*
 * Describes a hardware token by serial number, model, label and public key, with getters and
 * setters, so it can be written or read as JSON through Gson. Gson leaves unset fields out of its
 * output by default.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class GetHardTokenRequestDTO {

    @SerializedName("hardTokenSN")
    String hardTokenSN;

    @SerializedName("hardTokenModel")
    String hardTokenModel;

    /**
     * PublicKey is the only capitalized key, so JSON that is read in must use that exact spelling.
     */
    @SerializedName("PublicKey")
    String publicKey;

    @SerializedName("hardTokenLabel")
    String hardTokenLabel;

    public String getHardTokenLabel() {
        return hardTokenLabel;
    }

    public void setHardTokenLabel(String hardTokenLabel) {
        this.hardTokenLabel = hardTokenLabel;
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

/*
 * Bundles a certificate request id, the hardware token serial and model, a CSR, the serial of a
 * certificate to renew and a remaining interval. Each field has a getter and a setter for use with
 * Gson.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class GetRequestDTO {
    @SerializedName("certificateRequestId")
    String certificateRequestId;

    @SerializedName("hardTokenSN")
    String hardTokenSN;

    @SerializedName("hardTokenModel")
    String hardTokenModel;

    @SerializedName("csr")
    String csr;

    /**
     * By default Gson drops null String fields such as this one from its output, so an unset
     * renewCertSN sends no key at all.
     */
    @SerializedName("renewCertSN")
    String renewCertSN;

    /**
     * As a primitive int this field is always serialized, sending 0 when it was never set, and it
     * reads as 0 when the key is absent.
     */
    @SerializedName("remainingInterval")
    int remainingInterval;

    public String getRenewCertSN() {
        return renewCertSN;
    }

    public void setRenewCertSN(String renewCertSN) {
        this.renewCertSN = renewCertSN;
    }

    public String getCertificateRequestId() {
        return certificateRequestId;
    }

    public void setCertificateRequestId(String certificateRequestId) {
        this.certificateRequestId = certificateRequestId;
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

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public int getRemainingInterval() {
        return remainingInterval;
    }

    public void setRemainingInterval(int remainingInterval) {
        this.remainingInterval = remainingInterval;
    }
}

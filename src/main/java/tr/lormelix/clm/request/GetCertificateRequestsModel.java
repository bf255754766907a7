/*
 * Maps a reply that lists certificate requests together with a result code.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCertificateRequestsModel {

    @SerializedName("certificates")
    private List<CertificateRequest> certificateRequests;

    /**
     * The key is capitalized as ResultCode. When it is absent, resultCode stays 0, and a missing
     * certificates list stays null.
     */
    @SerializedName("ResultCode")
    private int resultCode;

    public List<CertificateRequest> getCertificateRequests() {
        return certificateRequests;
    }

    public int getResultCode() {
        return resultCode;
    }
}

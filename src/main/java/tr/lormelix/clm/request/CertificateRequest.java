/*
 * Holds one certificate request entry as read from JSON. It has getters only, so Gson fills its
 * fields by reflection, for example from the certificates list of GetCertificateRequestsModel.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class CertificateRequest {
    /**
     * These keys are snake_case, unlike the camelCase request types.
     */
    @SerializedName("certificate_id")
    private String certificateId;

    @SerializedName("issue_type")
    private String issueType;

    @SerializedName("state")
    private String state;

    @SerializedName("message_code")
    private String messageCode;

    @SerializedName("message")
    private String message;

    public String getCertificateId() {
        return certificateId;
    }

    public String getIssueType() {
        return issueType;
    }

    public String getState() {
        return state;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public String getMessage() {
        return message;
    }

}

/*
 * Holds the fields of a reply's result object, which Gson reads through the keys below; those keys
 * mix snake_case and PascalCase. Any key missing from the reply leaves its field at the Java
 * default of null, 0 or false.
 */
package tr.lormelix.clm.response;

import com.google.gson.annotations.SerializedName;

public class Result {
    @SerializedName("user_id")
    private int userId;

    /**
     * CMService does not log a reply that contains the text token, PIN or PUK anywhere, so values
     * for this field and for the PIN and PUK fields stay out of the response log.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("username")
    private String username;

    /**
     * When success is absent it reads as false, so isSuccess returns false for an empty result
     * object.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    @SerializedName("partner_id")
    private int partnerId;

    @SerializedName("email")
    private String email;

    @SerializedName("mobile")
    private String mobile;

    @SerializedName("DefaultPIN")
    private String defaultPIN;

    @SerializedName("ResultCode")
    private int resultCode;

    @SerializedName("Status")
    private String status;

    @SerializedName("PUK")
    private String puk;

    @SerializedName("PIN")
    private String pin;

    @SerializedName("CertificateB64")
    private String certificateB64;

    @SerializedName("Message")
    private String message;

    /**
     * Only customerId and puk have setters, which lets callers change them after parsing.
     */
    @SerializedName("customer_id")
    private int customerId;

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getMessage() {
        return message;
    }

    public String getPuk() {
        return puk;
    }

    public String getCertificateB64() {
        return certificateB64;
    }

    public String getStatus() {
        return status;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDefaultPIN() {
        return defaultPIN;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }

    public String getPin() {
        return pin;
    }

}

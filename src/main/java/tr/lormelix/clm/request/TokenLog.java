/*
 * Builds a log entry about a hardware token and a certificate serial, to be sent as JSON; it has
 * setters only.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class TokenLog {
    /**
     * Uses the same cardHardTokenSN key as CardRequest, not hardTokenSN.
     */
    @SerializedName("cardHardTokenSN")
    String hardTokenSN;

    @SerializedName("certificateSerialNumber")
    String certificateSerialNumber;

    @SerializedName("message")
    String message;

    /**
     * log_type is the only snake_case key here; the others are camelCase.
     */
    @SerializedName("log_type")
    String logType;

    @SerializedName("hardTokenLabel")
    String hardTokenLabel;

    public void setHardTokenLabel(String hardTokenLabel) {
        this.hardTokenLabel = hardTokenLabel;
    }

    public void setHardTokenSN(String hardTokenSN) {
        this.hardTokenSN = hardTokenSN;
    }

    public void setCertificateSerialNumber(String certificateSerialNumber) {
        this.certificateSerialNumber = certificateSerialNumber;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }
}

/*
 * Carries card and reader details plus the card's PIN and PUK as a JSON request body for
 * CMService. Instances start from the no-argument constructor and are filled through setters.
 */
package tr.lormelix.clm.request;

import com.google.gson.annotations.SerializedName;

public class CardRequest {
    /**
     * Serialized under the key cardHardTokenSN, not under the field name.
     */
    @SerializedName("cardHardTokenSN")
    String hardTokenSN;

    @SerializedName("cardBrand")
    String cardBrand;

    @SerializedName("cardVersion")
    String cardVersion;

    @SerializedName("readerBrand")
    String readerBrand;

    @SerializedName("readerVersion")
    String readerVersion;

    /**
     * A non-null pin or puk puts those keys into the JSON, and that makes CMService skip logging
     * the request body.
     */
    @SerializedName("pin")
    String pin;

    @SerializedName("puk")
    String puk;



    public CardRequest() {
    }

    public void setHardTokenSN(String hardTokenSN) {
        this.hardTokenSN = hardTokenSN;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public void setReaderBrand(String readerBrand) {
        this.readerBrand = readerBrand;
    }

    public void setReaderVersion(String readerVersion) {
        this.readerVersion = readerVersion;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }
}

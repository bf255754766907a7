/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: the token's texts,
 * blank padded as the card gives them (label 32, model 16, manufacturer ID 32, serial number 16).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.CK_TOKEN_INFO;

public class TokenInfo {

    private final String label;

    private final String model;

    private final String manufacturerID;

    private final String serialNumber;

    protected TokenInfo(CK_TOKEN_INFO ckTokenInfo) {
        label = new String(ckTokenInfo.label);
        model = new String(ckTokenInfo.model);
        manufacturerID = new String(ckTokenInfo.manufacturerID);
        serialNumber = new String(ckTokenInfo.serialNumber);
    }

    public String getLabel() {
        return label;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}

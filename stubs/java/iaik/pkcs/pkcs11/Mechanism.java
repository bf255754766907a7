/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: a mechanism code.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Mechanism {

    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

    private final long mechanismCode;

    protected Mechanism(long mechanismCode) {
        this.mechanismCode = mechanismCode;
    }

    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    public long getMechanismCode() {
        return mechanismCode;
    }
}

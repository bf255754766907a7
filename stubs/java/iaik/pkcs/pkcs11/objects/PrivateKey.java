/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Unlike IAIK's PrivateKey, only three attributes exist; getInstance drops any others.
 */
public class PrivateKey extends Key {

    protected final BooleanAttribute sensitive = add(new BooleanAttribute(PKCS11Constants.CKA_SENSITIVE));

    protected final BooleanAttribute decrypt = add(new BooleanAttribute(PKCS11Constants.CKA_DECRYPT));

    protected final BooleanAttribute sign = add(new BooleanAttribute(PKCS11Constants.CKA_SIGN));

    public PrivateKey() {
        objectClass.setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);
    }

    public BooleanAttribute getSensitive() {
        return sensitive;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }

    public BooleanAttribute getSign() {
        return sign;
    }
}

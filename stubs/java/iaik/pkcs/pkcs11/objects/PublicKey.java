/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Unlike IAIK's PublicKey, only encrypt and verify attributes exist here.
 */
public class PublicKey extends Key {

    protected final BooleanAttribute encrypt = add(new BooleanAttribute(PKCS11Constants.CKA_ENCRYPT));

    protected final BooleanAttribute verify = add(new BooleanAttribute(PKCS11Constants.CKA_VERIFY));

    public PublicKey() {
        objectClass.setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);
    }

    public BooleanAttribute getEncrypt() {
        return encrypt;
    }

    public BooleanAttribute getVerify() {
        return verify;
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: what keys and
 * certificates share.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Storage extends Object {

    protected final BooleanAttribute token = add(new BooleanAttribute(PKCS11Constants.CKA_TOKEN));

    protected final BooleanAttribute privateFlag = add(new BooleanAttribute(PKCS11Constants.CKA_PRIVATE));

    protected final CharArrayAttribute label = add(new CharArrayAttribute(PKCS11Constants.CKA_LABEL));

    public BooleanAttribute getToken() {
        return token;
    }

    public BooleanAttribute getPrivate() {
        return privateFlag;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }
}

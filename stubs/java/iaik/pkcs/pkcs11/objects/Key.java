/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Key extends Storage {

    protected final LongAttribute keyType = add(new LongAttribute(PKCS11Constants.CKA_KEY_TYPE));

    protected final ByteArrayAttribute id = add(new ByteArrayAttribute(PKCS11Constants.CKA_ID));

    public LongAttribute getKeyType() {
        return keyType;
    }

    public ByteArrayAttribute getId() {
        return id;
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers. A new one, as a
 * search template, matches the card's X.509 certificates.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class X509PublicKeyCertificate extends Storage {

    protected final LongAttribute certificateType = add(new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE));

    protected final ByteArrayAttribute id = add(new ByteArrayAttribute(PKCS11Constants.CKA_ID));

    protected final ByteArrayAttribute value = add(new ByteArrayAttribute(PKCS11Constants.CKA_VALUE));

    public X509PublicKeyCertificate() {
        objectClass.setLongValue(PKCS11Constants.CKO_CERTIFICATE);
        certificateType.setLongValue(PKCS11Constants.CKC_X_509);
    }

    public LongAttribute getCertificateType() {
        return certificateType;
    }

    public ByteArrayAttribute getId() {
        return id;
    }

    public ByteArrayAttribute getValue() {
        return value;
    }
}

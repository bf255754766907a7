/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: an object on the card
 * or a template. As a template it gives the card the attributes that are set; found on the card it
 * carries the card's values and its handle.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Object {

    protected final Map<Long, Attribute> attributes = new LinkedHashMap<>();

    protected final LongAttribute objectClass = add(new LongAttribute(PKCS11Constants.CKA_CLASS));

    protected long objectHandle = -1;

    public Object() {
    }

    protected <A extends Attribute> A add(A attribute) {
        attributes.put(attribute.getType(), attribute);
        return attribute;
    }

    public LongAttribute getObjectClass() {
        return objectClass;
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public void setObjectHandle(long objectHandle) {
        this.objectHandle = objectHandle;
    }

    public CK_ATTRIBUTE[] getSetAttributes() {
        List<CK_ATTRIBUTE> set = new ArrayList<>();
        for (Attribute attribute : attributes.values()) {
            if (attribute.isSet()) {
                set.add(attribute.getCkAttribute());
            }
        }
        return set.toArray(new CK_ATTRIBUTE[0]);
    }

    /**
     * The object of the class the card's attributes name (RSA public or private key, X.509
     * certificate, else a plain Object), holding those of the attributes that class has.
     */
    public static Object getInstance(CK_ATTRIBUTE[] cardAttributes, long objectHandle) {
        Map<Long, java.lang.Object> values = new LinkedHashMap<>();
        for (CK_ATTRIBUTE ckAttribute : cardAttributes) {
            values.put(ckAttribute.type, ckAttribute.pValue);
        }
        java.lang.Object objectClass = values.get(PKCS11Constants.CKA_CLASS);
        Long rsa = PKCS11Constants.CKK_RSA;
        Object object;
        if (Long.valueOf(PKCS11Constants.CKO_PUBLIC_KEY).equals(objectClass)
                && rsa.equals(values.get(PKCS11Constants.CKA_KEY_TYPE))) {
            object = new RSAPublicKey();
        } else if (Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY).equals(objectClass)
                && rsa.equals(values.get(PKCS11Constants.CKA_KEY_TYPE))) {
            object = new RSAPrivateKey();
        } else if (Long.valueOf(PKCS11Constants.CKO_CERTIFICATE).equals(objectClass)
                && Long.valueOf(PKCS11Constants.CKC_X_509).equals(values.get(PKCS11Constants.CKA_CERTIFICATE_TYPE))) {
            object = new X509PublicKeyCertificate();
        } else {
            object = new Object();
        }
        for (CK_ATTRIBUTE ckAttribute : cardAttributes) {
            Attribute attribute = object.attributes.get(ckAttribute.type);
            if (attribute != null) {
                attribute.setCkAttribute(ckAttribute);
            }
        }
        object.objectHandle = objectHandle;
        return object;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(getClass().getSimpleName()).append(" #").append(objectHandle);
        for (Attribute attribute : attributes.values()) {
            if (attribute.isSet() && attribute.getType() == PKCS11Constants.CKA_LABEL) {
                text.append(" '").append(attribute).append('\'');
            }
        }
        return text.toString();
    }
}

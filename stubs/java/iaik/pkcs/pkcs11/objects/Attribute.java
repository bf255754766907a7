/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: one attribute of an
 * object; it is set once it holds a value.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

public class Attribute {

    protected final long type;

    protected java.lang.Object value;

    protected Attribute(long type) {
        this.type = type;
    }

    public long getType() {
        return type;
    }

    public boolean isSet() {
        return value != null;
    }

    public CK_ATTRIBUTE getCkAttribute() {
        CK_ATTRIBUTE ckAttribute = new CK_ATTRIBUTE();
        ckAttribute.type = type;
        ckAttribute.pValue = value;
        return ckAttribute;
    }

    /** Takes the value the card gives: a Boolean, Long or byte[]. */
    public void setCkAttribute(CK_ATTRIBUTE ckAttribute) {
        value = ckAttribute.pValue;
    }

    @Override
    public String toString() {
        return value == null ? "<NULL_PTR>" : value.toString();
    }
}

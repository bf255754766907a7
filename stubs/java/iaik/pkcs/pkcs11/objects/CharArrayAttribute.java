/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: a text attribute
 * (the card keeps it as UTF-8 bytes); toString gives the text.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import java.nio.charset.StandardCharsets;

public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
    }

    public char[] getCharArrayValue() {
        return (char[]) value;
    }

    @Override
    public void setCkAttribute(CK_ATTRIBUTE ckAttribute) {
        value = new String((byte[]) ckAttribute.pValue, StandardCharsets.UTF_8).toCharArray();
    }

    @Override
    public String toString() {
        return value == null ? "<NULL_PTR>" : new String((char[]) value);
    }
}

/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers; toString gives the
 * bytes in hex.
 */
package iaik.pkcs.pkcs11.objects;

import java.util.HexFormat;

public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }

    @Override
    public String toString() {
        return value == null ? "<NULL_PTR>" : HexFormat.of().formatHex((byte[]) value);
    }
}

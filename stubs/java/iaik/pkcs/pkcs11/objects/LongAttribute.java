/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers.
 */
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

    public LongAttribute(long type) {
        super(type);
    }

    public void setLongValue(Long value) {
        this.value = value;
    }

    public Long getLongValue() {
        return (Long) value;
    }
}

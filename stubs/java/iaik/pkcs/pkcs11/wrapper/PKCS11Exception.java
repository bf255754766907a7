/*
 * Stand-in for the IAIK PKCS#11 wrapper, written from the project's callers: a failure of the
 * card, whose message is the name of its PKCS#11 return value (e.g. "CKR_PIN_INCORRECT").
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

import java.lang.reflect.Field;

public class PKCS11Exception extends TokenException {

    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(name("CKR_", errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    /** The name of the PKCS11Constants field with that prefix and value, or the value in hex. */
    public static String name(String prefix, long value) {
        for (Field field : PKCS11Constants.class.getFields()) {
            try {
                if (field.getName().startsWith(prefix) && field.getLong(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.format("0x%X", value);
    }
}
